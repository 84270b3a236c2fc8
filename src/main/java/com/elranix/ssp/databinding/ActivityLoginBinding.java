/*
 * Binds the activity_login layout to typed fields. inflate builds the tree and passes it to bind,
 * which checks each required child by id and either returns a binding or throws, naming the first
 * missing one. Unlike the other fields, container is not looked up: it is the root view itself, so
 * container and getRoot() are the same ConstraintLayout. The text fields, switches, progress bar
 * and button are public final fields for the activity to read and wire up.
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elranix.ssp.R;

/**
 * Instances exist only through bind, so every field is non-null once the binding is constructed.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; see how bind fills it.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Button login;

  @NonNull
  public final LinearLayout loginLinearLayoutLogo;

  /**
   * The editable text field. passwordLayout is bound as its own required field, and bind fails if
   * either is absent.
   */
  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final SwitchMaterial switchAutoLogin;

  @NonNull
  public final SwitchMaterial switchRememberMe;

  @NonNull
  public final LinearLayout userLayout;

  @NonNull
  public final TextInputEditText username;

  @NonNull
  public final TextInputLayout usernameLayout;

  @NonNull
  public final TextView versionTextView;

  /**
   * Takes rootView and container as separate parameters, although bind passes the same view for
   * both.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView imageView,
      @NonNull ProgressBar loading, @NonNull Button login,
      @NonNull LinearLayout loginLinearLayoutLogo, @NonNull TextInputEditText password,
      @NonNull TextInputLayout passwordLayout, @NonNull SwitchMaterial switchAutoLogin,
      @NonNull SwitchMaterial switchRememberMe, @NonNull LinearLayout userLayout,
      @NonNull TextInputEditText username, @NonNull TextInputLayout usernameLayout,
      @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.container = container;
    this.imageView = imageView;
    this.loading = loading;
    this.login = login;
    this.loginLinearLayoutLogo = loginLinearLayoutLogo;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.switchAutoLogin = switchAutoLogin;
    this.switchRememberMe = switchRememberMe;
    this.userLayout = userLayout;
    this.username = username;
    this.usernameLayout = usernameLayout;
    this.versionTextView = versionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes wait until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, since addView is called on
   * it.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches manually below, so bind always gets the layout's root rather than
    // the parent that LayoutInflater would return when attaching.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is used as container directly, so this step cannot break out and never sets id.
      // The first id that can be reported is imageView's. A root that is not a ConstraintLayout
      // fails here with ClassCastException, before any lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // From here on, each step sets id before its lookup, so a break leaves id naming the view
      // that was not found.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.login;
      Button login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_linearLayout_logo;
      LinearLayout loginLinearLayoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLinearLayoutLogo == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.switch_auto_login;
      SwitchMaterial switchAutoLogin = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoLogin == null) {
        break missingId;
      }

      id = R.id.switch_remember_me;
      SwitchMaterial switchRememberMe = ViewBindings.findChildViewById(rootView, id);
      if (switchRememberMe == null) {
        break missingId;
      }

      id = R.id.userLayout;
      LinearLayout userLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLayout == null) {
        break missingId;
      }

      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      id = R.id.version_textView;
      TextView versionTextView = ViewBindings.findChildViewById(rootView, id);
      if (versionTextView == null) {
        break missingId;
      }

      // Reached only after all twelve lookups return non-null.
      return new ActivityLoginBinding((ConstraintLayout) rootView, container, imageView, loading,
          login, loginLinearLayoutLogo, password, passwordLayout, switchAutoLogin, switchRememberMe,
          userLayout, username, usernameLayout, versionTextView);
    }
    // id always holds a lookup's id here, because only the steps that set id can break out of the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
