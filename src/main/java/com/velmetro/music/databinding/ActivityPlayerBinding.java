/*
 * Holds typed references to the player screen's views, taken from the activity_player layout,
 * whose root is a FrameLayout. Callers either inflate the layout through one of the two inflate
 * overloads or pass an already inflated root to bind. Both paths end in bind, which looks up every
 * required child by id and only then calls the private constructor. If any one child is absent,
 * bind throws before a binding exists, so a returned instance has all eighteen view fields set.
 * The fields are final, so a binding stays tied to the one view tree it was built from.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The layout's root, kept private and handed out only through getRoot so the whole tree can be
   * passed to whatever displays it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as LinearLayout rather than ImageButton, as are btnLyrics, btnQueue and
   * btnSleepTimerBar, so only container and View-level methods such as click listeners apply to
   * these four.
   */
  @NonNull
  public final LinearLayout btnEqualizer;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final LinearLayout btnLyrics;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlayMode;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrevious;

  @NonNull
  public final LinearLayout btnQueue;

  @NonNull
  public final LinearLayout btnSleepTimerBar;

  @NonNull
  public final ImageView ivPlayerArt;

  @NonNull
  public final ImageView ivPlayerBackground;

  /**
   * The only SeekBar in the binding; it is stored as found and no range or listener is set here.
   */
  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvPlayerArtist;

  @NonNull
  public final TextView tvPlayerTitle;

  @NonNull
  public final TextView tvSleepTimerStatus;

  @NonNull
  public final TextView tvTotalTime;

  /**
   * Only bind calls this, after every lookup has succeeded, so the references are stored without
   * further checks.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout btnEqualizer, @NonNull ImageButton btnFavorite,
      @NonNull LinearLayout btnLyrics, @NonNull ImageButton btnNext,
      @NonNull ImageButton btnPlayMode, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPrevious, @NonNull LinearLayout btnQueue,
      @NonNull LinearLayout btnSleepTimerBar, @NonNull ImageView ivPlayerArt,
      @NonNull ImageView ivPlayerBackground, @NonNull SeekBar seekBar,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvPlayerArtist,
      @NonNull TextView tvPlayerTitle, @NonNull TextView tvSleepTimerStatus,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEqualizer = btnEqualizer;
    this.btnFavorite = btnFavorite;
    this.btnLyrics = btnLyrics;
    this.btnNext = btnNext;
    this.btnPlayMode = btnPlayMode;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevious = btnPrevious;
    this.btnQueue = btnQueue;
    this.btnSleepTimerBar = btnSleepTimerBar;
    this.ivPlayerArt = ivPlayerArt;
    this.ivPlayerBackground = ivPlayerBackground;
    this.seekBar = seekBar;
    this.tvCurrentTime = tvCurrentTime;
    this.tvPlayerArtist = tvPlayerArtist;
    this.tvPlayerTitle = tvPlayerTitle;
    this.tvSleepTimerStatus = tvSleepTimerStatus;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ attributes get no LayoutParams from a parent,
    // and the caller must add the returned root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false, even when attaching, lets a non-null parent still supply
    // LayoutParams while making inflate return the new root rather than the parent, which is the
    // view bind must receive.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // A true attachToParent requires a non-null parent, since addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // not found.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path; reaching the
    // return inside means every lookup succeeded. For example, if btnBack is found but
    // btnEqualizer is not, the block exits with id equal to R.id.btnEqualizer and the later
    // lookups never run.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEqualizer;
      LinearLayout btnEqualizer = ViewBindings.findChildViewById(rootView, id);
      if (btnEqualizer == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnLyrics;
      LinearLayout btnLyrics = ViewBindings.findChildViewById(rootView, id);
      if (btnLyrics == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlayMode;
      ImageButton btnPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMode == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrevious;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btnQueue;
      LinearLayout btnQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnQueue == null) {
        break missingId;
      }

      id = R.id.btnSleepTimerBar;
      LinearLayout btnSleepTimerBar = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepTimerBar == null) {
        break missingId;
      }

      id = R.id.ivPlayerArt;
      ImageView ivPlayerArt = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayerArt == null) {
        break missingId;
      }

      id = R.id.ivPlayerBackground;
      ImageView ivPlayerBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayerBackground == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvPlayerArtist;
      TextView tvPlayerArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerArtist == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      id = R.id.tvSleepTimerStatus;
      TextView tvSleepTimerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSleepTimerStatus == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a FrameLayout, even when
      // every child was found.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnBack, btnEqualizer, btnFavorite,
          btnLyrics, btnNext, btnPlayMode, btnPlayPause, btnPrevious, btnQueue, btnSleepTimerBar,
          ivPlayerArt, ivPlayerBackground, seekBar, tvCurrentTime, tvPlayerArtist, tvPlayerTitle,
          tvSleepTimerStatus, tvTotalTime);
    }
    // getResourceName turns the int id into its readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a partly built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
