/*
 * Binds the change-password layout. inflate builds the tree and bind collects one included
 * progress overlay plus the old, new and confirm password fields under a ConstraintLayout root.
 * The overlay is wrapped in its own IncludeProgressOverlayBinding, so its inner views are reached
 * through the nested object. Lookups run one by one, and the first absent id stops binding with a
 * NullPointerException naming it.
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
 * Holds the views of the activity_change_password layout; every field is non-null once built.
 */
public final class ActivityChangePasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IncludeProgressOverlayBinding changePasswordProgressOverlay;

  @NonNull
  public final EditText editTextConfirmPassword;

  @NonNull
  public final EditText editTextNewPassword;

  @NonNull
  public final EditText editTextOldPassword;

  private ActivityChangePasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeProgressOverlayBinding changePasswordProgressOverlay,
      @NonNull EditText editTextConfirmPassword, @NonNull EditText editTextNewPassword,
      @NonNull EditText editTextOldPassword) {
    this.rootView = rootView;
    this.changePasswordProgressOverlay = changePasswordProgressOverlay;
    this.editTextConfirmPassword = editTextConfirmPassword;
    this.editTextNewPassword = editTextNewPassword;
    this.editTextOldPassword = editTextOldPassword;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached; the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, and the manual add below needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block gives one shared exit: any break skips the return and falls to the
    // exception, carrying whichever id was set last.
    missingId: {
      id = R.id.change_password_progress_overlay;
      View changePasswordProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordProgressOverlay == null) {
        break missingId;
      }
      // Binding of the overlay's inner views happens here, before the three text fields are looked
      // up, so a fault inside the overlay surfaces first.
      IncludeProgressOverlayBinding binding_changePasswordProgressOverlay = IncludeProgressOverlayBinding.bind(changePasswordProgressOverlay);

      id = R.id.editTextConfirmPassword;
      EditText editTextConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextConfirmPassword == null) {
        break missingId;
      }

      id = R.id.editTextNewPassword;
      EditText editTextNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewPassword == null) {
        break missingId;
      }

      id = R.id.editTextOldPassword;
      EditText editTextOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldPassword == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout at the top of the layout.
      return new ActivityChangePasswordBinding((ConstraintLayout) rootView,
          binding_changePasswordProgressOverlay, editTextConfirmPassword, editTextNewPassword,
          editTextOldPassword);
    }
    // The message uses the full resource name of the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
