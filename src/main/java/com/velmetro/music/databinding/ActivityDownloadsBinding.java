/*
 * Wraps the downloads-screen layout as typed fields: a back button, a clear-history text, a
 * divider, the labels and the containers for active, recent and empty-state content. inflate
 * builds the layout and passes its root to bind, and bind can also run on a view already on
 * screen. bind looks up all nine children in a fixed order and stops at the first one absent. It
 * then throws with that view's resource name, so an instance exists only when every field is
 * filled. The binding holds no state beyond these view references.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class ActivityDownloadsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final TextView btnClearHistory;

    /**
     * Typed as plain View, so any kind of view carrying this id passes the lookup.
     */
    @NonNull
    public final View dividerRecent;

    @NonNull
    public final LinearLayout layoutActiveDownloads;

    @NonNull
    public final LinearLayout layoutEmptyState;

    @NonNull
    public final LinearLayout layoutRecentDownloads;

    @NonNull
    public final LinearLayout layoutRecentHeader;

    @NonNull
    public final TextView tvActiveLabel;

    @NonNull
    public final TextView tvRecentLabel;

    private ActivityDownloadsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
            @NonNull TextView btnClearHistory, @NonNull View dividerRecent,
            @NonNull LinearLayout layoutActiveDownloads, @NonNull LinearLayout layoutEmptyState,
            @NonNull LinearLayout layoutRecentDownloads, @NonNull LinearLayout layoutRecentHeader,
            @NonNull TextView tvActiveLabel, @NonNull TextView tvRecentLabel) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnClearHistory = btnClearHistory;
        this.dividerRecent = dividerRecent;
        this.layoutActiveDownloads = layoutActiveDownloads;
        this.layoutEmptyState = layoutEmptyState;
        this.layoutRecentDownloads = layoutRecentDownloads;
        this.layoutRecentHeader = layoutRecentHeader;
        this.tvActiveLabel = tvActiveLabel;
        this.tvRecentLabel = tvRecentLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent with no attach means the returned root has no container layout
        // params yet.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, supplies layout params for the root, while the actual attach is
        // done by addView only when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_downloads, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDownloadsBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Lookups run in declaration order and the first null breaks out. For example, if
        // layoutEmptyState is missing, id holds R.id.layoutEmptyState, and the four later lookups
        // never run.
        missingId: {
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnClearHistory;
            TextView btnClearHistory = ViewBindings.findChildViewById(rootView, id);
            if (btnClearHistory == null) {
                break missingId;
            }

            id = R.id.dividerRecent;
            View dividerRecent = ViewBindings.findChildViewById(rootView, id);
            if (dividerRecent == null) {
                break missingId;
            }

            id = R.id.layoutActiveDownloads;
            LinearLayout layoutActiveDownloads = ViewBindings.findChildViewById(rootView, id);
            if (layoutActiveDownloads == null) {
                break missingId;
            }

            id = R.id.layoutEmptyState;
            LinearLayout layoutEmptyState = ViewBindings.findChildViewById(rootView, id);
            if (layoutEmptyState == null) {
                break missingId;
            }

            id = R.id.layoutRecentDownloads;
            LinearLayout layoutRecentDownloads = ViewBindings.findChildViewById(rootView, id);
            if (layoutRecentDownloads == null) {
                break missingId;
            }

            id = R.id.layoutRecentHeader;
            LinearLayout layoutRecentHeader = ViewBindings.findChildViewById(rootView, id);
            if (layoutRecentHeader == null) {
                break missingId;
            }

            id = R.id.tvActiveLabel;
            TextView tvActiveLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvActiveLabel == null) {
                break missingId;
            }

            id = R.id.tvRecentLabel;
            TextView tvRecentLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvRecentLabel == null) {
                break missingId;
            }

            // The root must be a LinearLayout for this cast to succeed. The nine children were all
            // checked non-null above.
            return new ActivityDownloadsBinding((LinearLayout) rootView, btnBack, btnClearHistory,
                    dividerRecent, layoutActiveDownloads, layoutEmptyState, layoutRecentDownloads,
                    layoutRecentHeader, tvActiveLabel, tvRecentLabel);
        }
        // Converts the numeric id left by the failed lookup into its resource name, so the message
        // points at the exact missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
