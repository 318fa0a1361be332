/*
 * Binds item_playlist_select, a playlist row with a name text and a count text under a
 * LinearLayout root. inflate inflates the layout without attaching, optionally adds it to the
 * parent, and then calls bind. bind checks both children and stores them in final fields.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

/**
 * Riga per la selezione di una playlist (nome, conteggio).
 * Binding di {@code layout/item_playlist_select.xml}.
 */
public final class ItemPlaylistSelectBinding implements ViewBinding {

    /**
     * Returned by getRoot. The cast in bind requires the layout root to be a LinearLayout.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final TextView tvPlaylistCount;
    @NonNull public final TextView tvPlaylistName;

    private ItemPlaylistSelectBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView tvPlaylistCount,
            @NonNull TextView tvPlaylistName) {
        this.rootView = rootView;
        this.tvPlaylistCount = tvPlaylistCount;
        this.tvPlaylistName = tvPlaylistName;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemPlaylistSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is only consulted for layout parameters during inflation. With attachToParent true,
     * addView is called on it, so it must not be null.
     */
    @NonNull public static ItemPlaylistSelectBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_playlist_select, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ItemPlaylistSelectBinding bind(@NonNull View rootView) {
        // The count view is checked before the name view, so if both are missing the exception
        // names tvPlaylistCount.
        int id;
        id = R.id.tvPlaylistCount;
        TextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
        if (tvPlaylistCount == null) break_for_missing(rootView, id);
        id = R.id.tvPlaylistName;
        TextView tvPlaylistName = ViewBindings.findChildViewById(rootView, id);
        if (tvPlaylistName == null) break_for_missing(rootView, id);

        // This is reached only after both lookups succeeded, since each failed check throws first.
        return new ItemPlaylistSelectBinding(
                (LinearLayout) rootView,
                tvPlaylistCount, tvPlaylistName);
    }

    /**
     * Always throws. The message appends the missing view's full resource name, which makes an id
     * mismatch between this class and item_playlist_select visible by name.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
