/*
 * Binds item_active_download_full, an active-download row that adds a thumbnail image and a status
 * text to the progress bar, title and percentage views. The layout is inflated without attaching
 * and added to the parent only on request. bind then finds all five children under the root and
 * stores them in final fields. The ids progressDownloadItem, tvDownloadItemPercent and
 * tvDownloadItemTitle are the same as in ItemActiveDownloadBinding, but the two binding types are
 * separate classes and cannot be used in each other's place.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

/**
 * Riga completa per download attivo (stato, thumb, percentuale).
 * Binding di {@code layout/item_active_download_full.xml}.
 */
public final class ItemActiveDownloadFullBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the passed view to LinearLayout, so the layout's root must
     * stay a LinearLayout or binding throws a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView ivActiveThumb;
    @NonNull public final ProgressBar progressDownloadItem;
    @NonNull public final TextView tvDownloadItemPercent;
    @NonNull public final TextView tvDownloadItemTitle;
    @NonNull public final TextView tvDownloadStatus;

    private ItemActiveDownloadFullBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView ivActiveThumb,
            @NonNull ProgressBar progressDownloadItem,
            @NonNull TextView tvDownloadItemPercent,
            @NonNull TextView tvDownloadItemTitle,
            @NonNull TextView tvDownloadStatus) {
        this.rootView = rootView;
        this.ivActiveThumb = ivActiveThumb;
        this.progressDownloadItem = progressDownloadItem;
        this.tvDownloadItemPercent = tvDownloadItemPercent;
        this.tvDownloadItemTitle = tvDownloadItemTitle;
        this.tvDownloadStatus = tvDownloadStatus;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemActiveDownloadFullBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is given parent only for layout parameters and never attaches. attachToParent
     * true then calls addView on parent, which must not be null in that case.
     */
    @NonNull public static ItemActiveDownloadFullBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_active_download_full, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ItemActiveDownloadFullBinding bind(@NonNull View rootView) {
        // The five checks run in a fixed order: thumbnail, progress bar, percent, title, status.
        // The same id variable carries each id into break_for_missing, so the exception names the
        // first absent view in that order.
        int id;
        id = R.id.ivActiveThumb;
        ImageView ivActiveThumb = ViewBindings.findChildViewById(rootView, id);
        if (ivActiveThumb == null) break_for_missing(rootView, id);
        id = R.id.progressDownloadItem;
        ProgressBar progressDownloadItem = ViewBindings.findChildViewById(rootView, id);
        if (progressDownloadItem == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadItemPercent;
        TextView tvDownloadItemPercent = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadItemPercent == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadItemTitle;
        TextView tvDownloadItemTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadItemTitle == null) break_for_missing(rootView, id);
        id = R.id.tvDownloadStatus;
        TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvDownloadStatus == null) break_for_missing(rootView, id);

        // This is reached only when every lookup succeeded, since each failed check throws before
        // it.
        return new ItemActiveDownloadFullBinding(
                (LinearLayout) rootView,
                ivActiveThumb, progressDownloadItem,
                tvDownloadItemPercent, tvDownloadItemTitle, tvDownloadStatus);
    }

    /**
     * Always throws a NullPointerException naming the missing view by its full resource name.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
