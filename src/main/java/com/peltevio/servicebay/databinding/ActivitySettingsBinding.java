/*
 * Binds the activity_settings layout to typed fields: a toolbar, a save button, a name field, a
 * polling spinner, four switches and three text views. inflate creates the tree from the layout
 * and passes its root to bind. bind looks up the eleven children by id in a fixed order and throws
 * on the first one missing. A binding object exists only when every child was found, so code
 * holding one can use any field without a null check.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Immutable holder. The private constructor means bind is the only way to obtain one.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. Typed as CoordinatorLayout, so the layout's outermost view must be one.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextInputEditText etTechnicianName;

  @NonNull
  public final Spinner spinnerPollingInterval;

  @NonNull
  public final SwitchMaterial switchAutoAcknowledge;

  @NonNull
  public final SwitchMaterial switchNotifications;

  @NonNull
  public final SwitchMaterial switchSound;

  @NonNull
  public final SwitchMaterial switchVibration;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvLocationName;

  @NonNull
  public final TextView tvServerUrl;

  @NonNull
  public final TextView tvUsername;

  /**
   * Reached only from bind, after all eleven lookups succeeded, so every argument is already known
   * to be non-null.
   */
  private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnSave, @NonNull TextInputEditText etTechnicianName,
      @NonNull Spinner spinnerPollingInterval, @NonNull SwitchMaterial switchAutoAcknowledge,
      @NonNull SwitchMaterial switchNotifications, @NonNull SwitchMaterial switchSound,
      @NonNull SwitchMaterial switchVibration, @NonNull Toolbar toolbar,
      @NonNull TextView tvLocationName, @NonNull TextView tvServerUrl, @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etTechnicianName = etTechnicianName;
    this.spinnerPollingInterval = spinnerPollingInterval;
    this.switchAutoAcknowledge = switchAutoAcknowledge;
    this.switchNotifications = switchNotifications;
    this.switchSound = switchSound;
    this.switchVibration = switchVibration;
    this.toolbar = toolbar;
    this.tvLocationName = tvLocationName;
    this.tvServerUrl = tvServerUrl;
    this.tvUsername = tvUsername;
  }

  /**
   * Returns the same root object bind received, cast to its concrete layout class.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and without attaching.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater never attaches. With a parent given, the parent still
    // supplies the layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // addView runs on parent, so this branch requires parent to be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree containing the required ids, not only one made by inflate here.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // Each lookup first stores its id. On a null, break leaves the block with id still naming that
    // view. For example, if toolbar is absent, the seven earlier lookups succeed, id is
    // R.id.toolbar, and the later three are never tried.
    missingId: {
      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etTechnicianName;
      TextInputEditText etTechnicianName = ViewBindings.findChildViewById(rootView, id);
      if (etTechnicianName == null) {
        break missingId;
      }

      id = R.id.spinnerPollingInterval;
      Spinner spinnerPollingInterval = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPollingInterval == null) {
        break missingId;
      }

      id = R.id.switchAutoAcknowledge;
      SwitchMaterial switchAutoAcknowledge = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoAcknowledge == null) {
        break missingId;
      }

      id = R.id.switchNotifications;
      SwitchMaterial switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.switchSound;
      SwitchMaterial switchSound = ViewBindings.findChildViewById(rootView, id);
      if (switchSound == null) {
        break missingId;
      }

      id = R.id.switchVibration;
      SwitchMaterial switchVibration = ViewBindings.findChildViewById(rootView, id);
      if (switchVibration == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvLocationName;
      TextView tvLocationName = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationName == null) {
        break missingId;
      }

      id = R.id.tvServerUrl;
      TextView tvServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrl == null) {
        break missingId;
      }

      id = R.id.tvUsername;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // Only reached when no lookup failed. The cast fails with ClassCastException if the root is
      // not a CoordinatorLayout.
      return new ActivitySettingsBinding((CoordinatorLayout) rootView, btnSave, etTechnicianName,
          spinnerPollingInterval, switchAutoAcknowledge, switchNotifications, switchSound,
          switchVibration, toolbar, tvLocationName, tvServerUrl, tvUsername);
    }
    // Resolves the failing id to its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers never receive a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
