/*
 * Holds typed references to the downloads dialog's views, taken from the dialog_active_downloads
 * layout, whose root is a LinearLayout. Two LinearLayout containers, a ScrollView, a plain divider
 * View and three labels are found by id in bind. Both inflate overloads funnel into bind, which
 * throws on the first id it cannot find, so a returned binding has all seven fields set.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class DialogActiveDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any view type with this id satisfies the lookup.
   */
  @NonNull
  public final View dividerRecent;

  /**
   * A LinearLayout container that the binding leaves as inflated; any child rows are added
   * elsewhere.
   */
  @NonNull
  public final LinearLayout layoutDownloadItems;

  @NonNull
  public final LinearLayout layoutRecentDownloads;

  @NonNull
  public final ScrollView scrollRecentDownloads;

  @NonNull
  public final TextView tvActiveLabel;

  @NonNull
  public final TextView tvNoDownloads;

  @NonNull
  public final TextView tvRecentLabel;

  /**
   * Called only from bind, after every lookup has returned a view.
   */
  private DialogActiveDownloadsBinding(@NonNull LinearLayout rootView, @NonNull View dividerRecent,
      @NonNull LinearLayout layoutDownloadItems, @NonNull LinearLayout layoutRecentDownloads,
      @NonNull ScrollView scrollRecentDownloads, @NonNull TextView tvActiveLabel,
      @NonNull TextView tvNoDownloads, @NonNull TextView tvRecentLabel) {
    this.rootView = rootView;
    this.dividerRecent = dividerRecent;
    this.layoutDownloadItems = layoutDownloadItems;
    this.layoutRecentDownloads = layoutRecentDownloads;
    this.scrollRecentDownloads = scrollRecentDownloads;
    this.tvActiveLabel = tvActiveLabel;
    this.tvNoDownloads = tvNoDownloads;
    this.tvRecentLabel = tvRecentLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActiveDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes get no LayoutParams from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActiveDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the dialog's root, which bind needs, while a
    // non-null parent still provides LayoutParams.
    View root = inflater.inflate(R.layout.dialog_active_downloads, parent, false);
    // Attaching requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActiveDownloadsBinding bind(@NonNull View rootView) {
    // Always holds the id being looked up, so after a break it identifies the missing view.
    int id;
    missingId: {
      // Lookups run in this order and the first missing view ends the block; later views are not
      // checked.
      id = R.id.dividerRecent;
      View dividerRecent = ViewBindings.findChildViewById(rootView, id);
      if (dividerRecent == null) {
        break missingId;
      }

      id = R.id.layoutDownloadItems;
      LinearLayout layoutDownloadItems = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadItems == null) {
        break missingId;
      }

      id = R.id.layoutRecentDownloads;
      LinearLayout layoutRecentDownloads = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecentDownloads == null) {
        break missingId;
      }

      id = R.id.scrollRecentDownloads;
      ScrollView scrollRecentDownloads = ViewBindings.findChildViewById(rootView, id);
      if (scrollRecentDownloads == null) {
        break missingId;
      }

      id = R.id.tvActiveLabel;
      TextView tvActiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveLabel == null) {
        break missingId;
      }

      id = R.id.tvNoDownloads;
      TextView tvNoDownloads = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDownloads == null) {
        break missingId;
      }

      id = R.id.tvRecentLabel;
      TextView tvRecentLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogActiveDownloadsBinding((LinearLayout) rootView, dividerRecent,
          layoutDownloadItems, layoutRecentDownloads, scrollRecentDownloads, tvActiveLabel,
          tvNoDownloads, tvRecentLabel);
    }
    // Converts the failing id to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
