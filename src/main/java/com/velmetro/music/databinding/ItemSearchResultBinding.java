/*
 * Gives typed access to the item_search_result layout, which has a LinearLayout root with an
 * ImageButton, an ImageView and three TextViews. Callers either inflate the layout or pass an
 * existing root to bind, and inflate always goes through bind. bind checks the five children in a
 * fixed order and builds the binding only when none is missing; otherwise it throws.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final TextView tvResultArtist;

  @NonNull
  public final TextView tvResultDuration;

  @NonNull
  public final TextView tvResultTitle;

  private ItemSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDownload, @NonNull ImageView ivThumbnail,
      @NonNull TextView tvResultArtist, @NonNull TextView tvResultDuration,
      @NonNull TextView tvResultTitle) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.ivThumbnail = ivThumbnail;
    this.tvResultArtist = tvResultArtist;
    this.tvResultDuration = tvResultDuration;
    this.tvResultTitle = tvResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    // This form uses no parent and does not attach, so the caller must add the root to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the item root itself, while a non-null
    // parent still supplies matching layout params.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btnDownload;
      // The found view must really be an ImageButton; a plain ImageView under this id would throw
      // ClassCastException at this assignment.
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.tvResultArtist;
      TextView tvResultArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvResultArtist == null) {
        break missingId;
      }

      id = R.id.tvResultDuration;
      TextView tvResultDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvResultDuration == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new ItemSearchResultBinding((LinearLayout) rootView, btnDownload, ivThumbnail,
          tvResultArtist, tvResultDuration, tvResultTitle);
    }
    // id is the last one tried, which is the first one not found; if tvResultDuration is missing,
    // the message names it even when tvResultTitle is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
