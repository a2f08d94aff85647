/*
 * Binds the paywall layout. bind finds four required text views, a price text and a description
 * text for the month and for the year, under a LinearLayout root. inflate builds the tree and
 * delegates to bind, and callers then fill the texts through the fields. If a view is absent,
 * binding stops with a NullPointerException naming the first missing id.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_paywall layout; every field is non-null once built.
 */
public final class ActivityPaywallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView priceMonthDescText;

  @NonNull
  public final TextView priceMonthText;

  @NonNull
  public final TextView priceYearDescText;

  @NonNull
  public final TextView priceYearText;

  private ActivityPaywallBinding(@NonNull LinearLayout rootView,
      @NonNull TextView priceMonthDescText, @NonNull TextView priceMonthText,
      @NonNull TextView priceYearDescText, @NonNull TextView priceYearText) {
    this.rootView = rootView;
    this.priceMonthDescText = priceMonthDescText;
    this.priceMonthText = priceMonthText;
    this.priceYearDescText = priceYearDescText;
    this.priceYearText = priceYearText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent; the caller attaches getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, and the manual addView needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaywallBinding bind(@NonNull View rootView) {
    int id;
    // id is always the view being sought, so a break leaves the right name for the message after
    // the block; views are checked in a fixed order and checking stops at the first gap.
    missingId: {
      id = R.id.priceMonthDescText;
      TextView priceMonthDescText = ViewBindings.findChildViewById(rootView, id);
      if (priceMonthDescText == null) {
        break missingId;
      }

      id = R.id.priceMonthText;
      TextView priceMonthText = ViewBindings.findChildViewById(rootView, id);
      if (priceMonthText == null) {
        break missingId;
      }

      id = R.id.priceYearDescText;
      TextView priceYearDescText = ViewBindings.findChildViewById(rootView, id);
      if (priceYearDescText == null) {
        break missingId;
      }

      id = R.id.priceYearText;
      TextView priceYearText = ViewBindings.findChildViewById(rootView, id);
      if (priceYearText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, otherwise ClassCastException.
      return new ActivityPaywallBinding((LinearLayout) rootView, priceMonthDescText,
          priceMonthText, priceYearDescText, priceYearText);
    }
    // The message carries the full package:type/entry name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
