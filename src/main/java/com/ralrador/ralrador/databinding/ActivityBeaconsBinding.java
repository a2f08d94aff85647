/*
 * Binds the beacons screen. inflate creates the layout and bind finds three required children
 * under the LinearLayout root. One child is an included layout, so its view goes to
 * ContentBeaconsBinding.bind and is kept as a nested binding rather than a plain view. A missing
 * child ends binding with a NullPointerException that names the first absent id.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_beacons layout; every field is non-null once built.
 */
public final class ActivityBeaconsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContentBeaconsBinding beacons;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBeaconsBinding(@NonNull LinearLayout rootView,
      @NonNull ContentBeaconsBinding beacons, @NonNull FloatingActionButton fab,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.beacons = beacons;
    this.fab = fab;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBeaconsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBeaconsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The add happens only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_beacons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBeaconsBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in a fixed order and id always holds the one being checked, which the
    // error message after the block reports.
    missingId: {
      id = R.id.beacons;
      View beacons = ViewBindings.findChildViewById(rootView, id);
      if (beacons == null) {
        break missingId;
      }
      // The nested bind runs before fab and toolbar are checked, so a missing view inside the
      // included layout is reported by ContentBeaconsBinding before any check here.
      ContentBeaconsBinding binding_beacons = ContentBeaconsBinding.bind(beacons);

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, otherwise ClassCastException.
      return new ActivityBeaconsBinding((LinearLayout) rootView, binding_beacons, fab, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
