/*
 * Wraps the send_file_activity layout, giving typed access to its root LinearLayout, two buttons,
 * a progress bar and four text views. Callers get an instance either through an inflate overload,
 * which always ends in bind, or by calling bind on a view that is already inflated. bind looks up
 * each child by id in a fixed order and throws a NullPointerException naming the first id it
 * cannot find, so a returned binding never holds a null view.
 */
package com.symerel.bledemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.symerel.bledemo.R;

public final class SendFileActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnSelectFile;

  @NonNull
  public final AppCompatButton btnSend;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvPercent;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvState;

  /**
   * Private, so the only way in is through bind, and that runs only after every view has been
   * found.
   */
  private SendFileActivityBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnSelectFile, @NonNull AppCompatButton btnSend,
      @NonNull ProgressBar progressBar, @NonNull TextView tvPath, @NonNull TextView tvPercent,
      @NonNull TextView tvProgress, @NonNull TextView tvState) {
    this.rootView = rootView;
    this.btnSelectFile = btnSelectFile;
    this.btnSend = btnSend;
    this.progressBar = progressBar;
    this.tvPath = tvPath;
    this.tvPercent = tvPercent;
    this.tvProgress = tvProgress;
    this.tvState = tvState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendFileActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view detached, so the root's layout params are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendFileActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply layout params without attaching; attaching is
    // done below only when asked. attachToParent set to true needs a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.send_file_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendFileActivityBinding bind(@NonNull View rootView) {
    // Leaving the labeled block means the view with the current id was not found.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed, which is
      // the one the error message reports.
      id = R.id.btnSelectFile;
      AppCompatButton btnSelectFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectFile == null) {
        break missingId;
      }

      id = R.id.btnSend;
      AppCompatButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvPath;
      TextView tvPath = ViewBindings.findChildViewById(rootView, id);
      if (tvPath == null) {
        break missingId;
      }

      id = R.id.tvPercent;
      TextView tvPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvState;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws a ClassCastException.
      return new SendFileActivityBinding((LinearLayout) rootView, btnSelectFile, btnSend,
          progressBar, tvPath, tvPercent, tvProgress, tvState);
    }
    // getResourceName turns the numeric id into its resource name, such as package:id/tvState, for
    // a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
