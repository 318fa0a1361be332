/*
 * Wraps the dialog_server_notification layout: an OK button and two text views for the heading and
 * message, under a LinearLayout root. Callers either inflate the layout, which then binds it, or
 * call bind on a view they already inflated. bind resolves each child id once and stops at the
 * first one that is absent, so the public fields are never null once an instance exists.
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
import com.google.android.material.button.MaterialButton;

/**
 * Dialog notifica server.
 * Binding di {@code layout/dialog_server_notification.xml}.
 */
public final class DialogServerNotificationBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the given view to LinearLayout, so a layout with any other
     * root type fails there with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final MaterialButton btnNotifOk;
    @NonNull public final TextView tvNotifHeading;
    @NonNull public final TextView tvNotifMessage;

    private DialogServerNotificationBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnNotifOk,
            @NonNull TextView tvNotifHeading,
            @NonNull TextView tvNotifMessage) {
        this.rootView = rootView;
        this.btnNotifOk = btnNotifOk;
        this.tvNotifHeading = tvNotifHeading;
        this.tvNotifMessage = tvNotifMessage;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull public static DialogServerNotificationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches the view itself; parent only supplies layout parameters. With
     * attachToParent true, parent must be non-null because addView is called on it.
     */
    @NonNull public static DialogServerNotificationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_server_notification, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull public static DialogServerNotificationBinding bind(@NonNull View rootView) {
        // The one id variable is reassigned before each lookup. A failed check therefore passes
        // the id that was just searched to break_for_missing.
        int id;
        id = R.id.btnNotifOk;
        MaterialButton btnNotifOk = ViewBindings.findChildViewById(rootView, id);
        if (btnNotifOk == null) break_for_missing(rootView, id);
        id = R.id.tvNotifHeading;
        TextView tvNotifHeading = ViewBindings.findChildViewById(rootView, id);
        if (tvNotifHeading == null) break_for_missing(rootView, id);
        id = R.id.tvNotifMessage;
        TextView tvNotifMessage = ViewBindings.findChildViewById(rootView, id);
        if (tvNotifMessage == null) break_for_missing(rootView, id);

        return new DialogServerNotificationBinding(
                (LinearLayout) rootView,
                btnNotifOk, tvNotifHeading, tvNotifMessage);
    }

    /**
     * Always throws. The message gives the view's full resource name instead of the raw integer
     * id, so the failure points to the layout entry.
     */
    private static void break_for_missing(@NonNull View rootView, int missingId) {
        throw new NullPointerException(
                "Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(missingId)));
    }
}
