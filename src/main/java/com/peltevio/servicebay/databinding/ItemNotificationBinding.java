/*
 * Binds the views of the item_notification card layout so a caller can reach its two buttons and
 * ten text views without repeated lookups. Either inflate method inflates the layout and hands the
 * root to bind, which looks up each required child by ID and passes them all to the private
 * constructor. A missing child stops binding with an exception that names the first absent ID, so
 * a returned binding always has every field set.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;

/**
 * Both the root and cardView fields refer to the same CardView instance, because the layout root
 * itself serves as the card.
 */
public final class ItemNotificationBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnAcknowledge;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView tvCompletedBy;

  @NonNull
  public final TextView tvCompletionNotes;

  @NonNull
  public final TextView tvCompletionTime;

  @NonNull
  public final TextView tvLane;

  @NonNull
  public final TextView tvNotes;

  @NonNull
  public final TextView tvPins;

  @NonNull
  public final TextView tvPriority;

  @NonNull
  public final TextView tvServiceType;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemNotificationBinding(@NonNull CardView rootView, @NonNull Button btnAcknowledge,
      @NonNull Button btnComplete, @NonNull CardView cardView, @NonNull TextView tvCompletedBy,
      @NonNull TextView tvCompletionNotes, @NonNull TextView tvCompletionTime,
      @NonNull TextView tvLane, @NonNull TextView tvNotes, @NonNull TextView tvPins,
      @NonNull TextView tvPriority, @NonNull TextView tvServiceType, @NonNull TextView tvStatus,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnAcknowledge = btnAcknowledge;
    this.btnComplete = btnComplete;
    this.cardView = cardView;
    this.tvCompletedBy = tvCompletedBy;
    this.tvCompletionNotes = tvCompletionNotes;
    this.tvCompletionTime = tvCompletionTime;
    this.tvLane = tvLane;
    this.tvNotes = tvNotes;
    this.tvPins = tvPins;
    this.tvPriority = tvPriority;
    this.tvServiceType = tvServiceType;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the layout parameters declared on the XML root,
    // so the caller must supply sizing when adding the card to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false always returns the layout root itself, whereas attaching
    // would return the parent, which bind could not cast to CardView.
    View root = inflater.inflate(R.layout.item_notification, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // so only the first missing view in this order is reported. For example, if both tvLane and
    // tvTime are absent, the message names tvLane.
    missingId: {
      id = R.id.btnAcknowledge;
      Button btnAcknowledge = ViewBindings.findChildViewById(rootView, id);
      if (btnAcknowledge == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a layout whose root is not a CardView fails
      // here with a ClassCastException instead of the missing-view message.
      CardView cardView = (CardView) rootView;

      id = R.id.tvCompletedBy;
      TextView tvCompletedBy = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletedBy == null) {
        break missingId;
      }

      id = R.id.tvCompletionNotes;
      TextView tvCompletionNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletionNotes == null) {
        break missingId;
      }

      id = R.id.tvCompletionTime;
      TextView tvCompletionTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletionTime == null) {
        break missingId;
      }

      id = R.id.tvLane;
      TextView tvLane = ViewBindings.findChildViewById(rootView, id);
      if (tvLane == null) {
        break missingId;
      }

      id = R.id.tvNotes;
      TextView tvNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvNotes == null) {
        break missingId;
      }

      id = R.id.tvPins;
      TextView tvPins = ViewBindings.findChildViewById(rootView, id);
      if (tvPins == null) {
        break missingId;
      }

      id = R.id.tvPriority;
      TextView tvPriority = ViewBindings.findChildViewById(rootView, id);
      if (tvPriority == null) {
        break missingId;
      }

      id = R.id.tvServiceType;
      TextView tvServiceType = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceType == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Reached only after all twelve child lookups have returned non-null views.
      return new ItemNotificationBinding((CardView) rootView, btnAcknowledge, btnComplete, cardView,
          tvCompletedBy, tvCompletionNotes, tvCompletionTime, tvLane, tvNotes, tvPins, tvPriority,
          tvServiceType, tvStatus, tvTime);
    }
    // The resource name turns the numeric ID into readable package, type and entry text for the
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
