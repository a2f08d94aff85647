/*
 * Binds the views of the assist layout. inflate turns the layout resource into a view tree and
 * hands it to bind, which looks up five required children by id and keeps them, with the
 * ConstraintLayout root, in final fields. Callers reach the number text, the speaker button and
 * the call, SMS and WhatsApp images through those fields, and use getRoot as the view to display.
 * If any child is absent, bind throws rather than returning a partly filled binding.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrador.ralrador.R;

/**
 * Holds the views of the activity_assist layout; every field is non-null once built.
 */
public final class ActivityAssistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView assistNumber;

  @NonNull
  public final ImageButton imageButtonSpeaker;

  @NonNull
  public final ImageView imgAssistCall;

  @NonNull
  public final ImageView imgAssistSms;

  @NonNull
  public final ImageView imgAssistWhatsApp;

  private ActivityAssistBinding(@NonNull ConstraintLayout rootView, @NonNull TextView assistNumber,
      @NonNull ImageButton imageButtonSpeaker, @NonNull ImageView imgAssistCall,
      @NonNull ImageView imgAssistSms, @NonNull ImageView imgAssistWhatsApp) {
    this.rootView = rootView;
    this.assistNumber = assistNumber;
    this.imageButtonSpeaker = imageButtonSpeaker;
    this.imgAssistCall = imgAssistCall;
    this.imgAssistSms = imgAssistSms;
    this.imgAssistWhatsApp = imgAssistWhatsApp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssistBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tree with no parent, so the caller must attach getRoot itself, for example with
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so a given parent only supplies layout params and the
    // add below happens only on request; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_assist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssistBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a view is missing the break leaves exactly that id for
    // the message below; checks stop at the first missing view in this fixed order.
    missingId: {
      id = R.id.assistNumber;
      TextView assistNumber = ViewBindings.findChildViewById(rootView, id);
      if (assistNumber == null) {
        break missingId;
      }

      id = R.id.imageButtonSpeaker;
      ImageButton imageButtonSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSpeaker == null) {
        break missingId;
      }

      id = R.id.imgAssistCall;
      ImageView imgAssistCall = ViewBindings.findChildViewById(rootView, id);
      if (imgAssistCall == null) {
        break missingId;
      }

      id = R.id.imgAssistSms;
      ImageView imgAssistSms = ViewBindings.findChildViewById(rootView, id);
      if (imgAssistSms == null) {
        break missingId;
      }

      id = R.id.imgAssistWhatsApp;
      ImageView imgAssistWhatsApp = ViewBindings.findChildViewById(rootView, id);
      if (imgAssistWhatsApp == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout; any other root type
      // fails here with ClassCastException.
      return new ActivityAssistBinding((ConstraintLayout) rootView, assistNumber,
          imageButtonSpeaker, imgAssistCall, imgAssistSms, imgAssistWhatsApp);
    }
    // getResourceName returns the full package:type/entry name, so a missing number view is
    // reported as the app package followed by id/assistNumber.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
