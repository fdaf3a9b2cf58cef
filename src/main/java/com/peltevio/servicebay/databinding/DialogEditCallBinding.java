/*
 * Maps the nine children of the dialog_edit_call layout to typed fields: lane, notes and type
 * inputs with their layouts, and a radio group with two radio buttons. inflate creates the tree
 * and hands its root to bind. bind resolves each id in order and stops with an exception at the
 * first gap, so no binding is ever built over a partial tree. Both radio buttons and their group
 * are held as separate fields, so callers can read or set either button or the group.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Built only by bind, so every field refers to a view that was present at bind time.
 */
public final class DialogEditCallBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText laneInput;

  @NonNull
  public final TextInputLayout laneLayout;

  @NonNull
  public final TextInputEditText notesInput;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final RadioButton pinModeAdd;

  @NonNull
  public final RadioGroup pinModeGroup;

  @NonNull
  public final RadioButton pinModeSetup;

  @NonNull
  public final AutoCompleteTextView typeDropdown;

  @NonNull
  public final TextInputLayout typeLayout;

  /**
   * Plain assignment. bind guarantees none of the nine arguments is null.
   */
  private DialogEditCallBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText laneInput, @NonNull TextInputLayout laneLayout,
      @NonNull TextInputEditText notesInput, @NonNull TextInputLayout notesLayout,
      @NonNull RadioButton pinModeAdd, @NonNull RadioGroup pinModeGroup,
      @NonNull RadioButton pinModeSetup, @NonNull AutoCompleteTextView typeDropdown,
      @NonNull TextInputLayout typeLayout) {
    this.rootView = rootView;
    this.laneInput = laneInput;
    this.laneLayout = laneLayout;
    this.notesInput = notesInput;
    this.notesLayout = notesLayout;
    this.pinModeAdd = pinModeAdd;
    this.pinModeGroup = pinModeGroup;
    this.pinModeSetup = pinModeSetup;
    this.typeDropdown = typeDropdown;
    this.typeLayout = typeLayout;
  }

  /**
   * Covariant override returning the LinearLayout root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Leaves attaching to the caller by passing no parent.
   */
  @NonNull
  public static DialogEditCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and lets the branch below call addView, so the root gets its
    // layout parameters from the parent either way.
    View root = inflater.inflate(R.layout.dialog_edit_call, parent, false);
    // parent must be non-null if this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts an existing tree as well as one from inflate, provided all nine ids are present.
   */
  @NonNull
  public static DialogEditCallBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // The nine lookups share one exit. For example, if pinModeGroup is missing, the first five
    // succeed, id stays R.id.pinModeGroup, and the last three lookups are skipped.
    missingId: {
      id = R.id.laneInput;
      TextInputEditText laneInput = ViewBindings.findChildViewById(rootView, id);
      if (laneInput == null) {
        break missingId;
      }

      id = R.id.laneLayout;
      TextInputLayout laneLayout = ViewBindings.findChildViewById(rootView, id);
      if (laneLayout == null) {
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

      id = R.id.pinModeAdd;
      RadioButton pinModeAdd = ViewBindings.findChildViewById(rootView, id);
      if (pinModeAdd == null) {
        break missingId;
      }

      id = R.id.pinModeGroup;
      RadioGroup pinModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (pinModeGroup == null) {
        break missingId;
      }

      id = R.id.pinModeSetup;
      RadioButton pinModeSetup = ViewBindings.findChildViewById(rootView, id);
      if (pinModeSetup == null) {
        break missingId;
      }

      id = R.id.typeDropdown;
      AutoCompleteTextView typeDropdown = ViewBindings.findChildViewById(rootView, id);
      if (typeDropdown == null) {
        break missingId;
      }

      id = R.id.typeLayout;
      TextInputLayout typeLayout = ViewBindings.findChildViewById(rootView, id);
      if (typeLayout == null) {
        break missingId;
      }

      // Only reached after all nine succeed. A root that is not a LinearLayout fails the cast
      // here.
      return new DialogEditCallBinding((LinearLayout) rootView, laneInput, laneLayout, notesInput,
          notesLayout, pinModeAdd, pinModeGroup, pinModeSetup, typeDropdown, typeLayout);
    }
    // Gives the exception the readable name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
