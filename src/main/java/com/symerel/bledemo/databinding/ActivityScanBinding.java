/*
 * Looks up the three views of activity_scan under a LinearLayout root and keeps them as fields, so
 * ScanActivity reads them without repeated lookups. Both inflate methods lead to bind. bind
 * searches for each view by id in turn and either returns the binding or throws with the first id
 * it could not find.
 */
package com.symerel.bledemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.symerel.bledemo.R;

/**
 * Holds the views of activity_scan that ScanActivity reads through its binding.
 */
public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView layoutEmpty;

  @NonNull
  public final RadioButton rbClassic;

  @NonNull
  public final RadioButton rbLe;

  private ActivityScanBinding(@NonNull LinearLayout rootView, @NonNull TextView layoutEmpty,
      @NonNull RadioButton rbClassic, @NonNull RadioButton rbLe) {
    this.rootView = rootView;
    this.layoutEmpty = layoutEmpty;
    this.rbClassic = rbClassic;
    this.rbLe = rbLe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added by hand, so the returned root is the
    // layout's own root. When attachToParent is true, parent must not be null, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of the block while id still holds that view's id, so the
    // exception below names the first missing view. For example, a root with layoutEmpty but no
    // rbClassic gives the resource name of rbClassic.
    missingId: {
      id = R.id.layoutEmpty;
      TextView layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rbClassic;
      RadioButton rbClassic = ViewBindings.findChildViewById(rootView, id);
      if (rbClassic == null) {
        break missingId;
      }

      id = R.id.rbLe;
      RadioButton rbLe = ViewBindings.findChildViewById(rootView, id);
      if (rbLe == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Any other root fails here with
      // ClassCastException instead of the missing-view message.
      return new ActivityScanBinding((LinearLayout) rootView, layoutEmpty, rbClassic, rbLe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
