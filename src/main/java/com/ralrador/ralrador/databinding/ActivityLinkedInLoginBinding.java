/*
 * Binds a layout whose root is itself the web view, so rootView and browser refer to the same
 * WebView and bind does no child lookup and has no missing-id path.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_linked_in_login layout; every field is non-null once built.
 */
public final class ActivityLinkedInLoginBinding implements ViewBinding {
  @NonNull
  private final WebView rootView;

  @NonNull
  public final WebView browser;

  private ActivityLinkedInLoginBinding(@NonNull WebView rootView, @NonNull WebView browser) {
    this.rootView = rootView;
    this.browser = browser;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkedInLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkedInLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The add below runs only on request, and in that case needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_linked_in_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkedInLoginBinding bind(@NonNull View rootView) {
    // The root must be a WebView, or this cast throws ClassCastException.
    WebView browser = (WebView) rootView;
    return new ActivityLinkedInLoginBinding((WebView) rootView, browser);
  }
}
