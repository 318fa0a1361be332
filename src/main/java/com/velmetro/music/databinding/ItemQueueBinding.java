/*
 * Binds item_queue, a queue row with a playing-indicator image, an index text and a title text
 * under a LinearLayout root. inflate inflates the layout without attaching, optionally adds it to
 * the parent, and hands the view to bind. bind resolves the three children once and throws on the
 * first one missing, so every public field is set once an instance exists.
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

/**
 * Riga della coda brani.
 * Binding di {@code layout/item_queue.xml}.
 */
public final class ItemQueueBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the passed view to LinearLayout, so the layout must keep
     * that root type or binding throws a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * This view is required by bind like the other two. It is present after binding whatever its
     * visibility, and showing or hiding it for the current entry is left to the caller.
     */
    @NonNull public final ImageView ivQueuePlaying;
    @NonNull public final TextView tvQueueIndex;
    @NonNull public final TextView tvQueueTitle;

    private ItemQueueBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView ivQueuePlaying,
            @NonNull TextView tvQueueIndex,
            @NonNull TextView tvQueueTitle) {
        this.rootView = rootView;
        this.ivQueuePlaying = ivQueuePlaying;
        this.tvQueueIndex = tvQueueIndex;
        this.tvQueueTitle = tvQueueTitle;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static ItemQueueBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is only used for layout parameters during inflation. attachToParent true then calls
     * addView on it and needs a non-null parent.
     */
    @NonNull public static ItemQueueBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_queue, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static ItemQueueBinding bind(@NonNull View rootView) {
        // Checks run in the order image, index, title, and the shared id variable carries the
        // failing id into break_for_missing.
        int id;
        id = R.id.ivQueuePlaying;
        ImageView ivQueuePlaying = ViewBindings.findChildViewById(rootView, id);
        if (ivQueuePlaying == null) break_for_missing(rootView, id);
        id = R.id.tvQueueIndex;
        TextView tvQueueIndex = ViewBindings.findChildViewById(rootView, id);
        if (tvQueueIndex == null) break_for_missing(rootView, id);
        id = R.id.tvQueueTitle;
        TextView tvQueueTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvQueueTitle == null) break_for_missing(rootView, id);

        return new ItemQueueBinding(
                (LinearLayout) rootView,
                ivQueuePlaying, tvQueueIndex, tvQueueTitle);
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
