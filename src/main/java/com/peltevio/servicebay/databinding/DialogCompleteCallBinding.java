/*
 * Holds typed references to the four child views of the dialog_complete_call layout. inflate
 * builds that layout and calls bind on its root. bind finds each view by id and throws, naming the
 * first absent one, before any object is created.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances come only from bind, so all four fields are non-null.
 */
public final class DialogCompleteCallBinding implements ViewBinding {
  /**
   * Root of the bound tree. It must be a LinearLayout, as bind casts to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView laneInfo;

  @NonNull
  public final TextInputEditText notesInput;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final TextView serviceType;

  private DialogCompleteCallBinding(@NonNull LinearLayout rootView, @NonNull TextView laneInfo,
      @NonNull TextInputEditText notesInput, @NonNull TextInputLayout notesLayout,
      @NonNull TextView serviceType) {
    this.rootView = rootView;
    this.laneInfo = laneInfo;
    this.notesInput = notesInput;
    this.notesLayout = notesLayout;
    this.serviceType = serviceType;
  }

  /**
   * Returns the root with its concrete type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attaching, so the caller decides where the root goes.
   */
  @NonNull
  public static DialogCompleteCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompleteCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; the explicit addView below handles it.
    View root = inflater.inflate(R.layout.dialog_complete_call, parent, false);
    // Needs a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks laneInfo, notesInput, notesLayout and serviceType in that order.
   */
  @NonNull
  public static DialogCompleteCallBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // On a null, break skips the return with id left set to the failed lookup.
    missingId: {
      id = R.id.laneInfo;
      TextView laneInfo = ViewBindings.findChildViewById(rootView, id);
      if (laneInfo == null) {
        break missingId;
      }

      id = R.id.notesInput;
      TextInputEditText notesInput = ViewBindings.findChildViewById(rootView, id);
      if (notesInput == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.serviceType;
      TextView serviceType = ViewBindings.findChildViewById(rootView, id);
      if (serviceType == null) {
        break missingId;
      }

      return new DialogCompleteCallBinding((LinearLayout) rootView, laneInfo, notesInput,
          notesLayout, serviceType);
    }
    // If notesInput alone is missing, id is R.id.notesInput here and the message carries its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
