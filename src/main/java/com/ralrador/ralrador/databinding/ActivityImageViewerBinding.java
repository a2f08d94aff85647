/*
 * Binds a layout whose root is itself the single image view, so rootView and imageViewTip end up
 * as the same object and no child lookup or missing-id check is needed.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_image_viewer layout; every field is non-null once built.
 */
public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView imageViewTip;

  private ActivityImageViewerBinding(@NonNull ImageView rootView, @NonNull ImageView imageViewTip) {
    this.rootView = rootView;
    this.imageViewTip = imageViewTip;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The add below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // No search is made: the root must be an ImageView, or the cast throws ClassCastException.
    ImageView imageViewTip = (ImageView) rootView;
    return new ActivityImageViewerBinding((ImageView) rootView, imageViewTip);
  }
}
