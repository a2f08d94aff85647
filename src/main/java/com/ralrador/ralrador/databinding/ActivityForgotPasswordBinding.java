/*
 * Binds the forgot-password layout: bind finds the email field and an included progress overlay
 * under a ConstraintLayout root. The overlay view is handed to IncludeProgressOverlayBinding.bind
 * and kept as that nested binding. If either id is absent, bind throws a NullPointerException
 * naming it instead of returning.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_forgot_password layout; every field is non-null once built.
 */
public final class ActivityForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editTextEmail;

  @NonNull
  public final IncludeProgressOverlayBinding forgotPasswordProgressOverlay;

  private ActivityForgotPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editTextEmail,
      @NonNull IncludeProgressOverlayBinding forgotPasswordProgressOverlay) {
    this.rootView = rootView;
    this.editTextEmail = editTextEmail;
    this.forgotPasswordProgressOverlay = forgotPasswordProgressOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree for the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The add below runs only when asked for and needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.activity_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order with id tracking the current one, so the exception after the block
    // names the first missing view.
    missingId: {
      id = R.id.editTextEmail;
      EditText editTextEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmail == null) {
        break missingId;
      }

      id = R.id.forgot_password_progress_overlay;
      View forgotPasswordProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordProgressOverlay == null) {
        break missingId;
      }
      // The nested binding is built only after the overlay view is confirmed present.
      IncludeProgressOverlayBinding binding_forgotPasswordProgressOverlay = IncludeProgressOverlayBinding.bind(forgotPasswordProgressOverlay);

      // The cast requires the layout's root to be a ConstraintLayout.
      return new ActivityForgotPasswordBinding((ConstraintLayout) rootView, editTextEmail,
          binding_forgotPasswordProgressOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
