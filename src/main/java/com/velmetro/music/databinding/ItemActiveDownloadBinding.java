/*
 * Binds item_active_download, a download row with a progress bar and three text views for title,
 * location and percentage, under a LinearLayout root. inflate always ends in bind, and bind can
 * also be called alone on a row that is already inflated. Either way each child is resolved once
 * and stored in a final field, so later progress and text updates need no further view lookups.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

/**
 * Riga per download attivo (titolo, posizione, percentuale).
 * Binding di {@code layout/item_active_download.xml}.
 */
public final class ItemActiveDownloadBinding implements ViewBinding {

    /**
     * Returned by getRoot. The cast in bind requires the layout's root to be a LinearLayout, or
     * binding fails with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final ProgressBar progressDownloadItem;
    @NonNull public final TextView tvDownloadItemLocation;
    @NonNull public final TextView tvDownloadItemPercent;
    @NonNull public final TextView tvDownloadItemTitle;

    private ItemActiveDownloadBinding(
            @NonNull LinearLayout rootView,
            @NonNull ProgressBar progressDownloadItem,
            @NonNull TextView tvDownloadItemLocation,
            @NonNull TextView tvDownloadItemPercent,
            @NonNull TextView tvDownloadItemTitle) {
        this.rootView = rootView;
        this.progressDownloadItem = progressDownloadItem;
        this.tvDownloadItemLocation = tvDownloadItemLocation;
        this.tvDownloadItemPercent = tvDownloadItemPercent;
        this.tvDownloadItemTitle = tvDownloadItemTitle;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemActiveDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing a parent with attachToParent false lets the inflater derive layout parameters from
     * it while the caller adds the row later. Passing true adds the row at once through addView
     * and requires a non-null parent.
     */
    @NonNull public static ItemActiveDownloadBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_active_download, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ItemActiveDownloadBinding bind(@NonNull View rootView) {
        // Children are checked in alphabetical id order, starting with the progress bar. The first
        // absent one ends binding with an exception, and no partial binding is returned.
        int id;
        id = R.id.progressDownloadItem;
        ProgressBar progressDownloadItem = ViewBindings.findChildViewById(rootView, id);
        if (progressDownloadItem == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadItemLocation;
        TextView tvDownloadItemLocation = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadItemLocation == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadItemPercent;
        TextView tvDownloadItemPercent = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadItemPercent == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadItemTitle;
        TextView tvDownloadItemTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadItemTitle == null) break_for_missing(rootView, id);

        // This is reached only after all four lookups returned a view, which is why every public
        // field can be marked non-null.
        return new ItemActiveDownloadBinding(
                (LinearLayout) rootView,
                progressDownloadItem, tvDownloadItemLocation,
                tvDownloadItemPercent, tvDownloadItemTitle);
    }

    /**
     * Always throws. The message carries the full resource name of the missing id, so a renamed or
     * deleted view in item_active_download shows up by name.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
