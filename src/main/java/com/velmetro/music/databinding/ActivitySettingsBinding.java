/*
 * Holds typed references to the settings screen's views, taken from the activity_settings layout,
 * whose root is a LinearLayout. Four setting rows, each a LinearLayout, pair with four TextViews
 * for their values, alongside a MaterialToolbar. The inflate overloads both end in bind, which
 * checks each required id in turn and throws on the first one it cannot find, so a returned
 * binding always has all nine fields set.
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
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root LinearLayout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settingFormat;

  @NonNull
  public final LinearLayout settingQuality;

  @NonNull
  public final LinearLayout settingStorage;

  @NonNull
  public final LinearLayout settingTheme;

  /**
   * A MaterialToolbar from the Material Components library, so the layout and the app must both
   * use that library for the cast-free lookup to match.
   */
  @NonNull
  public final MaterialToolbar toolbarSettings;

  @NonNull
  public final TextView tvFormatValue;

  @NonNull
  public final TextView tvQualityValue;

  @NonNull
  public final TextView tvStorageValue;

  @NonNull
  public final TextView tvThemeValue;

  /**
   * Reached only from bind once all nine lookups have succeeded.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settingFormat, @NonNull LinearLayout settingQuality,
      @NonNull LinearLayout settingStorage, @NonNull LinearLayout settingTheme,
      @NonNull MaterialToolbar toolbarSettings, @NonNull TextView tvFormatValue,
      @NonNull TextView tvQualityValue, @NonNull TextView tvStorageValue,
      @NonNull TextView tvThemeValue) {
    this.rootView = rootView;
    this.settingFormat = settingFormat;
    this.settingQuality = settingQuality;
    this.settingStorage = settingStorage;
    this.settingTheme = settingTheme;
    this.toolbarSettings = toolbarSettings;
    this.tvFormatValue = tvFormatValue;
    this.tvQualityValue = tvQualityValue;
    this.tvStorageValue = tvStorageValue;
    this.tvThemeValue = tvThemeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a parent and is left unattached for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the new root, not the parent; a non-null
    // parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it holds the id that was missing.
    int id;
    // Lookups stop at the first missing view; if both settingFormat and settingTheme were absent,
    // only settingFormat would be reported because it is checked first.
    missingId: {
      id = R.id.settingFormat;
      LinearLayout settingFormat = ViewBindings.findChildViewById(rootView, id);
      if (settingFormat == null) {
        break missingId;
      }

      id = R.id.settingQuality;
      LinearLayout settingQuality = ViewBindings.findChildViewById(rootView, id);
      if (settingQuality == null) {
        break missingId;
      }

      id = R.id.settingStorage;
      LinearLayout settingStorage = ViewBindings.findChildViewById(rootView, id);
      if (settingStorage == null) {
        break missingId;
      }

      id = R.id.settingTheme;
      LinearLayout settingTheme = ViewBindings.findChildViewById(rootView, id);
      if (settingTheme == null) {
        break missingId;
      }

      id = R.id.toolbarSettings;
      MaterialToolbar toolbarSettings = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSettings == null) {
        break missingId;
      }

      id = R.id.tvFormatValue;
      TextView tvFormatValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFormatValue == null) {
        break missingId;
      }

      id = R.id.tvQualityValue;
      TextView tvQualityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityValue == null) {
        break missingId;
      }

      id = R.id.tvStorageValue;
      TextView tvStorageValue = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageValue == null) {
        break missingId;
      }

      id = R.id.tvThemeValue;
      TextView tvThemeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvThemeValue == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root passed in is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, settingFormat, settingQuality,
          settingStorage, settingTheme, toolbarSettings, tvFormatValue, tvQualityValue,
          tvStorageValue, tvThemeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the missing id, and no partial binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
