/*
 * Binds the number-verification layout. bind collects two LinearLayout sections, one EditText in
 * each, and an included progress overlay, all under a FrameLayout root. The overlay is wrapped in
 * a nested IncludeProgressOverlayBinding, so its inner views are reached through that object.
 * inflate builds the tree and delegates to bind, which throws a NullPointerException naming the
 * first missing id rather than returning a partial result.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_verify_number layout; every field is non-null once built.
 */
public final class ActivityVerifyNumberBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout codeLayout;

  @NonNull
  public final EditText editTextCode;

  @NonNull
  public final EditText editTextNumber;

  @NonNull
  public final LinearLayout numberLayout;

  @NonNull
  public final IncludeProgressOverlayBinding verifyNumberProgressOverlay;

  private ActivityVerifyNumberBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout codeLayout, @NonNull EditText editTextCode,
      @NonNull EditText editTextNumber, @NonNull LinearLayout numberLayout,
      @NonNull IncludeProgressOverlayBinding verifyNumberProgressOverlay) {
    this.rootView = rootView;
    this.codeLayout = codeLayout;
    this.editTextCode = editTextCode;
    this.editTextNumber = editTextNumber;
    this.numberLayout = numberLayout;
    this.verifyNumberProgressOverlay = verifyNumberProgressOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached for the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_verify_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyNumberBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order with id updated before each one, so the exception after the block
    // names the first absent view and later ids stay unchecked.
    missingId: {
      id = R.id.codeLayout;
      LinearLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.editTextCode;
      EditText editTextCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextCode == null) {
        break missingId;
      }

      id = R.id.editTextNumber;
      EditText editTextNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumber == null) {
        break missingId;
      }

      id = R.id.numberLayout;
      LinearLayout numberLayout = ViewBindings.findChildViewById(rootView, id);
      if (numberLayout == null) {
        break missingId;
      }

      id = R.id.verify_number_progress_overlay;
      View verifyNumberProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (verifyNumberProgressOverlay == null) {
        break missingId;
      }
      // The overlay is bound last, after all four plain views are confirmed, so a missing inner
      // view in the overlay is reported only once everything else is present.
      IncludeProgressOverlayBinding binding_verifyNumberProgressOverlay = IncludeProgressOverlayBinding.bind(verifyNumberProgressOverlay);

      // The cast requires the layout's root to be a FrameLayout.
      return new ActivityVerifyNumberBinding((FrameLayout) rootView, codeLayout, editTextCode,
          editTextNumber, numberLayout, binding_verifyNumberProgressOverlay);
    }
    // getResourceName turns the failing numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
