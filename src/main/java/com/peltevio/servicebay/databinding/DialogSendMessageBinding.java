/*
 * Exposes the two views of the dialog_send_message layout, a message text field and its enclosing
 * layout, as typed fields. inflate produces the tree and calls bind, which requires both ids to be
 * present or throws naming the absent one.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Created only through bind, so both fields are non-null.
 */
public final class DialogSendMessageBinding implements ViewBinding {
  /**
   * Cast to LinearLayout in bind; other root types fail there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText messageInput;

  @NonNull
  public final TextInputLayout messageLayout;

  private DialogSendMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText messageInput, @NonNull TextInputLayout messageLayout) {
    this.rootView = rootView;
    this.messageInput = messageInput;
    this.messageLayout = messageLayout;
  }

  /**
   * Returns the root as a LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent, no attaching.
   */
  @NonNull
  public static DialogSendMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done only by the explicit addView below, never by the inflater.
    View root = inflater.inflate(R.layout.dialog_send_message, parent, false);
    // Requires parent to be non-null when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendMessageBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // messageInput is checked before messageLayout. If both are missing, only messageInput is
    // named.
    missingId: {
      id = R.id.messageInput;
      TextInputEditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      TextInputLayout messageLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageLayout == null) {
        break missingId;
      }

      return new DialogSendMessageBinding((LinearLayout) rootView, messageInput, messageLayout);
    }
    // Builds the message from the id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
