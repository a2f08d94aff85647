/*
 * Binds the developer settings layout. inflate builds the tree under a ScrollView root and bind
 * looks up nine required children in the order of their ids: four buttons, two fragment
 * containers, one image and two text views. The finished binding exposes them as final fields, and
 * getRoot returns the scroll view. The two FragmentContainerView fields hold only the container
 * views; the fragments inside them are not part of this binding. A missing child stops binding
 * with a NullPointerException that names its id.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_dev_settings layout; every field is non-null once built.
 */
public final class ActivityDevSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAddr;

  @NonNull
  public final Button btnLinkedIn;

  @NonNull
  public final Button btnPhoto;

  @NonNull
  public final Button btnUpdProfile;

  @NonNull
  public final FragmentContainerView facebookFragment;

  @NonNull
  public final ImageView imgPhoto;

  @NonNull
  public final FragmentContainerView placesFragment;

  @NonNull
  public final TextView txtAddr;

  @NonNull
  public final TextView txtLocation;

  private ActivityDevSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnAddr,
      @NonNull Button btnLinkedIn, @NonNull Button btnPhoto, @NonNull Button btnUpdProfile,
      @NonNull FragmentContainerView facebookFragment, @NonNull ImageView imgPhoto,
      @NonNull FragmentContainerView placesFragment, @NonNull TextView txtAddr,
      @NonNull TextView txtLocation) {
    this.rootView = rootView;
    this.btnAddr = btnAddr;
    this.btnLinkedIn = btnLinkedIn;
    this.btnPhoto = btnPhoto;
    this.btnUpdProfile = btnUpdProfile;
    this.facebookFragment = facebookFragment;
    this.imgPhoto = imgPhoto;
    this.placesFragment = placesFragment;
    this.txtAddr = txtAddr;
    this.txtLocation = txtLocation;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent; the caller attaches getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches, so parent only shapes layout params; with attachToParent
    // true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.activity_dev_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so a break always reports the view that was just found
    // missing; checks stop at the first gap, leaving later ids unchecked.
    missingId: {
      id = R.id.btnAddr;
      Button btnAddr = ViewBindings.findChildViewById(rootView, id);
      if (btnAddr == null) {
        break missingId;
      }

      id = R.id.btnLinkedIn;
      Button btnLinkedIn = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkedIn == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      Button btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btnUpdProfile;
      Button btnUpdProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdProfile == null) {
        break missingId;
      }

      // The fragment containers are found as plain views by id, like any other child.
      id = R.id.facebookFragment;
      FragmentContainerView facebookFragment = ViewBindings.findChildViewById(rootView, id);
      if (facebookFragment == null) {
        break missingId;
      }

      id = R.id.imgPhoto;
      ImageView imgPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imgPhoto == null) {
        break missingId;
      }

      id = R.id.placesFragment;
      FragmentContainerView placesFragment = ViewBindings.findChildViewById(rootView, id);
      if (placesFragment == null) {
        break missingId;
      }

      id = R.id.txtAddr;
      TextView txtAddr = ViewBindings.findChildViewById(rootView, id);
      if (txtAddr == null) {
        break missingId;
      }

      id = R.id.txtLocation;
      TextView txtLocation = ViewBindings.findChildViewById(rootView, id);
      if (txtLocation == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; a different root type throws
      // ClassCastException here.
      return new ActivityDevSettingsBinding((ScrollView) rootView, btnAddr, btnLinkedIn, btnPhoto,
          btnUpdProfile, facebookFragment, imgPhoto, placesFragment, txtAddr, txtLocation);
    }
    // getResourceName turns the numeric id into the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
