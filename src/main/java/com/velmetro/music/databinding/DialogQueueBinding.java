/*
 * Holds typed references to the queue dialog's views, taken from the dialog_queue layout, whose
 * root is a LinearLayout. The inflate overloads end in bind, which requires both views and throws
 * otherwise.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class DialogQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Left without an adapter or layout manager here; items appear only once the caller supplies
   * both.
   */
  @NonNull
  public final RecyclerView rvQueue;

  @NonNull
  public final TextView tvQueueCount;

  /**
   * Reached only after both lookups in bind succeed.
   */
  private DialogQueueBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvQueue,
      @NonNull TextView tvQueueCount) {
    this.rootView = rootView;
    this.rvQueue = rvQueue;
    this.tvQueueCount = tvQueueCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root itself is returned and bound; attaching, when asked, needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.dialog_queue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQueueBinding bind(@NonNull View rootView) {
    int id;
    // rvQueue is checked first, so if both views are missing the error names that id.
    missingId: {
      id = R.id.rvQueue;
      RecyclerView rvQueue = ViewBindings.findChildViewById(rootView, id);
      if (rvQueue == null) {
        break missingId;
      }

      id = R.id.tvQueueCount;
      TextView tvQueueCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueCount == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogQueueBinding((LinearLayout) rootView, rvQueue, tvQueueCount);
    }
    // Turns the missing id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
