/*
 * Provides typed access to the activity_scan layout's list view, progress bar, tooltip text and
 * top view. inflate creates the tree from that layout, and bind checks the four required children
 * by id. It then returns a binding, or throws a NullPointerException naming the first child it
 * could not find.
 */
package com.elranix.ssp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elranix.ssp.R;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView activityScanListview;

  @NonNull
  public final ProgressBar activityScanProgressBar;

  @NonNull
  public final TextView activityScanTooltip;

  /**
   * Typed as plain View, so a widget of any type with this id satisfies bind.
   */
  @NonNull
  public final View activityScanTopView;

  private ActivityScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView activityScanListview, @NonNull ProgressBar activityScanProgressBar,
      @NonNull TextView activityScanTooltip, @NonNull View activityScanTopView) {
    this.rootView = rootView;
    this.activityScanListview = activityScanListview;
    this.activityScanProgressBar = activityScanProgressBar;
    this.activityScanTooltip = activityScanTooltip;
    this.activityScanTopView = activityScanTopView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not applied yet.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, since addView is then
   * called on it.
   */
  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand, so bind receives the layout's own root instead of the
    // parent.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // For example, if only activity_scan_tooltip is absent, the list view and progress bar lookups
    // pass. id is then set to the tooltip's id, and the break carries that id to the error path
    // below.
    missingId: {
      id = R.id.activity_scan_listview;
      ListView activityScanListview = ViewBindings.findChildViewById(rootView, id);
      if (activityScanListview == null) {
        break missingId;
      }

      id = R.id.activity_scan_progressBar;
      ProgressBar activityScanProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (activityScanProgressBar == null) {
        break missingId;
      }

      id = R.id.activity_scan_tooltip;
      TextView activityScanTooltip = ViewBindings.findChildViewById(rootView, id);
      if (activityScanTooltip == null) {
        break missingId;
      }

      id = R.id.activity_scan_topView;
      View activityScanTopView = ViewBindings.findChildViewById(rootView, id);
      if (activityScanTopView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all four lookups succeed. A root of
      // another type fails with ClassCastException.
      return new ActivityScanBinding((ConstraintLayout) rootView, activityScanListview,
          activityScanProgressBar, activityScanTooltip, activityScanTopView);
    }
    // Converts the stored id into its resource name, so the exception message shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
