/*
 * Binds dialog_song_details: a close button, a details container, and seven included detail rows,
 * each wrapped in its own ItemDetailRowBinding. bind first looks up the direct views and each
 * include root under the dialog root. It then passes each include root to
 * ItemDetailRowBinding.bind, which checks that row's label and value views. Every lookup must
 * succeed before the object is built, so callers get the container and all row bindings together
 * or an exception.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;
import com.google.android.material.button.MaterialButton;

/**
 * Dialog dettagli canzone (righe Titolo/Artista/Durata/Percorso/...).
 * Binding di {@code layout/dialog_song_details.xml} + include di
 * {@code item_detail_row.xml} (7 righe).
 */
public final class DialogSongDetailsBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the given view to LinearLayout, so a different root type
     * fails with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final MaterialButton btnCloseDetails;
    @NonNull public final LinearLayout layoutDetails;
    /**
     * Each row field wraps one included item_detail_row. Set its text through the row's
     * tvDetailLabel and tvDetailValue. A findViewById on the whole dialog would return only the
     * first match, because all seven rows reuse the same inner ids.
     */
    @NonNull public final ItemDetailRowBinding rowArtist;
    @NonNull public final ItemDetailRowBinding rowBitrate;
    @NonNull public final ItemDetailRowBinding rowDuration;
    @NonNull public final ItemDetailRowBinding rowFormat;
    @NonNull public final ItemDetailRowBinding rowPath;
    @NonNull public final ItemDetailRowBinding rowSize;
    @NonNull public final ItemDetailRowBinding rowTitle;

    private DialogSongDetailsBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnCloseDetails,
            @NonNull LinearLayout layoutDetails,
            @NonNull ItemDetailRowBinding rowArtist,
            @NonNull ItemDetailRowBinding rowBitrate,
            @NonNull ItemDetailRowBinding rowDuration,
            @NonNull ItemDetailRowBinding rowFormat,
            @NonNull ItemDetailRowBinding rowPath,
            @NonNull ItemDetailRowBinding rowSize,
            @NonNull ItemDetailRowBinding rowTitle) {
        this.rootView = rootView;
        this.btnCloseDetails = btnCloseDetails;
        this.layoutDetails = layoutDetails;
        this.rowArtist = rowArtist;
        this.rowBitrate = rowBitrate;
        this.rowDuration = rowDuration;
        this.rowFormat = rowFormat;
        this.rowPath = rowPath;
        this.rowSize = rowSize;
        this.rowTitle = rowTitle;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static DialogSongDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only supplies layout parameters during inflation. attachToParent true then adds the
     * dialog view with addView, which needs a non-null parent.
     */
    @NonNull public static DialogSongDetailsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_song_details, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static DialogSongDetailsBinding bind(@NonNull View rootView) {
        // Lookups run in a fixed order: the button, then the container, then the rows
        // alphabetically from artist to title. When several views are absent, the exception names
        // the first one in that order.
        int id;
        id = R.id.btnCloseDetails;
        MaterialButton btnCloseDetails = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseDetails == null) break_for_missing(rootView, id);
        id = R.id.layoutDetails;
        LinearLayout layoutDetails = ViewBindings.findChildViewById(rootView, id);
        if (layoutDetails == null) break_for_missing(rootView, id);
        id = R.id.rowArtist;
        // For an include, the id belongs to the included root. This lookup returns the row's
        // LinearLayout, not a text view, and the row binding then searches inside it.
        View rowArtistView = ViewBindings.findChildViewById(rootView, id);
        if (rowArtistView == null) break_for_missing(rootView, id);
        // If this row's label or value view is missing, ItemDetailRowBinding.bind throws naming
        // tvDetailLabel or tvDetailValue. The message does not say which of the seven rows failed.
        ItemDetailRowBinding rowArtist = ItemDetailRowBinding.bind(rowArtistView);
        id = R.id.rowBitrate;
        View rowBitrateView = ViewBindings.findChildViewById(rootView, id);
        if (rowBitrateView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowBitrate = ItemDetailRowBinding.bind(rowBitrateView);
        id = R.id.rowDuration;
        View rowDurationView = ViewBindings.findChildViewById(rootView, id);
        if (rowDurationView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowDuration = ItemDetailRowBinding.bind(rowDurationView);
        id = R.id.rowFormat;
        View rowFormatView = ViewBindings.findChildViewById(rootView, id);
        if (rowFormatView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowFormat = ItemDetailRowBinding.bind(rowFormatView);
        id = R.id.rowPath;
        View rowPathView = ViewBindings.findChildViewById(rootView, id);
        if (rowPathView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowPath = ItemDetailRowBinding.bind(rowPathView);
        id = R.id.rowSize;
        View rowSizeView = ViewBindings.findChildViewById(rootView, id);
        if (rowSizeView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowSize = ItemDetailRowBinding.bind(rowSizeView);
        id = R.id.rowTitle;
        View rowTitleView = ViewBindings.findChildViewById(rootView, id);
        if (rowTitleView == null) break_for_missing(rootView, id);
        ItemDetailRowBinding rowTitle = ItemDetailRowBinding.bind(rowTitleView);

        // This is reached only when all nine lookups found a view (button, container and seven
        // rows), since every failed check throws before it.
        return new DialogSongDetailsBinding(
                (LinearLayout) rootView,
                btnCloseDetails, layoutDetails,
                rowArtist, rowBitrate, rowDuration, rowFormat,
                rowPath, rowSize, rowTitle);
    }

    /**
     * Always throws a NullPointerException carrying the full resource name of the missing id, so
     * no partially filled binding can escape bind.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
