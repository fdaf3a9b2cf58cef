/*
 * Binds the dialog_updates layout's two children, a checkbox and a LinearLayout container, to
 * typed fields. inflate creates the tree and passes its root to bind. bind looks up both ids,
 * throws on the first missing one, and otherwise wraps them with the root.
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
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Instances exist only after a successful bind.
 */
public final class DialogUpdatesBinding implements ViewBinding {
  /**
   * bind casts to LinearLayout, so the root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox dontShowAgain;

  @NonNull
  public final LinearLayout updatesContainer;

  private DialogUpdatesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox dontShowAgain, @NonNull LinearLayout updatesContainer) {
    this.rootView = rootView;
    this.dontShowAgain = dontShowAgain;
    this.updatesContainer = updatesContainer;
  }

  /**
   * Returns the LinearLayout root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates without a parent or attaching.
   */
  @NonNull
  public static DialogUpdatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does so when requested.
    View root = inflater.inflate(R.layout.dialog_updates, parent, false);
    // Calls addView on parent, so parent must be non-null here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdatesBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // dontShowAgain is looked up first. If it is absent, updatesContainer is never checked.
    missingId: {
      id = R.id.dontShowAgain;
      MaterialCheckBox dontShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (dontShowAgain == null) {
        break missingId;
      }

      id = R.id.updatesContainer;
      LinearLayout updatesContainer = ViewBindings.findChildViewById(rootView, id);
      if (updatesContainer == null) {
        break missingId;
      }

      return new DialogUpdatesBinding((LinearLayout) rootView, dontShowAgain, updatesContainer);
    }
    // Resolves the failed id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
