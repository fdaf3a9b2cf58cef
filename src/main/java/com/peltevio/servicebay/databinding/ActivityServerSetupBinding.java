/*
 * Gathers the views of the activity_server_setup layout into one object, so callers reach each
 * widget through a typed field instead of repeated id lookups. Either inflate overload builds the
 * view tree and hands its root to bind. bind finds all ten child views by id, fails on the first
 * one absent, and only then calls the private constructor. Every instance therefore holds a full
 * set of non-null views, tied to the one tree it was bound from.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * All fields are final and set once by the constructor, which only bind can reach.
 */
public final class ActivityServerSetupBinding implements ViewBinding {
  /**
   * Exposed through getRoot. Its type requires the layout's top view to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout advancedPanel;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final TextInputEditText etCenterCode;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilCenterCode;

  @NonNull
  public final TextInputLayout tilServerUrl;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvUrlPreview;

  /**
   * Stores references only. bind has already checked each argument for null, so nothing is checked
   * again here.
   */
  private ActivityServerSetupBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout advancedPanel, @NonNull MaterialButton btnAdvanced,
      @NonNull MaterialButton btnConnect, @NonNull TextInputEditText etCenterCode,
      @NonNull TextInputEditText etServerUrl, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilCenterCode, @NonNull TextInputLayout tilServerUrl,
      @NonNull TextView tvConnectionStatus, @NonNull TextView tvUrlPreview) {
    this.rootView = rootView;
    this.advancedPanel = advancedPanel;
    this.btnAdvanced = btnAdvanced;
    this.btnConnect = btnConnect;
    this.etCenterCode = etCenterCode;
    this.etServerUrl = etServerUrl;
    this.progressBar = progressBar;
    this.tilCenterCode = tilCenterCode;
    this.tilServerUrl = tilServerUrl;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvUrlPreview = tvUrlPreview;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers need no cast for
   * layout-specific calls.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching, leaving the caller to place
   * the root.
   */
  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters come from it. Attaching is always
    // false here and done by hand below.
    View root = inflater.inflate(R.layout.activity_server_setup, parent, false);
    // A true attachToParent needs a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerSetupBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // Lookups run in field order, and a null jumps past the return to the error code. For example,
    // if both btnAdvanced and tvUrlPreview are absent, the block stops at btnAdvanced and only
    // that name is reported.
    missingId: {
      id = R.id.advancedPanel;
      LinearLayout advancedPanel = ViewBindings.findChildViewById(rootView, id);
      if (advancedPanel == null) {
        break missingId;
      }

      id = R.id.btnAdvanced;
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.etCenterCode;
      TextInputEditText etCenterCode = ViewBindings.findChildViewById(rootView, id);
      if (etCenterCode == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilCenterCode;
      TextInputLayout tilCenterCode = ViewBindings.findChildViewById(rootView, id);
      if (tilCenterCode == null) {
        break missingId;
      }

      id = R.id.tilServerUrl;
      TextInputLayout tilServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilServerUrl == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvUrlPreview;
      TextView tvUrlPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvUrlPreview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is another view type, even when every child
      // was found.
      return new ActivityServerSetupBinding((ConstraintLayout) rootView, advancedPanel, btnAdvanced,
          btnConnect, etCenterCode, etServerUrl, progressBar, tilCenterCode, tilServerUrl,
          tvConnectionStatus, tvUrlPreview);
    }
    // Turns the numeric id into its resource name, so the message names the missing view rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
