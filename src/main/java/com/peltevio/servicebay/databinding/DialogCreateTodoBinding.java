/*
 * Ties the dialog_create_todo layout's three children to typed fields: a priority spinner, a task
 * text field and its layout. inflate produces the tree and defers to bind. bind resolves each id
 * and throws on the first miss, so a returned binding is always complete.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Final fields and a private constructor make bind the sole factory.
 */
public final class DialogCreateTodoBinding implements ViewBinding {
  /**
   * Must be a LinearLayout at runtime for bind's cast to succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner prioritySpinner;

  @NonNull
  public final TextInputEditText taskInput;

  @NonNull
  public final TextInputLayout taskLayout;

  private DialogCreateTodoBinding(@NonNull LinearLayout rootView, @NonNull Spinner prioritySpinner,
      @NonNull TextInputEditText taskInput, @NonNull TextInputLayout taskLayout) {
    this.rootView = rootView;
    this.prioritySpinner = prioritySpinner;
    this.taskInput = taskInput;
    this.taskLayout = taskLayout;
  }

  /**
   * Gives back the LinearLayout root directly.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false.
   */
  @NonNull
  public static DialogCreateTodoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateTodoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent affects only layout parameters here; adding to it happens separately.
    View root = inflater.inflate(R.layout.dialog_create_todo, parent, false);
    // A null parent with true here fails inside addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateTodoBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // Three lookups in order. The first null breaks out, and the error names that view.
    missingId: {
      id = R.id.prioritySpinner;
      Spinner prioritySpinner = ViewBindings.findChildViewById(rootView, id);
      if (prioritySpinner == null) {
        break missingId;
      }

      id = R.id.taskInput;
      TextInputEditText taskInput = ViewBindings.findChildViewById(rootView, id);
      if (taskInput == null) {
        break missingId;
      }

      id = R.id.taskLayout;
      TextInputLayout taskLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskLayout == null) {
        break missingId;
      }

      // Casts the root; a root of another type causes a ClassCastException.
      return new DialogCreateTodoBinding((LinearLayout) rootView, prioritySpinner, taskInput,
          taskLayout);
    }
    // For example, if taskLayout is absent, only the third lookup fails, and its resource name
    // appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
