/*
 * Holds typed references to the download progress dialog's views, taken from the dialog_download
 * layout, whose root is a LinearLayout. It covers one MaterialButton, one ProgressBar and three
 * TextViews. The inflate overloads end in bind, which throws on the first missing id, so a
 * returned binding has all five fields set.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;
import com.google.android.material.button.MaterialButton;

public final class DialogDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A MaterialButton, so the layout must declare this id on that Material Components type.
   */
  @NonNull
  public final MaterialButton btnDownloadBackground;

  /**
   * Stored as found; no range, progress or indeterminate mode is set here.
   */
  @NonNull
  public final ProgressBar progressBarDialog;

  @NonNull
  public final TextView tvDialogPercent;

  @NonNull
  public final TextView tvDialogSongName;

  @NonNull
  public final TextView tvDialogTitle;

  /**
   * Only bind calls this, after all five lookups have succeeded.
   */
  private DialogDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDownloadBackground, @NonNull ProgressBar progressBarDialog,
      @NonNull TextView tvDialogPercent, @NonNull TextView tvDialogSongName,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnDownloadBackground = btnDownloadBackground;
    this.progressBarDialog = progressBarDialog;
    this.tvDialogPercent = tvDialogPercent;
    this.tvDialogSongName = tvDialogSongName;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the dialog's own root; a non-null parent still
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_download, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadBinding bind(@NonNull View rootView) {
    // Set before each lookup so it names the missing view after a break.
    int id;
    // The first failed lookup leaves the block and skips the rest, so only one missing id is ever
    // reported.
    missingId: {
      id = R.id.btnDownloadBackground;
      MaterialButton btnDownloadBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadBackground == null) {
        break missingId;
      }

      id = R.id.progressBarDialog;
      ProgressBar progressBarDialog = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDialog == null) {
        break missingId;
      }

      id = R.id.tvDialogPercent;
      TextView tvDialogPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogPercent == null) {
        break missingId;
      }

      id = R.id.tvDialogSongName;
      TextView tvDialogSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogSongName == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // ClassCastException results if the root is not a LinearLayout.
      return new DialogDownloadBinding((LinearLayout) rootView, btnDownloadBackground,
          progressBarDialog, tvDialogPercent, tvDialogSongName, tvDialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
