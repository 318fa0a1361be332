/*
 * Binds the views of the activity_main layout to typed, final fields so callers can reach each
 * widget without their own id lookups. Callers either call inflate, which inflates the layout and
 * passes its root to bind, or call bind directly on a view tree that already exists. bind looks up
 * each required id below the root in a fixed order and builds the object only when every view is
 * present. Otherwise it throws, naming the first id it could not find. After construction the
 * fields never change, and getRoot returns the DrawerLayout at the top of the tree.
 */
package com.velmetro.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmetro.music.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

/**
 * Each public field holds a reference taken from one view tree during bind and is never
 * reassigned. Each is marked NonNull because the only constructor call happens after every lookup
 * has returned a view.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as the public drawerLayout
   * field, because bind passes the root view for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final TextView btnClearHistory;

  @NonNull
  public final ImageButton btnClearLocalSearch;

  @NonNull
  public final ImageButton btnDoSearch;

  @NonNull
  public final ImageButton btnLocalSearchToggle;

  @NonNull
  public final TextView btnLocalSongs;

  @NonNull
  public final ImageButton btnMiniNext;

  @NonNull
  public final ImageButton btnMiniPlayPause;

  @NonNull
  public final ImageButton btnMiniPrevious;

  @NonNull
  public final TextView btnScanFromEmpty;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final ImageButton btnSort;

  @NonNull
  public final ImageButton btnVoiceSearch;

  @NonNull
  public final TextView chipAll;

  @NonNull
  public final TextView chipFavorites;

  @NonNull
  public final ChipGroup chipGroupHistory;

  @NonNull
  public final ChipGroup chipGroupTrending;

  @NonNull
  public final TextView chipPlaylists;

  @NonNull
  public final TextView chipRecent;

  /**
   * Not found by id: bind fills it by casting the root view, so it always refers to the same
   * DrawerLayout as rootView.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final EditText etLocalSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivMiniArt;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final HorizontalScrollView layoutFilterChips;

  @NonNull
  public final LinearLayout layoutHistoryHeader;

  @NonNull
  public final LinearLayout layoutLocalSearch;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final ScrollView layoutSearchLanding;

  @NonNull
  public final LinearLayout layoutSongCount;

  @NonNull
  public final LinearLayout miniPlayerLayout;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvLocalSongs;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final RecyclerView rvSearchSuggestions;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshSearch;

  /**
   * Declared as plain View, so a view of any widget class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View tabDivider;

  @NonNull
  public final LinearLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCopyright;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMiniTitle;

  @NonNull
  public final TextView tvSectionTitle;

  @NonNull
  public final TextView tvSongCount;

  @NonNull
  public final TextView tvTrendingLabel;

  /**
   * Private, so bind is the only way to get an instance; it stores each argument unchanged, and
   * argument order must match the call at the end of bind exactly, since many neighbouring
   * parameters share a type and a swap would still compile.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull TextView btnClearHistory, @NonNull ImageButton btnClearLocalSearch,
      @NonNull ImageButton btnDoSearch, @NonNull ImageButton btnLocalSearchToggle,
      @NonNull TextView btnLocalSongs, @NonNull ImageButton btnMiniNext,
      @NonNull ImageButton btnMiniPlayPause, @NonNull ImageButton btnMiniPrevious,
      @NonNull TextView btnScanFromEmpty, @NonNull TextView btnSearch, @NonNull ImageButton btnSort,
      @NonNull ImageButton btnVoiceSearch, @NonNull TextView chipAll, @NonNull TextView chipFavorites,
      @NonNull ChipGroup chipGroupHistory, @NonNull ChipGroup chipGroupTrending,
      @NonNull TextView chipPlaylists, @NonNull TextView chipRecent,
      @NonNull DrawerLayout drawerLayout, @NonNull EditText etLocalSearch,
      @NonNull EditText etSearch, @NonNull ImageView ivMiniArt, @NonNull LinearLayout layoutEmpty,
      @NonNull HorizontalScrollView layoutFilterChips, @NonNull LinearLayout layoutHistoryHeader,
      @NonNull LinearLayout layoutLocalSearch, @NonNull LinearLayout layoutSearch,
      @NonNull ScrollView layoutSearchLanding, @NonNull LinearLayout layoutSongCount,
      @NonNull LinearLayout miniPlayerLayout, @NonNull NavigationView navView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvLocalSongs,
      @NonNull RecyclerView rvSearchResults, @NonNull RecyclerView rvSearchSuggestions,
      @NonNull SwipeRefreshLayout swipeRefreshSearch, @NonNull View tabDivider,
      @NonNull LinearLayout tabLayout, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCopyright, @NonNull TextView tvEmpty, @NonNull TextView tvMiniTitle,
      @NonNull TextView tvSectionTitle, @NonNull TextView tvSongCount,
      @NonNull TextView tvTrendingLabel) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnClearHistory = btnClearHistory;
    this.btnClearLocalSearch = btnClearLocalSearch;
    this.btnDoSearch = btnDoSearch;
    this.btnLocalSearchToggle = btnLocalSearchToggle;
    this.btnLocalSongs = btnLocalSongs;
    this.btnMiniNext = btnMiniNext;
    this.btnMiniPlayPause = btnMiniPlayPause;
    this.btnMiniPrevious = btnMiniPrevious;
    this.btnScanFromEmpty = btnScanFromEmpty;
    this.btnSearch = btnSearch;
    this.btnSort = btnSort;
    this.btnVoiceSearch = btnVoiceSearch;
    this.chipAll = chipAll;
    this.chipFavorites = chipFavorites;
    this.chipGroupHistory = chipGroupHistory;
    this.chipGroupTrending = chipGroupTrending;
    this.chipPlaylists = chipPlaylists;
    this.chipRecent = chipRecent;
    this.drawerLayout = drawerLayout;
    this.etLocalSearch = etLocalSearch;
    this.etSearch = etSearch;
    this.ivMiniArt = ivMiniArt;
    this.layoutEmpty = layoutEmpty;
    this.layoutFilterChips = layoutFilterChips;
    this.layoutHistoryHeader = layoutHistoryHeader;
    this.layoutLocalSearch = layoutLocalSearch;
    this.layoutSearch = layoutSearch;
    this.layoutSearchLanding = layoutSearchLanding;
    this.layoutSongCount = layoutSongCount;
    this.miniPlayerLayout = miniPlayerLayout;
    this.navView = navView;
    this.progressBar = progressBar;
    this.rvLocalSongs = rvLocalSongs;
    this.rvSearchResults = rvSearchResults;
    this.rvSearchSuggestions = rvSearchSuggestions;
    this.swipeRefreshSearch = swipeRefreshSearch;
    this.tabDivider = tabDivider;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.tvCopyright = tvCopyright;
    this.tvEmpty = tvEmpty;
    this.tvMiniTitle = tvMiniTitle;
    this.tvSectionTitle = tvSectionTitle;
    this.tvSongCount = tvSongCount;
    this.tvTrendingLabel = tvTrendingLabel;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // Gives back the DrawerLayout that bind received, which the activity can pass to
    // setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout's root gets no layout parameters from a container;
    // the result is detached until the caller attaches it, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach; passing parent still lets it build layout parameters
    // suited to that container. Attaching then happens by hand with addView, so when
    // attachToParent is true parent must be non-null, or the addView call throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share one path: every instance, however created, passes the same
    // lookups in bind.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id still in "id".
    int id;
    // The success path returns from inside this labeled block, so the code after it runs only when
    // a break has left id set to the missing view.
    missingId: {
      id = R.id.appBarLayout;
      // findChildViewById is generic, so the found view is cast to the declared type on
      // assignment; a view with the right id but another widget class fails with a
      // ClassCastException, not through the missing-id path.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnClearHistory;
      // Each later lookup follows the same three steps: set id, search the tree, break on null.
      // Moving a lookup changes which id is reported when several views are missing at once.
      TextView btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btnClearLocalSearch;
      ImageButton btnClearLocalSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLocalSearch == null) {
        break missingId;
      }

      id = R.id.btnDoSearch;
      ImageButton btnDoSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnDoSearch == null) {
        break missingId;
      }

      id = R.id.btnLocalSearchToggle;
      ImageButton btnLocalSearchToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalSearchToggle == null) {
        break missingId;
      }

      id = R.id.btnLocalSongs;
      TextView btnLocalSongs = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalSongs == null) {
        break missingId;
      }

      id = R.id.btnMiniNext;
      ImageButton btnMiniNext = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniNext == null) {
        break missingId;
      }

      id = R.id.btnMiniPlayPause;
      ImageButton btnMiniPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniPlayPause == null) {
        break missingId;
      }

      id = R.id.btnMiniPrevious;
      ImageButton btnMiniPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniPrevious == null) {
        break missingId;
      }

      id = R.id.btnScanFromEmpty;
      TextView btnScanFromEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btnScanFromEmpty == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSort;
      ImageButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btnVoiceSearch;
      ImageButton btnVoiceSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSearch == null) {
        break missingId;
      }

      id = R.id.chipAll;
      TextView chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipFavorites;
      TextView chipFavorites = ViewBindings.findChildViewById(rootView, id);
      if (chipFavorites == null) {
        break missingId;
      }

      id = R.id.chipGroupHistory;
      ChipGroup chipGroupHistory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupHistory == null) {
        break missingId;
      }

      id = R.id.chipGroupTrending;
      ChipGroup chipGroupTrending = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupTrending == null) {
        break missingId;
      }

      id = R.id.chipPlaylists;
      TextView chipPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (chipPlaylists == null) {
        break missingId;
      }

      id = R.id.chipRecent;
      TextView chipRecent = ViewBindings.findChildViewById(rootView, id);
      if (chipRecent == null) {
        break missingId;
      }

      // Taken by cast instead of a lookup because findChildViewById searches the root's children,
      // not the root itself. A root that is not a DrawerLayout throws a ClassCastException here,
      // and id still names the previous lookup without being reported.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.etLocalSearch;
      EditText etLocalSearch = ViewBindings.findChildViewById(rootView, id);
      if (etLocalSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ivMiniArt;
      ImageView ivMiniArt = ViewBindings.findChildViewById(rootView, id);
      if (ivMiniArt == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.layoutFilterChips;
      // The declared type must match the widget class in the layout; here the horizontal chip
      // strip is expected to be a HorizontalScrollView, while the landing area below is a vertical
      // ScrollView.
      HorizontalScrollView layoutFilterChips = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilterChips == null) {
        break missingId;
      }

      id = R.id.layoutHistoryHeader;
      LinearLayout layoutHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistoryHeader == null) {
        break missingId;
      }

      id = R.id.layoutLocalSearch;
      LinearLayout layoutLocalSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutLocalSearch == null) {
        break missingId;
      }

      id = R.id.layoutSearch;
      LinearLayout layoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.layoutSearchLanding;
      ScrollView layoutSearchLanding = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearchLanding == null) {
        break missingId;
      }

      id = R.id.layoutSongCount;
      LinearLayout layoutSongCount = ViewBindings.findChildViewById(rootView, id);
      if (layoutSongCount == null) {
        break missingId;
      }

      id = R.id.miniPlayerLayout;
      LinearLayout miniPlayerLayout = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerLayout == null) {
        break missingId;
      }

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvLocalSongs;
      // Three RecyclerViews are bound, one each for local songs, search results and suggestions;
      // none of them gets an adapter or layout manager here, so the caller must set those up
      // before the lists show anything.
      RecyclerView rvLocalSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvLocalSongs == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.rvSearchSuggestions;
      RecyclerView rvSearchSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchSuggestions == null) {
        break missingId;
      }

      id = R.id.swipeRefreshSearch;
      SwipeRefreshLayout swipeRefreshSearch = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshSearch == null) {
        break missingId;
      }

      id = R.id.tabDivider;
      // Being typed as View, this lookup fails only when the id is absent, never because of the
      // widget class.
      View tabDivider = ViewBindings.findChildViewById(rootView, id);
      if (tabDivider == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      LinearLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCopyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvMiniTitle;
      TextView tvMiniTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniTitle == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      id = R.id.tvSongCount;
      TextView tvSongCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSongCount == null) {
        break missingId;
      }

      id = R.id.tvTrendingLabel;
      // Last lookup; reaching the return below means every id resolved to a non-null view.
      TextView tvTrendingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTrendingLabel == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter and also passed as drawerLayout, so both
      // fields end up holding the one root object.
      return new ActivityMainBinding((DrawerLayout) rootView, appBarLayout, btnClearHistory,
          btnClearLocalSearch, btnDoSearch, btnLocalSearchToggle, btnLocalSongs, btnMiniNext,
          btnMiniPlayPause, btnMiniPrevious, btnScanFromEmpty, btnSearch, btnSort, btnVoiceSearch,
          chipAll, chipFavorites, chipGroupHistory, chipGroupTrending, chipPlaylists, chipRecent,
          drawerLayout, etLocalSearch, etSearch, ivMiniArt, layoutEmpty, layoutFilterChips,
          layoutHistoryHeader, layoutLocalSearch, layoutSearch, layoutSearchLanding, layoutSongCount,
          miniPlayerLayout, navView, progressBar, rvLocalSongs, rvSearchResults, rvSearchSuggestions,
          swipeRefreshSearch, tabDivider, tabLayout, toolbar, tvCopyright, tvEmpty, tvMiniTitle,
          tvSectionTitle, tvSongCount, tvTrendingLabel);
    }
    // Turns the integer id into its full resource name, in the form package:type/entry, such as
    // com.velmetro.music:id/btnClearHistory, so the message names the view and not a number.
    // getResourceName throws Resources.NotFoundException for an id the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only after a break. The caller gets an unchecked exception with the view's name, and
    // no binding holding partial fields is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
