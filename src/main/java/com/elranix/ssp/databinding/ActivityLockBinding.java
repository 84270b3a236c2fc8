/*
 * Gives typed, non-null access to the views of the activity_lock layout. inflate builds the view
 * tree from that layout and hands its root to bind, which finds each required child by id and
 * either builds the binding or throws if one is absent. bind can also be called directly on a tree
 * inflated elsewhere, as long as it carries the same ids. Callers show getRoot() as their content
 * and then read the public fields, which cannot be reassigned because every one is final.
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elranix.ssp.R;

/**
 * Holds one reference per required view plus the root. Instances come only from bind, so a
 * constructed binding never has a null field.
 */
public final class ActivityLockBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it as a ConstraintLayout rather than a
   * plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout keyActivityButtonActivate;

  @NonNull
  public final LinearLayout keyActivityButtonLayout;

  @NonNull
  public final ImageView keyActivityImageViewLock;

  /**
   * Typed as RelativeLayout. The type a lookup expects must match the element in the layout, or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RelativeLayout keyActivityLinearLayoutLock;

  @NonNull
  public final ProgressBar keyActivityProgressBar;

  @NonNull
  public final TextView keyActivityTextViewBanner;

  @NonNull
  public final TextView keyActivityTextViewProgressName;

  @NonNull
  public final TextView keyActivityTextViewStatus;

  @NonNull
  public final Button lockActivityButtonActivate;

  @NonNull
  public final Button lockActivityButtonDeactivate;

  /**
   * Unlike the other lockActivity buttons, this one is an ImageButton, so Button-only calls are
   * not available on it.
   */
  @NonNull
  public final ImageButton lockActivityButtonDuress;

  @NonNull
  public final Button lockActivityButtonLock;

  @NonNull
  public final Button lockActivityButtonUnlock;

  /**
   * Private, so field values can only come from bind, after every lookup has returned non-null.
   */
  private ActivityLockBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout keyActivityButtonActivate,
      @NonNull LinearLayout keyActivityButtonLayout, @NonNull ImageView keyActivityImageViewLock,
      @NonNull RelativeLayout keyActivityLinearLayoutLock,
      @NonNull ProgressBar keyActivityProgressBar, @NonNull TextView keyActivityTextViewBanner,
      @NonNull TextView keyActivityTextViewProgressName,
      @NonNull TextView keyActivityTextViewStatus,
      @NonNull Button lockActivityButtonActivate, @NonNull Button lockActivityButtonDeactivate,
      @NonNull ImageButton lockActivityButtonDuress, @NonNull Button lockActivityButtonLock,
      @NonNull Button lockActivityButtonUnlock) {
    this.rootView = rootView;
    this.keyActivityButtonActivate = keyActivityButtonActivate;
    this.keyActivityButtonLayout = keyActivityButtonLayout;
    this.keyActivityImageViewLock = keyActivityImageViewLock;
    this.keyActivityLinearLayoutLock = keyActivityLinearLayoutLock;
    this.keyActivityProgressBar = keyActivityProgressBar;
    this.keyActivityTextViewBanner = keyActivityTextViewBanner;
    this.keyActivityTextViewProgressName = keyActivityTextViewProgressName;
    this.keyActivityTextViewStatus = keyActivityTextViewStatus;
    this.lockActivityButtonActivate = lockActivityButtonActivate;
    this.lockActivityButtonDeactivate = lockActivityButtonDeactivate;
    this.lockActivityButtonDuress = lockActivityButtonDuress;
    this.lockActivityButtonLock = lockActivityButtonLock;
    this.lockActivityButtonUnlock = lockActivityButtonUnlock;
  }

  /**
   * Returns the same view that was passed to bind, narrowed to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout_ attributes on the root are not resolved until the view is
   * added somewhere.
   */
  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because parent.addView is
   * then called on it.
   */
  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when the caller asked to attach, so parent only supplies layout params.
    // Attaching by hand below lets bind receive the layout's own root; with true, LayoutInflater
    // would return parent instead.
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required view, in lookup order, that the tree
   * lacks. Throws ClassCastException if rootView is not a ConstraintLayout or a found view has
   * another type.
   */
  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup, so breaking out leaves id set to the missing
    // view. For example, if only lockActivity_buttonDuress is absent, the ten lookups before it
    // pass, and id holds that button's id when control reaches the error path.
    missingId: {
      id = R.id.keyActivity_buttonActivate;
      LinearLayout keyActivityButtonActivate = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityButtonActivate == null) {
        break missingId;
      }

      id = R.id.keyActivity_buttonLayout;
      LinearLayout keyActivityButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityButtonLayout == null) {
        break missingId;
      }

      id = R.id.keyActivity_imageViewLock;
      ImageView keyActivityImageViewLock = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityImageViewLock == null) {
        break missingId;
      }

      id = R.id.keyActivity_linearLayoutLock;
      RelativeLayout keyActivityLinearLayoutLock = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityLinearLayoutLock == null) {
        break missingId;
      }

      id = R.id.keyActivity_progressBar;
      ProgressBar keyActivityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityProgressBar == null) {
        break missingId;
      }

      id = R.id.keyActivity_textViewBanner;
      TextView keyActivityTextViewBanner = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityTextViewBanner == null) {
        break missingId;
      }

      id = R.id.keyActivity_textViewProgressName;
      TextView keyActivityTextViewProgressName = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityTextViewProgressName == null) {
        break missingId;
      }

      id = R.id.keyActivity_textViewStatus;
      TextView keyActivityTextViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (keyActivityTextViewStatus == null) {
        break missingId;
      }

      id = R.id.lockActivity_buttonActivate;
      Button lockActivityButtonActivate = ViewBindings.findChildViewById(rootView, id);
      if (lockActivityButtonActivate == null) {
        break missingId;
      }

      id = R.id.lockActivity_buttonDeactivate;
      Button lockActivityButtonDeactivate = ViewBindings.findChildViewById(rootView, id);
      if (lockActivityButtonDeactivate == null) {
        break missingId;
      }

      id = R.id.lockActivity_buttonDuress;
      ImageButton lockActivityButtonDuress = ViewBindings.findChildViewById(rootView, id);
      if (lockActivityButtonDuress == null) {
        break missingId;
      }

      id = R.id.lockActivity_buttonLock;
      Button lockActivityButtonLock = ViewBindings.findChildViewById(rootView, id);
      if (lockActivityButtonLock == null) {
        break missingId;
      }

      id = R.id.lockActivity_buttonUnlock;
      Button lockActivityButtonUnlock = ViewBindings.findChildViewById(rootView, id);
      if (lockActivityButtonUnlock == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed. The root's cast happens here, after them.
      return new ActivityLockBinding((ConstraintLayout) rootView, keyActivityButtonActivate,
          keyActivityButtonLayout, keyActivityImageViewLock, keyActivityLinearLayoutLock,
          keyActivityProgressBar, keyActivityTextViewBanner, keyActivityTextViewProgressName,
          keyActivityTextViewStatus, lockActivityButtonActivate, lockActivityButtonDeactivate,
          lockActivityButtonDuress, lockActivityButtonLock, lockActivityButtonUnlock);
    }
    // Turns the numeric id into its resource name in package:type/entry form, so the message shows
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
