/*
 * Binds the fragment_facebook_login layout, whose root is itself the login button. inflate builds
 * the tree and passes it to bind, which only casts the root. getRoot and fbButton therefore return
 * the same LoginButton. Because no child is looked up, bind has no missing-view error; a root of
 * another type fails at the cast instead.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.facebook.login.widget.LoginButton;
import com.ralrador.ralrador.R;

/**
 * Holds the views of the fragment_facebook_login layout; every field is non-null once built.
 */
public final class FragmentFacebookLoginBinding implements ViewBinding {
  @NonNull
  private final LoginButton rootView;

  @NonNull
  public final LoginButton fbButton;

  private FragmentFacebookLoginBinding(@NonNull LoginButton rootView,
      @NonNull LoginButton fbButton) {
    this.rootView = rootView;
    this.fbButton = fbButton;
  }

  @Override
  @NonNull
  public LoginButton getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFacebookLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFacebookLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens by hand after inflating, so root is always the inflated button. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_facebook_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFacebookLoginBinding bind(@NonNull View rootView) {
    LoginButton fbButton = (LoginButton) rootView;
    return new FragmentFacebookLoginBinding((LoginButton) rootView, fbButton);
  }
}
