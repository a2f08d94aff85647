/*
 * Binds the content_beacons layout: inflate builds the view tree and passes it to bind, which
 * casts the root to a SwipeRefreshLayout and looks up its one required child by id. The root
 * serves as both getRoot and the beaconSwipeRefresh field, so these are the same object. If the
 * beaconsLayout child is absent, bind throws instead of returning a partly filled binding.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the content_beacons layout; every field is non-null once built.
 */
public final class ContentBeaconsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final SwipeRefreshLayout beaconSwipeRefresh;

  @NonNull
  public final LinearLayout beaconsLayout;

  private ContentBeaconsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull SwipeRefreshLayout beaconSwipeRefresh, @NonNull LinearLayout beaconsLayout) {
    this.rootView = rootView;
    this.beaconSwipeRefresh = beaconSwipeRefresh;
    this.beaconsLayout = beaconsLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentBeaconsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentBeaconsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so bind always receives the inflated root rather than
    // the parent. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.content_beacons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentBeaconsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump to one shared error path, and id keeps the id
    // that failed.
    missingId: {
      SwipeRefreshLayout beaconSwipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.beaconsLayout;
      LinearLayout beaconsLayout = ViewBindings.findChildViewById(rootView, id);
      if (beaconsLayout == null) {
        break missingId;
      }

      return new ContentBeaconsBinding((SwipeRefreshLayout) rootView, beaconSwipeRefresh,
          beaconsLayout);
    }
    // Turns the failed id back into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
