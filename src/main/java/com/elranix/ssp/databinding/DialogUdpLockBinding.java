/*
 * Gives typed access to the host and port fields of the dialog_udp_lock layout. Both inflate
 * overloads inflate the layout and hand its root to bind(), which finds each required child by id
 * and builds the binding, or throws naming the first id it could not find.
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elranix.ssp.R;

/**
 * Typed handles for the dialog_udp_lock layout, rooted at a LinearLayout.
 */
public final class DialogUdpLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText edittextHost;

  @NonNull
  public final EditText edittextPort;

  private DialogUdpLockBinding(@NonNull LinearLayout rootView, @NonNull EditText edittextHost,
      @NonNull EditText edittextPort) {
    this.rootView = rootView;
    this.edittextHost = edittextHost;
    this.edittextPort = edittextPort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUdpLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUdpLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the layout's XML params can be resolved; attaching is done by
    // hand just below, so the view is added at most once.
    View root = inflater.inflate(R.layout.dialog_udp_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUdpLockBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so after a break it names the missing view: if
    // edittextHost is found but edittextPort is not, the message carries the resource name of
    // edittextPort.
    missingId: {
      id = R.id.edittextHost;
      EditText edittextHost = ViewBindings.findChildViewById(rootView, id);
      if (edittextHost == null) {
        break missingId;
      }

      id = R.id.edittextPort;
      EditText edittextPort = ViewBindings.findChildViewById(rootView, id);
      if (edittextPort == null) {
        break missingId;
      }

      return new DialogUdpLockBinding((LinearLayout) rootView, edittextHost, edittextPort);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
