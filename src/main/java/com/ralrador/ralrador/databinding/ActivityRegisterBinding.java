/*
 * Gives typed access to the views of the activity_register layout. The inflate overloads inflate
 * the layout and delegate to bind, and bind can be called directly on an existing root. bind looks
 * up each child by ID in a fixed order, stopping at the first one it cannot find, and wraps the
 * register progress overlay in its own binding before building the object. A successful bind
 * yields an instance whose final fields are all non-null. A failed bind throws, naming the missing
 * ID.
 */
package com.ralrador.ralrador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.ralrador.ralrador.R;

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * The layout root as passed to bind and cast to ConstraintLayout. getRoot returns this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonLogIn;

  @NonNull
  public final Button buttonTerms;

  @NonNull
  public final EditText editTextEmail;

  @NonNull
  public final EditText editTextFirstName;

  @NonNull
  public final EditText editTextLastName;

  @NonNull
  public final EditText editTextPassword;

  @NonNull
  public final EditText editTextPassword2;

  @NonNull
  public final ImageButton imageButtonFacebook;

  @NonNull
  public final Button imageButtonRegister;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final KenBurnsView imageViewBackground;

  /**
   * Nested binding for the included progress overlay, built from the view bind finds under
   * register_progress_overlay.
   */
  @NonNull
  public final IncludeProgressOverlayBinding registerProgressOverlay;

  @NonNull
  public final TextView textSignUp;

  @NonNull
  public final TextView unsplashText;

  /**
   * Only bind calls this, and only once every argument has been found, so no field is ever null.
   */
  private ActivityRegisterBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonLogIn,
      @NonNull Button buttonTerms, @NonNull EditText editTextEmail,
      @NonNull EditText editTextFirstName, @NonNull EditText editTextLastName,
      @NonNull EditText editTextPassword, @NonNull EditText editTextPassword2,
      @NonNull ImageButton imageButtonFacebook, @NonNull Button imageButtonRegister,
      @NonNull ImageView imageLogo, @NonNull KenBurnsView imageViewBackground,
      @NonNull IncludeProgressOverlayBinding registerProgressOverlay, @NonNull TextView textSignUp,
      @NonNull TextView unsplashText) {
    this.rootView = rootView;
    this.buttonLogIn = buttonLogIn;
    this.buttonTerms = buttonTerms;
    this.editTextEmail = editTextEmail;
    this.editTextFirstName = editTextFirstName;
    this.editTextLastName = editTextLastName;
    this.editTextPassword = editTextPassword;
    this.editTextPassword2 = editTextPassword2;
    this.imageButtonFacebook = imageButtonFacebook;
    this.imageButtonRegister = imageButtonRegister;
    this.imageLogo = imageLogo;
    this.imageViewBackground = imageViewBackground;
    this.registerProgressOverlay = registerProgressOverlay;
    this.textSignUp = textSignUp;
    this.unsplashText = unsplashText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // ConstraintLayout is a narrower return type than the View that ViewBinding declares.
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root is neither attached nor given layout params by a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root, which bind needs. With true,
    // the parent would be returned instead.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its resource name can be reported.
    int id;
    // id is updated before each lookup, so when a null result breaks out of the block, id
    // identifies exactly the view that was missing. Only the first missing view in this order is
    // ever reported.
    missingId: {
      id = R.id.buttonLogIn;
      Button buttonLogIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogIn == null) {
        break missingId;
      }

      id = R.id.buttonTerms;
      Button buttonTerms = ViewBindings.findChildViewById(rootView, id);
      if (buttonTerms == null) {
        break missingId;
      }

      id = R.id.editTextEmail;
      EditText editTextEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmail == null) {
        break missingId;
      }

      id = R.id.editTextFirstName;
      EditText editTextFirstName = ViewBindings.findChildViewById(rootView, id);
      if (editTextFirstName == null) {
        break missingId;
      }

      id = R.id.editTextLastName;
      EditText editTextLastName = ViewBindings.findChildViewById(rootView, id);
      if (editTextLastName == null) {
        break missingId;
      }

      id = R.id.editTextPassword;
      EditText editTextPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextPassword == null) {
        break missingId;
      }

      id = R.id.editTextPassword2;
      EditText editTextPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (editTextPassword2 == null) {
        break missingId;
      }

      id = R.id.imageButtonFacebook;
      ImageButton imageButtonFacebook = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonFacebook == null) {
        break missingId;
      }

      id = R.id.imageButtonRegister;
      Button imageButtonRegister = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonRegister == null) {
        break missingId;
      }

      id = R.id.imageLogo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.imageViewBackground;
      KenBurnsView imageViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageViewBackground == null) {
        break missingId;
      }

      id = R.id.register_progress_overlay;
      // The included layout's root is located like any other child, so a missing include fails
      // with this layout's ID.
      View registerProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (registerProgressOverlay == null) {
        break missingId;
      }
      // Builds the overlay's own binding from the found root. Only this wrapper is kept.
      IncludeProgressOverlayBinding binding__registerProgressOverlay = IncludeProgressOverlayBinding.bind(registerProgressOverlay);

      id = R.id.textSignUp;
      TextView textSignUp = ViewBindings.findChildViewById(rootView, id);
      if (textSignUp == null) {
        break missingId;
      }

      id = R.id.unsplashText;
      TextView unsplashText = ViewBindings.findChildViewById(rootView, id);
      if (unsplashText == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only here, after all fifteen lookups have passed.
      return new ActivityRegisterBinding((ConstraintLayout) rootView, buttonLogIn, buttonTerms,
          editTextEmail, editTextFirstName, editTextLastName, editTextPassword, editTextPassword2,
          imageButtonFacebook, imageButtonRegister, imageLogo, imageViewBackground,
          binding__registerProgressOverlay, textSignUp, unsplashText);
    }
    // getResourceName maps the stored int ID back to its package:type/entry name. For example, a
    // missing editTextPassword2 yields a name ending in id/editTextPassword2.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no caller can get a binding with an unset view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
