/*
 * Binds the views of the activity_emergency_contact layout, which has a ConstraintLayout root,
 * into typed final fields. The inflate overloads inflate the layout detached and funnel into bind.
 * bind looks up each required child by id in turn and wraps the included overlay in an
 * IncludeProgressOverlayBinding. It builds the instance only when every lookup has succeeded;
 * otherwise it throws a NullPointerException naming the first missing id.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.ralrador.ralrador.R;

/**
 * getRoot returns a ConstraintLayout because bind casts the supplied root to that type. A root of
 * any other class fails with ClassCastException once all lookups have passed.
 */
public final class ActivityEmergencyContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBackToProfile;

  @NonNull
  public final Button btnSubmit;

  /**
   * A nested binding for the included overlay rather than a View, built in bind from the view
   * found under contact_progress_overlay.
   */
  @NonNull
  public final IncludeProgressOverlayBinding contactProgressOverlay;

  @NonNull
  public final EditText editTextName;

  @NonNull
  public final EditText editTextPhone;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final KenBurnsView imageViewBackground;

  @NonNull
  public final RecyclerView recyclerViewContacts;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textViewNoContacts;

  /**
   * Private, so only bind creates instances. The order of the three TextView, two EditText and two
   * Button parameters must match the call in bind, since a swap between parameters of the same
   * type would still compile.
   */
  private ActivityEmergencyContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnBackToProfile, @NonNull Button btnSubmit,
      @NonNull IncludeProgressOverlayBinding contactProgressOverlay,
      @NonNull EditText editTextName, @NonNull EditText editTextPhone,
      @NonNull ImageView imageView3, @NonNull KenBurnsView imageViewBackground,
      @NonNull RecyclerView recyclerViewContacts, @NonNull TextView textView3,
      @NonNull TextView textView4, @NonNull TextView textViewNoContacts) {
    this.rootView = rootView;
    this.btnBackToProfile = btnBackToProfile;
    this.btnSubmit = btnSubmit;
    this.contactProgressOverlay = contactProgressOverlay;
    this.editTextName = editTextName;
    this.editTextPhone = editTextPhone;
    this.imageView3 = imageView3;
    this.imageViewBackground = imageViewBackground;
    this.recyclerViewContacts = recyclerViewContacts;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textViewNoContacts = textViewNoContacts;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmergencyContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters at inflation time. Attaching happens through
   * addView when requested, and bind runs afterwards in both cases.
   */
  @NonNull
  public static ActivityEmergencyContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_emergency_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmergencyContactBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block so the code after it can report id. By then
    // id holds the first id, in this order, that was not found.
    missingId: {
      id = R.id.btnBackToProfile;
      Button btnBackToProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToProfile == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      // The include is found as a plain View and bound by IncludeProgressOverlayBinding.bind
      // before the remaining lookups continue.
      id = R.id.contact_progress_overlay;
      View contactProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (contactProgressOverlay == null) {
        break missingId;
      }
      IncludeProgressOverlayBinding binding_contactProgressOverlay = IncludeProgressOverlayBinding.bind(contactProgressOverlay);

      id = R.id.editTextName;
      EditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      id = R.id.editTextPhone;
      EditText editTextPhone = ViewBindings.findChildViewById(rootView, id);
      if (editTextPhone == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageViewBackground;
      KenBurnsView imageViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageViewBackground == null) {
        break missingId;
      }

      id = R.id.recyclerViewContacts;
      RecyclerView recyclerViewContacts = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContacts == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textViewNoContacts;
      TextView textViewNoContacts = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoContacts == null) {
        break missingId;
      }

      return new ActivityEmergencyContactBinding((ConstraintLayout) rootView, btnBackToProfile,
          btnSubmit, binding_contactProgressOverlay, editTextName, editTextPhone, imageView3,
          imageViewBackground, recyclerViewContacts, textView3, textView4, textViewNoContacts);
    }
    // The name comes from the root's Resources, so the message shows a readable id name instead of
    // a number. Callers handling a layout that lacks a required view must catch
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
