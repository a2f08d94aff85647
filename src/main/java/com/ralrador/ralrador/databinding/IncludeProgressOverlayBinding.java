/*
 * Binds the include_progress_overlay layout, which is a lone FrameLayout root. inflate creates it
 * and bind casts it, so getRoot and progressOverlay are one object. No child ids are looked up, so
 * bind has no missing-view path; passing a view that is not a FrameLayout throws a
 * ClassCastException at the cast.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the include_progress_overlay layout; every field is non-null once built.
 */
public final class IncludeProgressOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout progressOverlay;

  private IncludeProgressOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout progressOverlay) {
    this.rootView = rootView;
    this.progressOverlay = progressOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeProgressOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeProgressOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the overlay itself rather than the parent.
    // addView then attaches it, and that call needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.include_progress_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeProgressOverlayBinding bind(@NonNull View rootView) {
    FrameLayout progressOverlay = (FrameLayout) rootView;
    return new IncludeProgressOverlayBinding((FrameLayout) rootView, progressOverlay);
  }
}
