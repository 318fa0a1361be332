/*
 * Holds typed references to the playlist picker's views, taken from the dialog_playlists layout,
 * whose root is a LinearLayout. The inflate overloads end in bind, which requires both views and
 * throws otherwise.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class DialogPlaylistsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCreatePlaylist;

  /**
   * The binding sets neither adapter nor layout manager; a RecyclerView shows no items until both
   * are given.
   */
  @NonNull
  public final RecyclerView rvPlaylists;

  /**
   * Reached only after both lookups in bind succeed.
   */
  private DialogPlaylistsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnCreatePlaylist, @NonNull RecyclerView rvPlaylists) {
    this.rootView = rootView;
    this.btnCreatePlaylist = btnCreatePlaylist;
    this.rvPlaylists = rvPlaylists;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root itself is returned and passed to bind; attaching, when
    // asked, needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_playlists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlaylistsBinding bind(@NonNull View rootView) {
    int id;
    // btnCreatePlaylist is checked first, so if both views are missing the error names that id.
    missingId: {
      id = R.id.btnCreatePlaylist;
      LinearLayout btnCreatePlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnCreatePlaylist == null) {
        break missingId;
      }

      id = R.id.rvPlaylists;
      RecyclerView rvPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylists == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogPlaylistsBinding((LinearLayout) rootView, btnCreatePlaylist, rvPlaylists);
    }
    // Turns the missing id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
