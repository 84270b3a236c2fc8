/*
 * Gives typed access to the dialog_server_settings layout, whose root is a LinearLayout holding
 * address and port text fields, two input layouts and a dark-mode switch. bind looks up the five
 * required children by id and throws NullPointerException naming the first one missing. layout is
 * not looked up; it is the root itself, so getRoot() and layout return the same object. inflate
 * builds the tree and defers to bind.
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elranix.ssp.R;

/**
 * Built only through bind, so all six fields and the root are non-null.
 */
public final class DialogServerSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText address;

  /**
   * Same object as rootView, taken from the cast in bind rather than from a lookup.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextInputEditText port;

  @NonNull
  public final TextInputLayout portLayout;

  @NonNull
  public final TextInputLayout serverLayout;

  @NonNull
  public final SwitchMaterial switchDarkMode;

  private DialogServerSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText address, @NonNull LinearLayout layout,
      @NonNull TextInputEditText port, @NonNull TextInputLayout portLayout,
      @NonNull TextInputLayout serverLayout, @NonNull SwitchMaterial switchDarkMode) {
    this.rootView = rootView;
    this.address = address;
    this.layout = layout;
    this.port = port;
    this.portLayout = portLayout;
    this.serverLayout = serverLayout;
    this.switchDarkMode = switchDarkMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not resolved until it is
    // placed in a container.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because parent.addView is
   * then called.
   */
  @NonNull
  public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand below, so bind receives the layout's root rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_server_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.address;
      TextInputEditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      // This cast sits between lookups and cannot break out. If address is present but the root is
      // not a LinearLayout, ClassCastException is thrown here before port is checked.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.port;
      TextInputEditText port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.portLayout;
      TextInputLayout portLayout = ViewBindings.findChildViewById(rootView, id);
      if (portLayout == null) {
        break missingId;
      }

      id = R.id.serverLayout;
      TextInputLayout serverLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverLayout == null) {
        break missingId;
      }

      id = R.id.switch_dark_mode;
      SwitchMaterial switchDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDarkMode == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. rootView and layout are passed as the same
      // view.
      return new DialogServerSettingsBinding((LinearLayout) rootView, address, layout, port,
          portLayout, serverLayout, switchDarkMode);
    }
    // id still names the last lookup that ran, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
