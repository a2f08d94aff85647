/*
 * Binds the views of the activity_tracker layout, which include a map fragment container, a Twilio
 * VideoView, call and camera image buttons, and text views for status and location. The inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each child by ID in a
 * fixed order and stops at the first miss. The layout root is also exposed through the root field
 * in addition to getRoot, with no separate lookup, because it is the view bind received. A missing
 * child aborts construction with an exception naming its ID.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.twilio.video.VideoView;
import com.ralrador.ralrador.R;

public final class ActivityTrackerBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to ConstraintLayout. The public root field refers to this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imageButtonCall;

  @NonNull
  public final ImageButton imageButtonCameraSide;

  @NonNull
  public final ImageButton imageButtonHangup;

  @NonNull
  public final ImageButton imageButtonMap;

  @NonNull
  public final ImageButton imageButtonProfile;

  @NonNull
  public final ImageButton imageButtonSettings;

  @NonNull
  public final ImageButton imageButtonSpeaker;

  @NonNull
  public final ImageButton imageButtonVideoSide;

  @NonNull
  public final FragmentContainerView map;

  @NonNull
  public final LinearLayoutCompat remoteViews;

  /**
   * Set from a cast of the view passed to bind, not from an ID lookup, so it is the same instance
   * that getRoot returns and can never be reported missing.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayoutCompat sideButtons;

  @NonNull
  public final TextView status;

  /**
   * Holds the view found under the texture_view ID, typed as the Twilio VideoView.
   */
  @NonNull
  public final VideoView textureView;

  @NonNull
  public final CardView trackingDetails;

  @NonNull
  public final TextView userAddress;

  @NonNull
  public final TextView userCoordinates;

  @NonNull
  public final TextView videoStatus;

  /**
   * Private, so construction happens only in bind once all children are found. rootView and root
   * receive the same object from bind.
   */
  private ActivityTrackerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imageButtonCall, @NonNull ImageButton imageButtonCameraSide,
      @NonNull ImageButton imageButtonHangup, @NonNull ImageButton imageButtonMap,
      @NonNull ImageButton imageButtonProfile, @NonNull ImageButton imageButtonSettings,
      @NonNull ImageButton imageButtonSpeaker, @NonNull ImageButton imageButtonVideoSide,
      @NonNull FragmentContainerView map, @NonNull LinearLayoutCompat remoteViews,
      @NonNull ConstraintLayout root, @NonNull LinearLayoutCompat sideButtons,
      @NonNull TextView status, @NonNull VideoView textureView, @NonNull CardView trackingDetails,
      @NonNull TextView userAddress, @NonNull TextView userCoordinates,
      @NonNull TextView videoStatus) {
    this.rootView = rootView;
    this.imageButtonCall = imageButtonCall;
    this.imageButtonCameraSide = imageButtonCameraSide;
    this.imageButtonHangup = imageButtonHangup;
    this.imageButtonMap = imageButtonMap;
    this.imageButtonProfile = imageButtonProfile;
    this.imageButtonSettings = imageButtonSettings;
    this.imageButtonSpeaker = imageButtonSpeaker;
    this.imageButtonVideoSide = imageButtonVideoSide;
    this.map = map;
    this.remoteViews = remoteViews;
    this.root = root;
    this.sideButtons = sideButtons;
    this.status = status;
    this.textureView = textureView;
    this.trackingDetails = trackingDetails;
    this.userAddress = userAddress;
    this.userCoordinates = userCoordinates;
    this.videoStatus = videoStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Same object as the root field, returned with the narrower ConstraintLayout type.
    return rootView;
  }

  @NonNull
  public static ActivityTrackerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, giving a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrackerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the inflated root itself
    // rather than the parent, which bind requires. Passing the parent still lets it supply layout
    // params.
    View root = inflater.inflate(R.layout.activity_tracker, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation. A null parent with attachToParent true throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrackerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its resource name can be reported.
    int id;
    // id is reassigned before each lookup, so after a break it names the lookup that returned
    // null. Later views in the order are not examined once one is missing.
    missingId: {
      id = R.id.imageButtonCall;
      ImageButton imageButtonCall = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCall == null) {
        break missingId;
      }

      id = R.id.imageButtonCameraSide;
      ImageButton imageButtonCameraSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCameraSide == null) {
        break missingId;
      }

      id = R.id.imageButtonHangup;
      ImageButton imageButtonHangup = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonHangup == null) {
        break missingId;
      }

      id = R.id.imageButtonMap;
      ImageButton imageButtonMap = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMap == null) {
        break missingId;
      }

      id = R.id.imageButtonProfile;
      ImageButton imageButtonProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonProfile == null) {
        break missingId;
      }

      id = R.id.imageButtonSettings;
      ImageButton imageButtonSettings = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSettings == null) {
        break missingId;
      }

      id = R.id.imageButtonSpeaker;
      ImageButton imageButtonSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSpeaker == null) {
        break missingId;
      }

      id = R.id.imageButtonVideoSide;
      ImageButton imageButtonVideoSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonVideoSide == null) {
        break missingId;
      }

      id = R.id.map;
      FragmentContainerView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.remote_views;
      LinearLayoutCompat remoteViews = ViewBindings.findChildViewById(rootView, id);
      if (remoteViews == null) {
        break missingId;
      }

      // Cast placed in the middle of the lookups. If the root is not a ConstraintLayout, a
      // ClassCastException is thrown here, before the remaining children are searched.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.sideButtons;
      LinearLayoutCompat sideButtons = ViewBindings.findChildViewById(rootView, id);
      if (sideButtons == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.texture_view;
      // Lookups are generic, so the found view is used directly as a VideoView. A view of another
      // type under texture_view fails with a ClassCastException, not the missing-view exception.
      VideoView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.trackingDetails;
      CardView trackingDetails = ViewBindings.findChildViewById(rootView, id);
      if (trackingDetails == null) {
        break missingId;
      }

      id = R.id.userAddress;
      TextView userAddress = ViewBindings.findChildViewById(rootView, id);
      if (userAddress == null) {
        break missingId;
      }

      id = R.id.userCoordinates;
      TextView userCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (userCoordinates == null) {
        break missingId;
      }

      id = R.id.videoStatus;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is passed both as rootView and, through
      // the cast above, as root.
      return new ActivityTrackerBinding((ConstraintLayout) rootView, imageButtonCall,
          imageButtonCameraSide, imageButtonHangup, imageButtonMap, imageButtonProfile,
          imageButtonSettings, imageButtonSpeaker, imageButtonVideoSide, map, remoteViews, root,
          sideButtons, status, textureView, trackingDetails, userAddress, userCoordinates,
          videoStatus);
    }
    // Converts the failing int ID to its package:type/entry name. For example, a missing
    // videoStatus yields a name ending in id/videoStatus.
    String missingId = rootView.getResources().getResourceName(id);
    // The message combines a fixed prefix with that name, so the exception identifies which
    // required view the inflated layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
