/*
 * Holds typed, final references to the views of the activity_profile layout so callers can reach
 * them without repeated lookups. The inflate overloads inflate that layout and hand its root to
 * bind, and bind can also be used on a root that was inflated elsewhere. bind resolves each listed
 * child by ID in a fixed order, wraps the progress overlay in its own binding, and passes
 * everything to the private constructor. If any child is absent, no instance is created and an
 * exception names the first ID that failed.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.ralrador.ralrador.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the passed view to ConstraintLayout only after every child
   * lookup has succeeded, so a root of another type surfaces as a ClassCastException, not as a
   * missing-view error.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnInfoLocationServices;

  @NonNull
  public final ImageButton btnInfoNotifications;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final FragmentContainerView fragmentTextLocation;

  @NonNull
  public final KenBurnsView headerImage;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final CircleImageView imageViewProfile;

  @NonNull
  public final AppCompatTextView locationDisclaimer;

  /**
   * Stores a binding object rather than a raw view. bind finds the overlay's root by the
   * profile_progress_overlay ID and wraps it with IncludeProgressOverlayBinding.bind.
   */
  @NonNull
  public final IncludeProgressOverlayBinding profileProgressOverlay;

  @NonNull
  public final SwitchCompat switchLocationServices;

  @NonNull
  public final SwitchCompat switchNotifications;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textViewEmail;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final ToggleButton togFemale;

  @NonNull
  public final ToggleButton togMale;

  @NonNull
  public final ToggleButton togOther;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been found.
   * Each final field is assigned exactly once here.
   */
  private ActivityProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnInfoLocationServices, @NonNull ImageButton btnInfoNotifications,
      @NonNull Button btnSubmit, @NonNull FragmentContainerView fragmentTextLocation,
      @NonNull KenBurnsView headerImage, @NonNull ImageView imageView5,
      @NonNull CircleImageView imageViewProfile, @NonNull AppCompatTextView locationDisclaimer,
      @NonNull IncludeProgressOverlayBinding profileProgressOverlay,
      @NonNull SwitchCompat switchLocationServices, @NonNull SwitchCompat switchNotifications,
      @NonNull TextView textView3, @NonNull TextView textViewEmail, @NonNull TextView textViewName,
      @NonNull ToggleButton togFemale, @NonNull ToggleButton togMale,
      @NonNull ToggleButton togOther) {
    this.rootView = rootView;
    this.btnInfoLocationServices = btnInfoLocationServices;
    this.btnInfoNotifications = btnInfoNotifications;
    this.btnSubmit = btnSubmit;
    this.fragmentTextLocation = fragmentTextLocation;
    this.headerImage = headerImage;
    this.imageView5 = imageView5;
    this.imageViewProfile = imageViewProfile;
    this.locationDisclaimer = locationDisclaimer;
    this.profileProgressOverlay = profileProgressOverlay;
    this.switchLocationServices = switchLocationServices;
    this.switchNotifications = switchNotifications;
    this.textView3 = textView3;
    this.textViewEmail = textViewEmail;
    this.textViewName = textViewName;
    this.togFemale = togFemale;
    this.togMale = togMale;
    this.togOther = togOther;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Narrows the ViewBinding return type to ConstraintLayout, so callers can use the root as that
    // type without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the result is a detached root with no layout params
    // supplied by a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater returns the parent instead of
    // the inflated root, and bind would then search the wrong view. The parent is still passed so
    // that it can supply layout params.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      // The root is attached by hand once inflation is done. attachToParent true with a null
      // parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its resource name can be reported.
    int id;
    // Each step stores the ID in id before searching, so after a null lookup breaks out, id still
    // holds the ID that failed. Lookups stop at the first miss, so views later in the order are
    // not checked.
    missingId: {
      id = R.id.btnInfoLocationServices;
      ImageButton btnInfoLocationServices = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoLocationServices == null) {
        break missingId;
      }

      id = R.id.btnInfoNotifications;
      ImageButton btnInfoNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoNotifications == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.fragmentTextLocation;
      FragmentContainerView fragmentTextLocation = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTextLocation == null) {
        break missingId;
      }

      id = R.id.headerImage;
      KenBurnsView headerImage = ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.imageViewProfile;
      CircleImageView imageViewProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageViewProfile == null) {
        break missingId;
      }

      id = R.id.locationDisclaimer;
      AppCompatTextView locationDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (locationDisclaimer == null) {
        break missingId;
      }

      id = R.id.profile_progress_overlay;
      // The include is first found as a plain View, so its absence is reported under this layout's
      // profile_progress_overlay ID before any nested binding is attempted.
      View profileProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (profileProgressOverlay == null) {
        break missingId;
      }
      // The constructor receives this wrapper, not the raw overlay view.
      IncludeProgressOverlayBinding binding__profileProgressOverlay = IncludeProgressOverlayBinding.bind(profileProgressOverlay);

      id = R.id.switchLocationServices;
      SwitchCompat switchLocationServices = ViewBindings.findChildViewById(rootView, id);
      if (switchLocationServices == null) {
        break missingId;
      }

      id = R.id.switchNotifications;
      SwitchCompat switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textViewEmail;
      TextView textViewEmail = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmail == null) {
        break missingId;
      }

      id = R.id.textViewName;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.togFemale;
      ToggleButton togFemale = ViewBindings.findChildViewById(rootView, id);
      if (togFemale == null) {
        break missingId;
      }

      id = R.id.togMale;
      ToggleButton togMale = ViewBindings.findChildViewById(rootView, id);
      if (togMale == null) {
        break missingId;
      }

      id = R.id.togOther;
      ToggleButton togOther = ViewBindings.findChildViewById(rootView, id);
      if (togOther == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null.
      return new ActivityProfileBinding((ConstraintLayout) rootView, btnInfoLocationServices,
          btnInfoNotifications, btnSubmit, fragmentTextLocation, headerImage, imageView5,
          imageViewProfile, locationDisclaimer, binding__profileProgressOverlay,
          switchLocationServices, switchNotifications, textView3, textViewEmail, textViewName,
          togFemale, togMale, togOther);
    }
    // Turns the failing numeric ID into its full resource name in package:type/entry form, so a
    // missing togOther gives a name ending in id/togOther.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the name resolved on the line above, which tells which required view the
    // layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
