/*
 * Gives typed access to the item_search_suggestion layout, which has a LinearLayout root holding
 * two ImageViews and a TextView. inflate creates the view and hands its root to bind. bind finds
 * the three children and builds an instance only when all of them exist, so the fields can be used
 * without null checks.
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

public final class ItemSearchSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivSuggestionArrow;

  @NonNull
  public final ImageView ivSuggestionIcon;

  @NonNull
  public final TextView tvSuggestion;

  private ItemSearchSuggestionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivSuggestionArrow, @NonNull ImageView ivSuggestionIcon,
      @NonNull TextView tvSuggestion) {
    this.rootView = rootView;
    this.ivSuggestionArrow = ivSuggestionArrow;
    this.ivSuggestionIcon = ivSuggestionIcon;
    this.tvSuggestion = tvSuggestion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so bind always gets the inflated root and never the
    // parent.
    View root = inflater.inflate(R.layout.item_search_suggestion, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchSuggestionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.ivSuggestionArrow;
      ImageView ivSuggestionArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivSuggestionArrow == null) {
        break missingId;
      }

      id = R.id.ivSuggestionIcon;
      ImageView ivSuggestionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSuggestionIcon == null) {
        break missingId;
      }

      id = R.id.tvSuggestion;
      TextView tvSuggestion = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggestion == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemSearchSuggestionBinding((LinearLayout) rootView, ivSuggestionArrow,
          ivSuggestionIcon, tvSuggestion);
    }
    // Only a break lands here, so id is the missing view's id; when ivSuggestionArrow is absent,
    // the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
