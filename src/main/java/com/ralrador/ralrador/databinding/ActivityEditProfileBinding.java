/*
 * Binds the views of the activity_edit_profile layout into typed final fields, so callers reach
 * them without repeating id lookups. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or hands an already inflated root to bind directly.
 * bind looks up each required child by id in a fixed order and builds a nested
 * IncludeProgressOverlayBinding for the included overlay. Only then does it call the private
 * constructor, so every looked-up view field of a finished instance is non-null. If any lookup
 * fails, no instance is created and bind throws a NullPointerException naming the missing id.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralrador.ralrador.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The root is kept private and exposed only through getRoot. getRoot returns it as a
 * RelativeLayout because bind casts the root to that type. Every other field is public final and
 * assigned once in the constructor.
 */
public final class ActivityEditProfileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout addressSeparator;

  @NonNull
  public final AppCompatImageView btnInfoAddress;

  @NonNull
  public final AppCompatImageView btnInfoEmergencyContacts;

  @NonNull
  public final AppCompatImageView btnInfoLocation;

  @NonNull
  public final AppCompatImageView btnInfoLocationServices;

  @NonNull
  public final AppCompatImageView btnInfoNotifications;

  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * Unlike the other fields, this holds a nested binding rather than a View. It wraps the view
   * found under edit_profile_progress_overlay, so callers go through that binding's own members to
   * reach the overlay.
   */
  @NonNull
  public final IncludeProgressOverlayBinding editProfileProgressOverlay;

  @NonNull
  public final LinearLayout emergencyContactsLayout;

  @NonNull
  public final LinearLayout emergencyContactsList;

  @NonNull
  public final FragmentContainerView fragmentTextLocation;

  @NonNull
  public final KenBurnsView headerImage;

  @NonNull
  public final LinearLayout imageButtonChangePassword;

  @NonNull
  public final LinearLayout imageButtonDiscard;

  @NonNull
  public final FloatingActionButton imageButtonLogout;

  @NonNull
  public final LinearLayout imageButtonSave;

  @NonNull
  public final ImageView imageVerified;

  @NonNull
  public final LinearLayout imageVerifyNumber;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final CircleImageView imageViewProfile;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final LinearLayout locationSeparator;

  @NonNull
  public final LinearLayout pointsLayout;

  @NonNull
  public final LinearLayout profileButtons;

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
  public final TextView textViewPoints;

  @NonNull
  public final ToggleButton togFemale;

  @NonNull
  public final ToggleButton togMale;

  @NonNull
  public final ToggleButton togOther;

  /**
   * Private, so instances come only from bind, which has already checked each looked-up view for
   * null. The argument order must match the call in bind exactly. Many parameters share a type
   * (ten LinearLayout and five AppCompatImageView, for example), so swapping two of them would
   * still compile but would wire the wrong view into a field.
   */
  private ActivityEditProfileBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout addressSeparator, @NonNull AppCompatImageView btnInfoAddress,
      @NonNull AppCompatImageView btnInfoEmergencyContacts,
      @NonNull AppCompatImageView btnInfoLocation,
      @NonNull AppCompatImageView btnInfoLocationServices,
      @NonNull AppCompatImageView btnInfoNotifications,
      @NonNull ConstraintLayout constraintLayout,
      @NonNull IncludeProgressOverlayBinding editProfileProgressOverlay,
      @NonNull LinearLayout emergencyContactsLayout, @NonNull LinearLayout emergencyContactsList,
      @NonNull FragmentContainerView fragmentTextLocation, @NonNull KenBurnsView headerImage,
      @NonNull LinearLayout imageButtonChangePassword, @NonNull LinearLayout imageButtonDiscard,
      @NonNull FloatingActionButton imageButtonLogout, @NonNull LinearLayout imageButtonSave,
      @NonNull ImageView imageVerified, @NonNull LinearLayout imageVerifyNumber,
      @NonNull ImageView imageView5, @NonNull CircleImageView imageViewProfile,
      @NonNull ProgressBar loadingIndicator, @NonNull LinearLayout locationSeparator,
      @NonNull LinearLayout pointsLayout, @NonNull LinearLayout profileButtons,
      @NonNull SwitchCompat switchLocationServices, @NonNull SwitchCompat switchNotifications,
      @NonNull TextView textView3, @NonNull TextView textViewEmail, @NonNull TextView textViewName,
      @NonNull TextView textViewPoints, @NonNull ToggleButton togFemale,
      @NonNull ToggleButton togMale, @NonNull ToggleButton togOther) {
    this.rootView = rootView;
    this.addressSeparator = addressSeparator;
    this.btnInfoAddress = btnInfoAddress;
    this.btnInfoEmergencyContacts = btnInfoEmergencyContacts;
    this.btnInfoLocation = btnInfoLocation;
    this.btnInfoLocationServices = btnInfoLocationServices;
    this.btnInfoNotifications = btnInfoNotifications;
    this.constraintLayout = constraintLayout;
    this.editProfileProgressOverlay = editProfileProgressOverlay;
    this.emergencyContactsLayout = emergencyContactsLayout;
    this.emergencyContactsList = emergencyContactsList;
    this.fragmentTextLocation = fragmentTextLocation;
    this.headerImage = headerImage;
    this.imageButtonChangePassword = imageButtonChangePassword;
    this.imageButtonDiscard = imageButtonDiscard;
    this.imageButtonLogout = imageButtonLogout;
    this.imageButtonSave = imageButtonSave;
    this.imageVerified = imageVerified;
    this.imageVerifyNumber = imageVerifyNumber;
    this.imageView5 = imageView5;
    this.imageViewProfile = imageViewProfile;
    this.loadingIndicator = loadingIndicator;
    this.locationSeparator = locationSeparator;
    this.pointsLayout = pointsLayout;
    this.profileButtons = profileButtons;
    this.switchLocationServices = switchLocationServices;
    this.switchNotifications = switchNotifications;
    this.textView3 = textView3;
    this.textViewEmail = textViewEmail;
    this.textViewName = textViewName;
    this.textViewPoints = textViewPoints;
    this.togFemale = togFemale;
    this.togMale = togMale;
    this.togOther = togOther;
  }

  /**
   * Returns the same RelativeLayout that bind received and cast, which is the top of the inflated
   * hierarchy.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload with no parent, so the layout is inflated detached and without
   * parent-derived layout parameters. The caller must place getRoot() into a window or hierarchy
   * itself.
   */
  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always given false, so the parent is used only to generate layout parameters.
   * When attachToParent is true, the root is added afterwards by addView. bind runs on the root in
   * either case, so a missing view is reported after the root may already have been attached to
   * the parent.
   */
  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a root that was inflated elsewhere. The root itself must be a RelativeLayout,
   * otherwise the cast in the final constructor call throws ClassCastException after all lookups
   * have succeeded.
   */
  @NonNull
  public static ActivityEditProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any failed lookup leaves this labeled block with break and falls through to the shared error
    // path below it. The only way out with a result is the return at the end of the block.
    // Reaching the throw therefore means id holds the resource id of the first view that was not
    // found.
    missingId: {
      // Lookups run in this order, so when several views are missing, only the first one in this
      // sequence is reported.
      id = R.id.addressSeparator;
      LinearLayout addressSeparator = ViewBindings.findChildViewById(rootView, id);
      if (addressSeparator == null) {
        break missingId;
      }

      id = R.id.btnInfoAddress;
      AppCompatImageView btnInfoAddress = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoAddress == null) {
        break missingId;
      }

      id = R.id.btnInfoEmergencyContacts;
      AppCompatImageView btnInfoEmergencyContacts = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoEmergencyContacts == null) {
        break missingId;
      }

      id = R.id.btnInfoLocation;
      AppCompatImageView btnInfoLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoLocation == null) {
        break missingId;
      }

      id = R.id.btnInfoLocationServices;
      AppCompatImageView btnInfoLocationServices = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoLocationServices == null) {
        break missingId;
      }

      id = R.id.btnInfoNotifications;
      AppCompatImageView btnInfoNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoNotifications == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      // The include is looked up as a plain View and then handed to
      // IncludeProgressOverlayBinding.bind, so the overlay's binding is built here, before the
      // later lookups. An exception raised by that call leaves this method before the remaining
      // ids are checked.
      id = R.id.edit_profile_progress_overlay;
      View editProfileProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (editProfileProgressOverlay == null) {
        break missingId;
      }
      IncludeProgressOverlayBinding binding_editProfileProgressOverlay = IncludeProgressOverlayBinding.bind(editProfileProgressOverlay);

      id = R.id.emergencyContactsLayout;
      LinearLayout emergencyContactsLayout = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContactsLayout == null) {
        break missingId;
      }

      id = R.id.emergencyContactsList;
      LinearLayout emergencyContactsList = ViewBindings.findChildViewById(rootView, id);
      if (emergencyContactsList == null) {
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

      id = R.id.imageButtonChangePassword;
      LinearLayout imageButtonChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChangePassword == null) {
        break missingId;
      }

      id = R.id.imageButtonDiscard;
      LinearLayout imageButtonDiscard = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDiscard == null) {
        break missingId;
      }

      id = R.id.imageButtonLogout;
      FloatingActionButton imageButtonLogout = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLogout == null) {
        break missingId;
      }

      id = R.id.imageButtonSave;
      LinearLayout imageButtonSave = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSave == null) {
        break missingId;
      }

      id = R.id.imageVerified;
      ImageView imageVerified = ViewBindings.findChildViewById(rootView, id);
      if (imageVerified == null) {
        break missingId;
      }

      id = R.id.imageVerifyNumber;
      LinearLayout imageVerifyNumber = ViewBindings.findChildViewById(rootView, id);
      if (imageVerifyNumber == null) {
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

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.locationSeparator;
      LinearLayout locationSeparator = ViewBindings.findChildViewById(rootView, id);
      if (locationSeparator == null) {
        break missingId;
      }

      id = R.id.pointsLayout;
      LinearLayout pointsLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointsLayout == null) {
        break missingId;
      }

      id = R.id.profileButtons;
      LinearLayout profileButtons = ViewBindings.findChildViewById(rootView, id);
      if (profileButtons == null) {
        break missingId;
      }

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

      id = R.id.textViewPoints;
      TextView textViewPoints = ViewBindings.findChildViewById(rootView, id);
      if (textViewPoints == null) {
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

      // Reached only when all lookups returned non-null. The arguments follow the constructor's
      // parameter order, with the nested overlay binding in place of the raw overlay view.
      return new ActivityEditProfileBinding((RelativeLayout) rootView, addressSeparator,
          btnInfoAddress, btnInfoEmergencyContacts, btnInfoLocation, btnInfoLocationServices,
          btnInfoNotifications, constraintLayout, binding_editProfileProgressOverlay,
          emergencyContactsLayout, emergencyContactsList, fragmentTextLocation, headerImage,
          imageButtonChangePassword, imageButtonDiscard, imageButtonLogout, imageButtonSave,
          imageVerified, imageVerifyNumber, imageView5, imageViewProfile, loadingIndicator,
          locationSeparator, pointsLayout, profileButtons, switchLocationServices,
          switchNotifications, textView3, textViewEmail, textViewName, textViewPoints, togFemale,
          togMale, togOther);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // identifies the view rather than a bare integer. For example, a missing togOther is reported
    // by the name of R.id.togOther.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a layout lacking a required view must catch NullPointerException
    // from bind or from either inflate overload.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
