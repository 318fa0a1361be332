/*
 * Gives typed access to the item_recent_download layout, which has a LinearLayout root with two
 * ImageViews and two TextViews. inflate builds the view tree and passes its root to bind. bind can
 * also be called on a view that already exists. bind returns an instance only after it finds all
 * four children, so every public field is non-null.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class ItemRecentDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDeleteRecent;

  @NonNull
  public final ImageView ivRecentThumb;

  @NonNull
  public final TextView tvRecentDownloadArtist;

  @NonNull
  public final TextView tvRecentDownloadTitle;

  private ItemRecentDownloadBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDeleteRecent,
      @NonNull ImageView ivRecentThumb, @NonNull TextView tvRecentDownloadArtist,
      @NonNull TextView tvRecentDownloadTitle) {
    this.rootView = rootView;
    this.btnDeleteRecent = btnDeleteRecent;
    this.ivRecentThumb = ivRecentThumb;
    this.tvRecentDownloadArtist = tvRecentDownloadArtist;
    this.tvRecentDownloadTitle = tvRecentDownloadTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the method attach the root itself below and still hand bind the
    // inflated root rather than the parent; parent only supplies layout params.
    View root = inflater.inflate(R.layout.item_recent_download, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentDownloadBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btnDeleteRecent;
      ImageView btnDeleteRecent = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteRecent == null) {
        break missingId;
      }

      id = R.id.ivRecentThumb;
      ImageView ivRecentThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivRecentThumb == null) {
        break missingId;
      }

      id = R.id.tvRecentDownloadArtist;
      TextView tvRecentDownloadArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentDownloadArtist == null) {
        break missingId;
      }

      id = R.id.tvRecentDownloadTitle;
      TextView tvRecentDownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentDownloadTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemRecentDownloadBinding((LinearLayout) rootView, btnDeleteRecent, ivRecentThumb,
          tvRecentDownloadArtist, tvRecentDownloadTitle);
    }
    // Only a break reaches this line, and id then holds the first missing id in lookup order; if
    // ivRecentThumb and tvRecentDownloadTitle are both absent, only ivRecentThumb is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
