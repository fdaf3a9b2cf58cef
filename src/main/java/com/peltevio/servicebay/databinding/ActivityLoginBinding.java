/*
 * Gives typed access to the views of the inflated activity_login layout. Each inflate variant
 * inflates without attaching, adds the root to the parent itself when asked, and passes that root
 * to bind. bind looks up every required view by id under the root and builds the binding, or
 * throws naming the first id it could not find. The root must be a LinearLayout, since bind casts
 * it.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the views of activity_login: the server line, the PIN or password field, and the two
     buttons.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The layout's root, reached by callers only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnChangeServer;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvServerUrl;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton
      btnChangeServer, @NonNull MaterialButton btnLogin, @NonNull TextInputEditText etPassword,
      @NonNull ProgressBar progressBar, @NonNull TextInputLayout tilPassword, @NonNull
      TextInputLayout tilUsername, @NonNull TextView tvServerUrl) {
    this.rootView = rootView;
    this.btnChangeServer = btnChangeServer;
    this.btnLogin = btnLogin;
    this.etPassword = etPassword;
    this.progressBar = progressBar;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvServerUrl = tvServerUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from one and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false gives the root the parent's layout params without
    // adding it, so bind receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // A labelled block: each failed lookup breaks out to the error code after it, while success
    // returns from inside, so that code runs only when a view is missing.
    missingId: {
      id = R.id.btnChangeServer;
      // Searches the views under rootView for this id, giving null when none has it.
      MaterialButton btnChangeServer = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeServer == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvServerUrl;
      TextView tvServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrl == null) {
        break missingId;
      }

      // The cast holds only when the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityLoginBinding((LinearLayout) rootView, btnChangeServer, btnLogin,
          etPassword, progressBar, tilPassword, tilUsername, tvServerUrl);
    }
    // getResourceName gives the id's full package:type/name form, so a missing tilPassword is
    // reported as com.peltevio.servicebay:id/tilPassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
