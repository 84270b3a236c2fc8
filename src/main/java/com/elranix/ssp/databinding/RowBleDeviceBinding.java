/*
 * Gives typed access to the row_ble_device layout, whose single TextView is also its root, so the
 * binding's root and its textView field are the same view; inflate() inflates the layout and
 * passes that root to bind().
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elranix.ssp.R;

/**
 * Typed handles for the row_ble_device layout, whose root is the textView itself.
 */
public final class RowBleDeviceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textView;

  private RowBleDeviceBinding(@NonNull TextView rootView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowBleDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_ble_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowBleDeviceBinding bind(@NonNull View rootView) {
    // No id lookup is done here: the root itself is the text view, and a root of any other view
    // type fails this cast with ClassCastException.
    TextView textView = (TextView) rootView;

    return new RowBleDeviceBinding((TextView) rootView, textView);
  }
}
