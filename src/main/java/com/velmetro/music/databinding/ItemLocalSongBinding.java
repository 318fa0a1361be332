/*
 * Binds item_local_song, a library song row with an icon, title, artist and duration texts, and a
 * more-actions image button, all under a LinearLayout root. Inflating always goes through bind,
 * which finds the five children once and throws on the first one that is missing. Text, images and
 * click listeners can then be set directly on the public fields.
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

/**
 * Riga brano in libreria locale.
 * Binding di {@code layout/item_local_song.xml}.
 */
public final class ItemLocalSongBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the passed view to LinearLayout, so a change of the layout's
     * root type would fail there with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageButton btnSongMore;
    @NonNull public final ImageView ivSongIcon;
    @NonNull public final TextView tvSongArtist;
    @NonNull public final TextView tvSongDuration;
    @NonNull public final TextView tvSongTitle;

    private ItemLocalSongBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnSongMore,
            @NonNull ImageView ivSongIcon,
            @NonNull TextView tvSongArtist,
            @NonNull TextView tvSongDuration,
            @NonNull TextView tvSongTitle) {
        this.rootView = rootView;
        this.btnSongMore = btnSongMore;
        this.ivSongIcon = ivSongIcon;
        this.tvSongArtist = tvSongArtist;
        this.tvSongDuration = tvSongDuration;
        this.tvSongTitle = tvSongTitle;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemLocalSongBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation uses parent only for layout parameters. attachToParent false leaves adding the row
     * to the caller, while true adds it with addView and needs a non-null parent.
     */
    @NonNull public static ItemLocalSongBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_local_song, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ItemLocalSongBinding bind(@NonNull View rootView) {
        // Lookups go in alphabetical id order: the more button, the icon, then artist, duration
        // and title. When several views are absent, the exception names the first one in that
        // order.
        int id;
        id = R.id.btnSongMore;
        ImageButton btnSongMore = ViewBindings.findChildViewById(rootView, id);
        if (btnSongMore == null) break_for_missing(rootView, id);
        id = R.id.ivSongIcon;
        ImageView ivSongIcon = ViewBindings.findChildViewById(rootView, id);
        if (ivSongIcon == null) break_for_missing(rootView, id);
        id = R.id.tvSongArtist;
        TextView tvSongArtist = ViewBindings.findChildViewById(rootView, id);
        if (tvSongArtist == null) break_for_missing(rootView, id);
        id = R.id.tvSongDuration;
        TextView tvSongDuration = ViewBindings.findChildViewById(rootView, id);
        if (tvSongDuration == null) break_for_missing(rootView, id);
        id = R.id.tvSongTitle;
        TextView tvSongTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSongTitle == null) break_for_missing(rootView, id);

        // This is reached only when all five lookups returned a view, so each field handed to the
        // constructor is non-null.
        return new ItemLocalSongBinding(
                (LinearLayout) rootView,
                btnSongMore, ivSongIcon, tvSongArtist, tvSongDuration, tvSongTitle);
    }

    /**
     * Always throws a NullPointerException whose message ends with the missing view's full
     * resource name, for example the entry for tvSongTitle if that view were removed.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
