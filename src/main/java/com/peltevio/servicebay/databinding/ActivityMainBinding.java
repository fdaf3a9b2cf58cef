/*
 * Gives typed access to the views of the inflated activity_main layout. Both inflate variants
 * inflate the layout unattached, add the root to the given parent only when attachToParent is
 * true, and hand that root to bind. bind finds each required view by id, in alphabetical order of
 * id rather than field order, and either builds the binding or throws naming the first id missing.
 * The root must be a CoordinatorLayout.
 */
package com.peltevio.servicebay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltevio.servicebay.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the views of activity_main: toolbar, stats and connection lines, tabs, the refreshable list
     with its empty state, and the FAB.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's root, kept private and returned through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView recyclerNotifications;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final FloatingActionButton fabSendMessage;

  @NonNull
  public final TextView statsText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull RecyclerView
      recyclerNotifications, @NonNull TextView connectionStatus, @NonNull TextView emptyState,
      @NonNull FloatingActionButton fabSendMessage, @NonNull TextView statsText, @NonNull
      SwipeRefreshLayout swipeRefresh, @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerNotifications = recyclerNotifications;
    this.connectionStatus = connectionStatus;
    this.emptyState = emptyState;
    this.fabSendMessage = fabSendMessage;
    this.statsText = statsText;
    this.swipeRefresh = swipeRefresh;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and attaches nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the root afterwards means bind always gets the
    // layout's own root, even when a parent is given.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, id is left naming it for the error below.
    int id;
    // A failed lookup breaks out of this labelled block to the error code after it; only a
    // complete set of views returns from inside.
    missingId: {
      id = R.id.connectionStatus;
      // Lookups run in alphabetical order of id, so when emptyState and toolbar are both absent
      // the error names emptyState.
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.fabSendMessage;
      FloatingActionButton fabSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (fabSendMessage == null) {
        break missingId;
      }

      id = R.id.recyclerNotifications;
      RecyclerView recyclerNotifications = ViewBindings.findChildViewById(rootView, id);
      if (recyclerNotifications == null) {
        break missingId;
      }

      id = R.id.statsText;
      TextView statsText = ViewBindings.findChildViewById(rootView, id);
      if (statsText == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Arguments go by position in the constructor's order, which differs from the lookup order
      // above, so both lists must be kept in step when a view is added or removed. The cast fails
      // with ClassCastException if the root is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, recyclerNotifications,
          connectionStatus, emptyState, fabSendMessage, statsText, swipeRefresh, tabLayout,
          toolbar);
    }
    // Turns the numeric id into its full resource name for the exception text, e.g.
    // com.peltevio.servicebay:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
