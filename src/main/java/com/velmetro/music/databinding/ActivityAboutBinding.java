/*
 * Wraps the about-screen layout so callers get its root and its two option rows and its toolbar as
 * typed fields instead of looking them up by id. Callers reach an instance through inflate, which
 * builds the layout and then hands it to bind, or through bind directly on a view they already
 * hold. bind checks each required child before the constructor runs, so any instance it returns
 * has all three views present.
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
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityAboutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout btnContactDeveloper;

    @NonNull
    public final LinearLayout btnShareApp;

    @NonNull
    public final MaterialToolbar toolbarAbout;

    private ActivityAboutBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout btnContactDeveloper, @NonNull LinearLayout btnShareApp,
            @NonNull MaterialToolbar toolbarAbout) {
        this.rootView = rootView;
        this.btnContactDeveloper = btnContactDeveloper;
        this.btnShareApp = btnShareApp;
        this.toolbarAbout = toolbarAbout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container until
        // someone adds it to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root's layout params are built for that container;
        // attaching is left to the explicit addView below.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup writes its id before searching, so a break leaves id naming the view that
        // was not found, and the code after the block reports it.
        missingId: {
            id = R.id.btnContactDeveloper;
            LinearLayout btnContactDeveloper = ViewBindings.findChildViewById(rootView, id);
            if (btnContactDeveloper == null) {
                break missingId;
            }

            id = R.id.btnShareApp;
            LinearLayout btnShareApp = ViewBindings.findChildViewById(rootView, id);
            if (btnShareApp == null) {
                break missingId;
            }

            id = R.id.toolbarAbout;
            MaterialToolbar toolbarAbout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarAbout == null) {
                break missingId;
            }

            // The cast needs the layout's root view to be a LinearLayout, or it throws
            // ClassCastException.
            return new ActivityAboutBinding((LinearLayout) rootView, btnContactDeveloper,
                    btnShareApp, toolbarAbout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
