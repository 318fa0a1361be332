/*
 * Binds the nav_drawer_header layout, whose root is a LinearLayout, and exposes no child views.
 * inflate builds the view and passes it to bind, which only checks the root and casts it.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velmetro.music.R;

public final class NavDrawerHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private NavDrawerHeaderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nav_drawer_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavDrawerHeaderBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so a null root is rejected here, with the parameter
    // name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout fails here with ClassCastException.
    return new NavDrawerHeaderBinding((LinearLayout) rootView);
  }
}
