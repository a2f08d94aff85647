/*
 * Ties the activity_main layout to typed, final fields so callers reach each child view without
 * their own lookups or casts. Callers get an instance from one of the inflate methods, which
 * inflate R.layout.activity_main and pass the resulting tree to bind, or from bind directly when
 * the tree already exists. The constructor is private, so bind is the only place instances are
 * made. bind finds each required view under the root by its id and throws a NullPointerException
 * naming the first id it cannot find; otherwise it passes every view to the constructor. Once
 * built, the binding only holds references and never queries the tree again, so a view swapped in
 * later is not reflected in the fields.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.twilio.video.VideoView;
import com.ralrador.ralrador.R;

/**
 * Implements ViewBinding, whose contract is getRoot. Every field is final, and each is non-null
 * whenever an instance exists, because bind refuses to construct the binding if any lookup returns
 * null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private handle to the tree's top view, returned by getRoot. It is the same object the public
   * root field holds, because bind uses the one rootView for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomButtons;

  @NonNull
  public final LinearLayout bottomButtons2;

  @NonNull
  public final CardView btnStopAlert;

  @NonNull
  public final FrameLayout frameSOS;

  /**
   * Some buttons are typed AppCompatImageButton and others plain ImageButton. Each declared type
   * must match the class its id resolves to, because the typed assignment in bind casts the found
   * view, and a mismatch surfaces there as a ClassCastException.
   */
  @NonNull
  public final AppCompatImageButton imageButtonAlerts;

  @NonNull
  public final ImageButton imageButtonAr;

  @NonNull
  public final AppCompatImageButton imageButtonBluetooth;

  @NonNull
  public final ImageButton imageButtonCSI;

  @NonNull
  public final ImageButton imageButtonCallSide;

  @NonNull
  public final ImageButton imageButtonCameraSide;

  @NonNull
  public final ImageButton imageButtonCollapse;

  @NonNull
  public final ImageButton imageButtonCollapseSOS;

  @NonNull
  public final AppCompatImageButton imageButtonComment;

  @NonNull
  public final AppCompatImageButton imageButtonFeedback;

  @NonNull
  public final ImageButton imageButtonHangupSide;

  @NonNull
  public final AppCompatImageButton imageButtonHealth;

  @NonNull
  public final ImageButton imageButtonIncidents;

  @NonNull
  public final ImageButton imageButtonInfo;

  @NonNull
  public final ImageButton imageButtonLocationInfo;

  @NonNull
  public final AppCompatImageButton imageButtonMap;

  @NonNull
  public final ImageButton imageButtonMapSide;

  @NonNull
  public final AppCompatImageButton imageButtonMapType;

  @NonNull
  public final AppCompatImageButton imageButtonMyLocation;

  @NonNull
  public final ImageButton imageButtonNotSafe;

  @NonNull
  public final ImageButton imageButtonPhone;

  @NonNull
  public final AppCompatImageButton imageButtonProfile;

  @NonNull
  public final ImageButton imageButtonProfileSide;

  @NonNull
  public final ImageButton imageButtonSOS;

  @NonNull
  public final ImageButton imageButtonSafe;

  @NonNull
  public final AppCompatImageButton imageButtonSearch;

  @NonNull
  public final AppCompatImageButton imageButtonSettings;

  @NonNull
  public final ImageButton imageButtonSettingsSide;

  @NonNull
  public final AppCompatImageButton imageButtonShare;

  @NonNull
  public final ImageButton imageButtonSlideout;

  @NonNull
  public final ImageButton imageButtonSpeakerSide;

  @NonNull
  public final ImageButton imageButtonSuggests;

  @NonNull
  public final ImageButton imageButtonTips;

  @NonNull
  public final ImageButton imageButtonVideoSide;

  @NonNull
  public final AppCompatImageButton imagePinsShelters;

  /**
   * Typed as an image view rather than the image button type of imagePinsShelters and
   * imagePinsVotes beside it, so callers only get ImageView methods from this field.
   */
  @NonNull
  public final AppCompatImageView imagePinsTips;

  @NonNull
  public final AppCompatImageButton imagePinsVotes;

  @NonNull
  public final ImageView imageViewFeelSafe;

  @NonNull
  public final ImageView imageViewSOSThumb;

  /**
   * The layout id is info_button_label, while the field uses the camelCase form, so a search by id
   * will not match the field name.
   */
  @NonNull
  public final TextView infoButtonLabel;

  /**
   * Group is a ConstraintLayout helper, not a container. It is found by the id info_group, and
   * visibility set on it is applied to the views it references.
   */
  @NonNull
  public final Group infoGroup;

  @NonNull
  public final FrameLayout infoLayout;

  /**
   * Typed as a plain View, so only base View methods are available on it without a cast.
   */
  @NonNull
  public final View infoLayoutBg;

  @NonNull
  public final LinearLayout layoutSOSSlideout;

  @NonNull
  public final LinearLayout layoutSideMenu;

  @NonNull
  public final LinearLayout layoutTipsSlideout;

  @NonNull
  public final ProgressBar loadingIndicator;

  /**
   * A FragmentContainerView found by the id map. The field gives the container only; the fragment
   * placed in it is not reachable through this binding.
   */
  @NonNull
  public final FragmentContainerView map;

  @NonNull
  public final LinearLayout mapLegends;

  @NonNull
  public final ImageView medal;

  @NonNull
  public final LinearLayout pinsLayout;

  @NonNull
  public final LinearLayout pointsLayout;

  /**
   * The layout id is remote_views. The field name is its camelCase form, as with info_button_label
   * and texture_view.
   */
  @NonNull
  public final LinearLayoutCompat remoteViews;

  @NonNull
  public final ConstraintLayout rightSide;

  /**
   * Holds the same object as rootView, but publicly, so root and getRoot() are interchangeable.
   * Both are ConstraintLayout because bind casts the tree's top view to that type.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayoutCompat sideButtons;

  @NonNull
  public final TextView textViewLocation;

  @NonNull
  public final TextView textViewPoints;

  @NonNull
  public final TextView textViewSliderHelp;

  /**
   * The field name follows the layout id texture_view, not its class; the view it holds is the
   * imported VideoView type.
   */
  @NonNull
  public final VideoView textureView;

  /**
   * A nested ConstraintLayout found by id, distinct from root. Like rightSide, it is a descendant
   * of the top view, not the top view itself.
   */
  @NonNull
  public final ConstraintLayout uiLayout;

  @NonNull
  public final TextView videoStatus;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomButtons, @NonNull LinearLayout bottomButtons2,
      @NonNull CardView btnStopAlert, @NonNull FrameLayout frameSOS,
      @NonNull AppCompatImageButton imageButtonAlerts, @NonNull ImageButton imageButtonAr,
      @NonNull AppCompatImageButton imageButtonBluetooth, @NonNull ImageButton imageButtonCSI,
      @NonNull ImageButton imageButtonCallSide, @NonNull ImageButton imageButtonCameraSide,
      @NonNull ImageButton imageButtonCollapse, @NonNull ImageButton imageButtonCollapseSOS,
      @NonNull AppCompatImageButton imageButtonComment,
      @NonNull AppCompatImageButton imageButtonFeedback,
      @NonNull ImageButton imageButtonHangupSide, @NonNull AppCompatImageButton imageButtonHealth,
      @NonNull ImageButton imageButtonIncidents, @NonNull ImageButton imageButtonInfo,
      @NonNull ImageButton imageButtonLocationInfo, @NonNull AppCompatImageButton imageButtonMap,
      @NonNull ImageButton imageButtonMapSide, @NonNull AppCompatImageButton imageButtonMapType,
      @NonNull AppCompatImageButton imageButtonMyLocation, @NonNull ImageButton imageButtonNotSafe,
      @NonNull ImageButton imageButtonPhone, @NonNull AppCompatImageButton imageButtonProfile,
      @NonNull ImageButton imageButtonProfileSide, @NonNull ImageButton imageButtonSOS,
      @NonNull ImageButton imageButtonSafe, @NonNull AppCompatImageButton imageButtonSearch,
      @NonNull AppCompatImageButton imageButtonSettings,
      @NonNull ImageButton imageButtonSettingsSide,
      @NonNull AppCompatImageButton imageButtonShare, @NonNull ImageButton imageButtonSlideout,
      @NonNull ImageButton imageButtonSpeakerSide, @NonNull ImageButton imageButtonSuggests,
      @NonNull ImageButton imageButtonTips, @NonNull ImageButton imageButtonVideoSide,
      @NonNull AppCompatImageButton imagePinsShelters, @NonNull AppCompatImageView imagePinsTips,
      @NonNull AppCompatImageButton imagePinsVotes, @NonNull ImageView imageViewFeelSafe,
      @NonNull ImageView imageViewSOSThumb, @NonNull TextView infoButtonLabel,
      @NonNull Group infoGroup, @NonNull FrameLayout infoLayout, @NonNull View infoLayoutBg,
      @NonNull LinearLayout layoutSOSSlideout, @NonNull LinearLayout layoutSideMenu,
      @NonNull LinearLayout layoutTipsSlideout, @NonNull ProgressBar loadingIndicator,
      @NonNull FragmentContainerView map, @NonNull LinearLayout mapLegends, @NonNull ImageView medal,
      @NonNull LinearLayout pinsLayout, @NonNull LinearLayout pointsLayout,
      @NonNull LinearLayoutCompat remoteViews, @NonNull ConstraintLayout rightSide,
      @NonNull ConstraintLayout root, @NonNull LinearLayoutCompat sideButtons,
      @NonNull TextView textViewLocation, @NonNull TextView textViewPoints,
      @NonNull TextView textViewSliderHelp, @NonNull VideoView textureView,
      @NonNull ConstraintLayout uiLayout, @NonNull TextView videoStatus) {
    this.rootView = rootView;
    this.bottomButtons = bottomButtons;
    this.bottomButtons2 = bottomButtons2;
    this.btnStopAlert = btnStopAlert;
    this.frameSOS = frameSOS;
    this.imageButtonAlerts = imageButtonAlerts;
    this.imageButtonAr = imageButtonAr;
    this.imageButtonBluetooth = imageButtonBluetooth;
    this.imageButtonCSI = imageButtonCSI;
    this.imageButtonCallSide = imageButtonCallSide;
    this.imageButtonCameraSide = imageButtonCameraSide;
    this.imageButtonCollapse = imageButtonCollapse;
    this.imageButtonCollapseSOS = imageButtonCollapseSOS;
    this.imageButtonComment = imageButtonComment;
    this.imageButtonFeedback = imageButtonFeedback;
    this.imageButtonHangupSide = imageButtonHangupSide;
    this.imageButtonHealth = imageButtonHealth;
    this.imageButtonIncidents = imageButtonIncidents;
    this.imageButtonInfo = imageButtonInfo;
    this.imageButtonLocationInfo = imageButtonLocationInfo;
    this.imageButtonMap = imageButtonMap;
    this.imageButtonMapSide = imageButtonMapSide;
    this.imageButtonMapType = imageButtonMapType;
    this.imageButtonMyLocation = imageButtonMyLocation;
    this.imageButtonNotSafe = imageButtonNotSafe;
    this.imageButtonPhone = imageButtonPhone;
    this.imageButtonProfile = imageButtonProfile;
    this.imageButtonProfileSide = imageButtonProfileSide;
    this.imageButtonSOS = imageButtonSOS;
    this.imageButtonSafe = imageButtonSafe;
    this.imageButtonSearch = imageButtonSearch;
    this.imageButtonSettings = imageButtonSettings;
    this.imageButtonSettingsSide = imageButtonSettingsSide;
    this.imageButtonShare = imageButtonShare;
    this.imageButtonSlideout = imageButtonSlideout;
    this.imageButtonSpeakerSide = imageButtonSpeakerSide;
    this.imageButtonSuggests = imageButtonSuggests;
    this.imageButtonTips = imageButtonTips;
    this.imageButtonVideoSide = imageButtonVideoSide;
    this.imagePinsShelters = imagePinsShelters;
    this.imagePinsTips = imagePinsTips;
    this.imagePinsVotes = imagePinsVotes;
    this.imageViewFeelSafe = imageViewFeelSafe;
    this.imageViewSOSThumb = imageViewSOSThumb;
    this.infoButtonLabel = infoButtonLabel;
    this.infoGroup = infoGroup;
    this.infoLayout = infoLayout;
    this.infoLayoutBg = infoLayoutBg;
    this.layoutSOSSlideout = layoutSOSSlideout;
    this.layoutSideMenu = layoutSideMenu;
    this.layoutTipsSlideout = layoutTipsSlideout;
    this.loadingIndicator = loadingIndicator;
    this.map = map;
    this.mapLegends = mapLegends;
    this.medal = medal;
    this.pinsLayout = pinsLayout;
    this.pointsLayout = pointsLayout;
    this.remoteViews = remoteViews;
    this.rightSide = rightSide;
    this.root = root;
    this.sideButtons = sideButtons;
    this.textViewLocation = textViewLocation;
    this.textViewPoints = textViewPoints;
    this.textViewSliderHelp = textViewSliderHelp;
    this.textureView = textureView;
    this.uiLayout = uiLayout;
    this.videoStatus = videoStatus;
  }

  /**
   * Satisfies ViewBinding by returning the stored top view itself. The same object is also
   * reachable through the public root field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Overload for when no parent is known. It forwards to the three-argument form, so the inflated
   * tree stands alone until the caller places it somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with attachToParent false keeps the three-argument form's addView
    // branch from running, so no parent is needed.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and then binds. If attachToParent is true, parent must not be null, because
   * parent.addView is then called on it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachment is wanted. Passing the parent
    // still lets LayoutInflater build layout params suited to it. Attaching by hand afterwards
    // means the returned View is the layout's own root rather than the parent, and bind needs that
    // root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Adds the inflated root as the parent's last child. This happens before bind, so if bind
      // then throws, the view stays attached to the parent.
      parent.addView(root);
    }
    // Binding works the same whether or not the view was attached, because bind only searches
    // below the root it is given.
    return bind(root);
  }

  /**
   * Accepts any View tree inflated from activity_main, including one inflated elsewhere. rootView
   * must be a ConstraintLayout and every listed id must resolve beneath it; otherwise an exception
   * is thrown and no binding is returned.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The labeled block lets any failed lookup jump to the error path below with a single break,
    // while full success leaves through the return inside it; the code after the block therefore
    // runs only on failure. id needs no initializer, because Java's definite-assignment rules see
    // it set before every break.
    missingId: {
      // Setting id before the lookup rather than after is what makes it name the failing view when
      // the break fires. For example, if bottomButtons is absent, id still holds
      // R.id.bottomButtons at the throw.
      id = R.id.bottomButtons;
      // findChildViewById searches below rootView and skips rootView itself, so an id carried only
      // by the top view would not match. The result is cast by its assignment to the typed local.
      LinearLayout bottomButtons = ViewBindings.findChildViewById(rootView, id);
      // Checks run in this fixed sequence, so when several views are absent, only the earliest one
      // in the sequence is reported.
      if (bottomButtons == null) {
        break missingId;
      }

      id = R.id.bottomButtons2;
      LinearLayout bottomButtons2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtons2 == null) {
        break missingId;
      }

      id = R.id.btnStopAlert;
      CardView btnStopAlert = ViewBindings.findChildViewById(rootView, id);
      if (btnStopAlert == null) {
        break missingId;
      }

      id = R.id.frameSOS;
      FrameLayout frameSOS = ViewBindings.findChildViewById(rootView, id);
      if (frameSOS == null) {
        break missingId;
      }

      id = R.id.imageButtonAlerts;
      AppCompatImageButton imageButtonAlerts = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonAlerts == null) {
        break missingId;
      }

      id = R.id.imageButtonAr;
      ImageButton imageButtonAr = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonAr == null) {
        break missingId;
      }

      id = R.id.imageButtonBluetooth;
      AppCompatImageButton imageButtonBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonBluetooth == null) {
        break missingId;
      }

      id = R.id.imageButtonCSI;
      ImageButton imageButtonCSI = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCSI == null) {
        break missingId;
      }

      id = R.id.imageButtonCallSide;
      ImageButton imageButtonCallSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCallSide == null) {
        break missingId;
      }

      id = R.id.imageButtonCameraSide;
      ImageButton imageButtonCameraSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCameraSide == null) {
        break missingId;
      }

      id = R.id.imageButtonCollapse;
      ImageButton imageButtonCollapse = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCollapse == null) {
        break missingId;
      }

      id = R.id.imageButtonCollapseSOS;
      ImageButton imageButtonCollapseSOS = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCollapseSOS == null) {
        break missingId;
      }

      id = R.id.imageButtonComment;
      AppCompatImageButton imageButtonComment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonComment == null) {
        break missingId;
      }

      id = R.id.imageButtonFeedback;
      AppCompatImageButton imageButtonFeedback = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonFeedback == null) {
        break missingId;
      }

      id = R.id.imageButtonHangupSide;
      ImageButton imageButtonHangupSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonHangupSide == null) {
        break missingId;
      }

      id = R.id.imageButtonHealth;
      AppCompatImageButton imageButtonHealth = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonHealth == null) {
        break missingId;
      }

      id = R.id.imageButtonIncidents;
      ImageButton imageButtonIncidents = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonIncidents == null) {
        break missingId;
      }

      id = R.id.imageButtonInfo;
      ImageButton imageButtonInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonInfo == null) {
        break missingId;
      }

      id = R.id.imageButtonLocationInfo;
      ImageButton imageButtonLocationInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLocationInfo == null) {
        break missingId;
      }

      id = R.id.imageButtonMap;
      AppCompatImageButton imageButtonMap = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMap == null) {
        break missingId;
      }

      id = R.id.imageButtonMapSide;
      ImageButton imageButtonMapSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMapSide == null) {
        break missingId;
      }

      id = R.id.imageButtonMapType;
      AppCompatImageButton imageButtonMapType = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMapType == null) {
        break missingId;
      }

      id = R.id.imageButtonMyLocation;
      AppCompatImageButton imageButtonMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMyLocation == null) {
        break missingId;
      }

      id = R.id.imageButtonNotSafe;
      ImageButton imageButtonNotSafe = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonNotSafe == null) {
        break missingId;
      }

      id = R.id.imageButtonPhone;
      ImageButton imageButtonPhone = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonPhone == null) {
        break missingId;
      }

      id = R.id.imageButtonProfile;
      AppCompatImageButton imageButtonProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonProfile == null) {
        break missingId;
      }

      id = R.id.imageButtonProfileSide;
      ImageButton imageButtonProfileSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonProfileSide == null) {
        break missingId;
      }

      id = R.id.imageButtonSOS;
      ImageButton imageButtonSOS = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSOS == null) {
        break missingId;
      }

      id = R.id.imageButtonSafe;
      ImageButton imageButtonSafe = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSafe == null) {
        break missingId;
      }

      id = R.id.imageButtonSearch;
      AppCompatImageButton imageButtonSearch = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSearch == null) {
        break missingId;
      }

      id = R.id.imageButtonSettings;
      AppCompatImageButton imageButtonSettings = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSettings == null) {
        break missingId;
      }

      id = R.id.imageButtonSettingsSide;
      ImageButton imageButtonSettingsSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSettingsSide == null) {
        break missingId;
      }

      id = R.id.imageButtonShare;
      AppCompatImageButton imageButtonShare = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonShare == null) {
        break missingId;
      }

      id = R.id.imageButtonSlideout;
      ImageButton imageButtonSlideout = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSlideout == null) {
        break missingId;
      }

      id = R.id.imageButtonSpeakerSide;
      ImageButton imageButtonSpeakerSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSpeakerSide == null) {
        break missingId;
      }

      id = R.id.imageButtonSuggests;
      ImageButton imageButtonSuggests = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSuggests == null) {
        break missingId;
      }

      id = R.id.imageButtonTips;
      ImageButton imageButtonTips = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonTips == null) {
        break missingId;
      }

      id = R.id.imageButtonVideoSide;
      ImageButton imageButtonVideoSide = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonVideoSide == null) {
        break missingId;
      }

      id = R.id.imagePinsShelters;
      AppCompatImageButton imagePinsShelters = ViewBindings.findChildViewById(rootView, id);
      if (imagePinsShelters == null) {
        break missingId;
      }

      id = R.id.imagePinsTips;
      AppCompatImageView imagePinsTips = ViewBindings.findChildViewById(rootView, id);
      if (imagePinsTips == null) {
        break missingId;
      }

      id = R.id.imagePinsVotes;
      AppCompatImageButton imagePinsVotes = ViewBindings.findChildViewById(rootView, id);
      if (imagePinsVotes == null) {
        break missingId;
      }

      id = R.id.imageViewFeelSafe;
      ImageView imageViewFeelSafe = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFeelSafe == null) {
        break missingId;
      }

      id = R.id.imageViewSOSThumb;
      ImageView imageViewSOSThumb = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSOSThumb == null) {
        break missingId;
      }

      // The id here uses underscores, so an error for this view carries info_button_label in its
      // name rather than the field's camelCase form.
      id = R.id.info_button_label;
      TextView infoButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (infoButtonLabel == null) {
        break missingId;
      }

      id = R.id.info_group;
      Group infoGroup = ViewBindings.findChildViewById(rootView, id);
      if (infoGroup == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      FrameLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.infoLayoutBg;
      View infoLayoutBg = ViewBindings.findChildViewById(rootView, id);
      if (infoLayoutBg == null) {
        break missingId;
      }

      id = R.id.layoutSOSSlideout;
      LinearLayout layoutSOSSlideout = ViewBindings.findChildViewById(rootView, id);
      if (layoutSOSSlideout == null) {
        break missingId;
      }

      id = R.id.layoutSideMenu;
      LinearLayout layoutSideMenu = ViewBindings.findChildViewById(rootView, id);
      if (layoutSideMenu == null) {
        break missingId;
      }

      id = R.id.layoutTipsSlideout;
      LinearLayout layoutTipsSlideout = ViewBindings.findChildViewById(rootView, id);
      if (layoutTipsSlideout == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.map;
      FragmentContainerView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mapLegends;
      LinearLayout mapLegends = ViewBindings.findChildViewById(rootView, id);
      if (mapLegends == null) {
        break missingId;
      }

      id = R.id.medal;
      ImageView medal = ViewBindings.findChildViewById(rootView, id);
      if (medal == null) {
        break missingId;
      }

      id = R.id.pinsLayout;
      LinearLayout pinsLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinsLayout == null) {
        break missingId;
      }

      id = R.id.pointsLayout;
      LinearLayout pointsLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointsLayout == null) {
        break missingId;
      }

      id = R.id.remote_views;
      LinearLayoutCompat remoteViews = ViewBindings.findChildViewById(rootView, id);
      if (remoteViews == null) {
        break missingId;
      }

      id = R.id.rightSide;
      ConstraintLayout rightSide = ViewBindings.findChildViewById(rootView, id);
      if (rightSide == null) {
        break missingId;
      }

      // root is not looked up; it reuses the tree's top view. This cast throws ClassCastException
      // if the layout's root is another type, and only after every earlier lookup has succeeded.
      // id is left at R.id.rightSide but is not used in that case.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.sideButtons;
      LinearLayoutCompat sideButtons = ViewBindings.findChildViewById(rootView, id);
      if (sideButtons == null) {
        break missingId;
      }

      id = R.id.textViewLocation;
      TextView textViewLocation = ViewBindings.findChildViewById(rootView, id);
      if (textViewLocation == null) {
        break missingId;
      }

      id = R.id.textViewPoints;
      TextView textViewPoints = ViewBindings.findChildViewById(rootView, id);
      if (textViewPoints == null) {
        break missingId;
      }

      id = R.id.textViewSliderHelp;
      TextView textViewSliderHelp = ViewBindings.findChildViewById(rootView, id);
      if (textViewSliderHelp == null) {
        break missingId;
      }

      // A view with id texture_view that is not the imported VideoView type fails at this
      // assignment with ClassCastException, not through the missing-id path.
      id = R.id.texture_view;
      VideoView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.uiLayout;
      ConstraintLayout uiLayout = ViewBindings.findChildViewById(rootView, id);
      if (uiLayout == null) {
        break missingId;
      }

      id = R.id.videoStatus;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      // Arguments are positional and many share a type, so their order must stay aligned with the
      // constructor's parameter list. Swapping two ImageButton arguments would still compile but
      // wire each field to the other's view. The cast of rootView repeats the one made for root
      // and cannot fail here.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomButtons, bottomButtons2,
          btnStopAlert, frameSOS, imageButtonAlerts, imageButtonAr, imageButtonBluetooth,
          imageButtonCSI, imageButtonCallSide, imageButtonCameraSide, imageButtonCollapse,
          imageButtonCollapseSOS, imageButtonComment, imageButtonFeedback, imageButtonHangupSide,
          imageButtonHealth, imageButtonIncidents, imageButtonInfo, imageButtonLocationInfo,
          imageButtonMap, imageButtonMapSide, imageButtonMapType, imageButtonMyLocation,
          imageButtonNotSafe, imageButtonPhone, imageButtonProfile, imageButtonProfileSide,
          imageButtonSOS, imageButtonSafe, imageButtonSearch, imageButtonSettings,
          imageButtonSettingsSide, imageButtonShare, imageButtonSlideout, imageButtonSpeakerSide,
          imageButtonSuggests, imageButtonTips, imageButtonVideoSide, imagePinsShelters,
          imagePinsTips, imagePinsVotes, imageViewFeelSafe, imageViewSOSThumb, infoButtonLabel,
          infoGroup, infoLayout, infoLayoutBg, layoutSOSSlideout, layoutSideMenu,
          layoutTipsSlideout, loadingIndicator, map, mapLegends, medal, pinsLayout, pointsLayout,
          remoteViews, rightSide, root, sideButtons, textViewLocation, textViewPoints,
          textViewSliderHelp, textureView, uiLayout, videoStatus);
    }
    // Reached only through a break. getResourceName turns the numeric id into a name of the form
    // package:id/entry, for example package:id/infoLayout when that view is absent, so the message
    // shows a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, so callers that want to recover must catch it
    // around inflate or bind. Only the first absent id is named, even when more views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
