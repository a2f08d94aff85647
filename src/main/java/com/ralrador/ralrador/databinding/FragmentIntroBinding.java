/*
 * Binds the fragment_intro layout, whose root is a single ImageView. inflate builds the tree and
 * bind casts the root, which then serves as both getRoot and imageView. With no children to look
 * up, bind can only fail with a ClassCastException when it is given a view that is not an
 * ImageView.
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
 * Holds the views of the fragment_intro layout; every field is non-null once built.
 */
public final class FragmentIntroBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView imageView;

  private FragmentIntroBinding(@NonNull ImageView rootView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so the returned root is the ImageView itself.
    // addView attaches it when asked, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIntroBinding bind(@NonNull View rootView) {
    ImageView imageView = (ImageView) rootView;
    return new FragmentIntroBinding((ImageView) rootView, imageView);
  }
}
