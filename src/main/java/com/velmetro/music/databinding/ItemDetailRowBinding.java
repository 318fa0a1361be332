/*
 * Binds item_detail_row, a label and value pair of text views under a LinearLayout root.
 * DialogSongDetailsBinding calls bind on each of its seven included rows. Because bind searches
 * only below the view it is given, the identical inner ids in every row do not clash.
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
 * Riga (etichetta, valore) nel dialog dettagli canzone.
 * Binding di {@code layout/item_detail_row.xml} (incluso in {@code dialog_song_details}).
 */
public final class ItemDetailRowBinding implements ViewBinding {

    /**
     * Returned by getRoot. In the song-details dialog this is the included row's root, so its type
     * must remain LinearLayout for the cast in bind to succeed.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final TextView tvDetailLabel;
    @NonNull public final TextView tvDetailValue;

    private ItemDetailRowBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView tvDetailLabel,
            @NonNull TextView tvDetailValue) {
        this.rootView = rootView;
        this.tvDetailLabel = tvDetailLabel;
        this.tvDetailValue = tvDetailValue;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemDetailRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull public static ItemDetailRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_detail_row, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * If either text view is missing, the exception names tvDetailLabel or tvDetailValue, with
     * nothing about the enclosing row. The label is checked first.
     */
    @NonNull public static ItemDetailRowBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.tvDetailLabel;
        TextView tvDetailLabel = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailLabel == null) break_for_missing(rootView, id);
        id = R.id.tvDetailValue;
        TextView tvDetailValue = ViewBindings.findChildViewById(rootView, id);
        if (tvDetailValue == null) break_for_missing(rootView, id);

        return new ItemDetailRowBinding(
                (LinearLayout) rootView,
                tvDetailLabel, tvDetailValue);
    }

    /**
     * Always throws, with the full resource name of the missing id appended to a fixed message.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
