package com.velmetro.music;

public final class R {
  private R() {}

  public static final class attr {
    public static int appAccentColor=0x7f030036;
    public static int appAccentSoft=0x7f030037;
    public static int appBgColor=0x7f030039;
    public static int appCardColor=0x7f03003a;
    public static int appDivider=0x7f03003b;
    public static int appIconTint=0x7f03003c;
    public static int appSectionHeader=0x7f03003d;
    public static int appSurfaceColor=0x7f03003e;
    public static int appTextPrimary=0x7f03003f;
    public static int appTextSecondary=0x7f030040;
    public static int appTextTertiary=0x7f030041;

    private attr() {}
  }
  public static final class color {
    public static int accent=0x7f050019;
    public static int accent_amoled=0x7f05001a;
    public static int accent_amoled_soft=0x7f05001b;
    public static int accent_dark=0x7f05001c;
    public static int accent_dark_theme=0x7f05001d;
    public static int accent_dark_theme_soft=0x7f05001e;
    public static int accent_light=0x7f05001f;
    public static int accent_light_soft=0x7f050020;
    public static int accent_midnight=0x7f050023;
    public static int accent_midnight_soft=0x7f050024;
    public static int amoled_black=0x7f050025;
    public static int amoled_card=0x7f050026;
    public static int amoled_surface=0x7f050027;
    public static int bg_card=0x7f05002e;
    public static int bg_dark=0x7f05002f;
    public static int bg_surface=0x7f050030;
    public static int black=0x7f050031;
    public static int divider_dark=0x7f050075;
    public static int divider_light=0x7f050076;
    public static int light_bg=0x7f05007d;
    public static int light_card=0x7f05007e;
    public static int light_surface=0x7f05007f;
    public static int light_text_primary=0x7f050080;
    public static int light_text_secondary=0x7f050081;
    public static int light_text_tertiary=0x7f050082;
    public static int midnight_bg=0x7f0502d7;
    public static int midnight_card=0x7f0502d8;
    public static int midnight_surface=0x7f0502d9;
    public static int text_secondary=0x7f050328;
    public static int text_tertiary=0x7f050329;
    public static int transparent=0x7f05032c;
    public static int white=0x7f05032d;

    private color() {}
  }
  public static final class drawable {
    public static int bg_album_art=0x7f070079;
    public static int bg_badge=0x7f07007a;
    public static int bg_card_rounded=0x7f07007b;
    public static int bg_chip=0x7f07007c;
    public static int bg_chip_active=0x7f07007d;
    public static int bg_circle_accent=0x7f07007e;
    public static int bg_dialog=0x7f07007f;
    public static int bg_history_chip=0x7f070080;
    public static int bg_icon_circle=0x7f070081;
    public static int bg_mini_player=0x7f070082;
    public static int bg_nav_drawer=0x7f070083;
    public static int bg_player_action_bar=0x7f070084;
    public static int bg_player_playpause=0x7f070085;
    public static int bg_player_scrim=0x7f070086;
    public static int bg_progress_accent=0x7f070087;
    public static int bg_scan_button=0x7f070088;
    public static int bg_search=0x7f070089;
    public static int bg_suggestion_chip=0x7f07008a;
    public static int bg_tab_active=0x7f07008b;
    public static int bg_tab_inactive=0x7f07008c;
    public static int bg_tab_underline_active=0x7f07008d;
    public static int bg_tab_underline_inactive=0x7f07008e;
    public static int bg_thumbnail=0x7f07008f;
    public static int ic_about=0x7f0700b2;
    public static int ic_arrow_insert=0x7f0700b4;
    public static int ic_back=0x7f0700b5;
    public static int ic_check=0x7f0700bc;
    public static int ic_close=0x7f0700bf;
    public static int ic_delete=0x7f0700c0;
    public static int ic_download=0x7f0700c1;
    public static int ic_email=0x7f0700c2;
    public static int ic_equalizer=0x7f0700c3;
    public static int ic_forward_10=0x7f0700c4;
    public static int ic_heart=0x7f0700c5;
    public static int ic_heart_filled=0x7f0700c6;
    public static int ic_history=0x7f0700c7;
    public static int ic_info=0x7f0700c8;
    public static int ic_library=0x7f0700ca;
    public static int ic_lyrics=0x7f0700cb;
    public static int ic_menu=0x7f0700cf;
    public static int ic_mic=0x7f0700d0;
    public static int ic_more_vert=0x7f0700d1;
    public static int ic_music_note=0x7f0700d6;
    public static int ic_next=0x7f0700d7;
    public static int ic_pause=0x7f0700d8;
    public static int ic_pause_large=0x7f0700d9;
    public static int ic_play=0x7f0700da;
    public static int ic_play_large=0x7f0700db;
    public static int ic_playing=0x7f0700dc;
    public static int ic_playlist_add=0x7f0700dd;
    public static int ic_previous=0x7f0700de;
    public static int ic_queue=0x7f0700df;
    public static int ic_refresh=0x7f0700e0;
    public static int ic_repeat=0x7f0700e1;
    public static int ic_repeat_one=0x7f0700e2;
    public static int ic_ringtone=0x7f0700e3;
    public static int ic_search=0x7f0700e4;
    public static int ic_settings=0x7f0700e6;
    public static int ic_share=0x7f0700e7;
    public static int ic_shuffle=0x7f0700e8;
    public static int ic_sort=0x7f0700e9;
    public static int ic_speed=0x7f0700ea;
    public static int ic_timer=0x7f0700eb;
    public static int ic_trending=0x7f0700ec;
    public static int seekbar_progress_player=0x7f070135;
    public static int seekbar_thumb_player=0x7f070136;
    public static int tab_selector=0x7f070137;

    private drawable() {}
  }
  public static final class id {
    public static int appBarLayout=0x7f080053;
    public static int btnBack=0x7f080066;
    public static int btnClearHistory=0x7f080067;
    public static int btnClearLocalSearch=0x7f080068;
    public static int btnCloseDetails=0x7f080069;
    public static int btnContactDeveloper=0x7f08006a;
    public static int btnCreatePlaylist=0x7f08006b;
    public static int btnDeleteRecent=0x7f08006c;
    public static int btnDoSearch=0x7f08006d;
    public static int btnDownload=0x7f08006e;
    public static int btnDownloadBackground=0x7f08006f;
    public static int btnEqualizer=0x7f080070;
    public static int btnFavorite=0x7f080071;
    public static int btnLocalSearchToggle=0x7f080072;
    public static int btnLocalSongs=0x7f080073;
    public static int btnLyrics=0x7f080074;
    public static int btnMiniNext=0x7f080075;
    public static int btnMiniPlayPause=0x7f080076;
    public static int btnMiniPrevious=0x7f080077;
    public static int btnNext=0x7f080078;
    public static int btnNotifOk=0x7f080079;
    public static int btnPlayMode=0x7f08007a;
    public static int btnPlayPause=0x7f08007b;
    public static int btnPrevious=0x7f08007c;
    public static int btnQueue=0x7f08007d;
    public static int btnScanFromEmpty=0x7f08007e;
    public static int btnSearch=0x7f08007f;
    public static int btnShareApp=0x7f080080;
    public static int btnSleepTimerBar=0x7f080081;
    public static int btnSongMore=0x7f080082;
    public static int btnSort=0x7f080083;
    public static int btnVoiceSearch=0x7f080084;
    public static int chipAll=0x7f080095;
    public static int chipFavorites=0x7f080096;
    public static int chipGroupHistory=0x7f080097;
    public static int chipGroupTrending=0x7f080098;
    public static int chipPlaylists=0x7f080099;
    public static int chipRecent=0x7f08009a;
    public static int dividerRecent=0x7f0800c8;
    public static int drawerLayout=0x7f0800d1;
    public static int etLocalSearch=0x7f0800e1;
    public static int etSearch=0x7f0800e2;
    public static int group_bottom=0x7f0800fd;
    public static int ivActiveThumb=0x7f080118;
    public static int ivMiniArt=0x7f080119;
    public static int ivPlayerArt=0x7f08011a;
    public static int ivPlayerBackground=0x7f08011b;
    public static int ivQueuePlaying=0x7f08011c;
    public static int ivRecentThumb=0x7f08011d;
    public static int ivSongIcon=0x7f08011e;
    public static int ivSuggestionArrow=0x7f08011f;
    public static int ivSuggestionIcon=0x7f080120;
    public static int ivThumbnail=0x7f080121;
    public static int layoutActiveDownloads=0x7f080126;
    public static int layoutDetails=0x7f080127;
    public static int layoutDownloadItems=0x7f080128;
    public static int layoutEmpty=0x7f080129;
    public static int layoutEmptyState=0x7f08012a;
    public static int layoutFilterChips=0x7f08012b;
    public static int layoutHistoryHeader=0x7f08012c;
    public static int layoutLocalSearch=0x7f08012d;
    public static int layoutRecentDownloads=0x7f08012e;
    public static int layoutRecentHeader=0x7f08012f;
    public static int layoutSearch=0x7f080130;
    public static int layoutSearchLanding=0x7f080131;
    public static int layoutSongCount=0x7f080132;
    public static int miniPlayerLayout=0x7f08015b;
    public static int navView=0x7f08017b;
    public static int nav_about=0x7f08017c;
    public static int nav_downloads=0x7f08017d;
    public static int nav_scan_device=0x7f08017e;
    public static int nav_settings=0x7f08017f;
    public static int progressBar=0x7f0801b6;
    public static int progressBarDialog=0x7f0801b7;
    public static int progressDownloadItem=0x7f0801b8;
    public static int rowArtist=0x7f0801c5;
    public static int rowBitrate=0x7f0801c6;
    public static int rowDuration=0x7f0801c7;
    public static int rowFormat=0x7f0801c8;
    public static int rowPath=0x7f0801c9;
    public static int rowSize=0x7f0801ca;
    public static int rowTitle=0x7f0801cb;
    public static int rvLocalSongs=0x7f0801cd;
    public static int rvPlaylists=0x7f0801ce;
    public static int rvQueue=0x7f0801cf;
    public static int rvSearchResults=0x7f0801d0;
    public static int rvSearchSuggestions=0x7f0801d1;
    public static int scrollRecentDownloads=0x7f0801da;
    public static int seekBar=0x7f0801e7;
    public static int settingFormat=0x7f0801eb;
    public static int settingQuality=0x7f0801ec;
    public static int settingStorage=0x7f0801ed;
    public static int settingTheme=0x7f0801ee;
    public static int swipeRefreshSearch=0x7f080216;
    public static int tabDivider=0x7f080217;
    public static int tabLayout=0x7f080218;
    public static int toolbar=0x7f08023c;
    public static int toolbarAbout=0x7f08023d;
    public static int toolbarSettings=0x7f08023e;
    public static int tvActiveLabel=0x7f08024a;
    public static int tvCopyright=0x7f08024b;
    public static int tvCurrentTime=0x7f08024c;
    public static int tvDetailLabel=0x7f08024d;
    public static int tvDetailValue=0x7f08024e;
    public static int tvDialogPercent=0x7f08024f;
    public static int tvDialogSongName=0x7f080250;
    public static int tvDialogTitle=0x7f080251;
    public static int tvDownloadItemLocation=0x7f080252;
    public static int tvDownloadItemPercent=0x7f080253;
    public static int tvDownloadItemTitle=0x7f080254;
    public static int tvDownloadStatus=0x7f080255;
    public static int tvEmpty=0x7f080256;
    public static int tvFormatValue=0x7f080257;
    public static int tvMiniTitle=0x7f080258;
    public static int tvNoDownloads=0x7f080259;
    public static int tvNotifHeading=0x7f08025a;
    public static int tvNotifMessage=0x7f08025b;
    public static int tvPlayerArtist=0x7f08025c;
    public static int tvPlayerTitle=0x7f08025d;
    public static int tvPlaylistCount=0x7f08025e;
    public static int tvPlaylistName=0x7f08025f;
    public static int tvQualityValue=0x7f080260;
    public static int tvQueueCount=0x7f080261;
    public static int tvQueueIndex=0x7f080262;
    public static int tvQueueTitle=0x7f080263;
    public static int tvRecentDownloadArtist=0x7f080264;
    public static int tvRecentDownloadTitle=0x7f080265;
    public static int tvRecentLabel=0x7f080266;
    public static int tvResultArtist=0x7f080267;
    public static int tvResultDuration=0x7f080268;
    public static int tvResultTitle=0x7f080269;
    public static int tvSectionTitle=0x7f08026a;
    public static int tvSleepTimerStatus=0x7f08026b;
    public static int tvSongArtist=0x7f08026c;
    public static int tvSongCount=0x7f08026d;
    public static int tvSongDuration=0x7f08026e;
    public static int tvSongTitle=0x7f08026f;
    public static int tvStorageValue=0x7f080270;
    public static int tvSuggestion=0x7f080271;
    public static int tvThemeValue=0x7f080272;
    public static int tvTotalTime=0x7f080273;
    public static int tvTrendingLabel=0x7f080274;

    private id() {}
  }
  public static final class layout {
    public static int activity_about=0x7f0b001c;
    public static int activity_downloads=0x7f0b001d;
    public static int activity_main=0x7f0b001e;
    public static int activity_player=0x7f0b001f;
    public static int activity_settings=0x7f0b0020;
    public static int dialog_active_downloads=0x7f0b0031;
    public static int dialog_download=0x7f0b0032;
    public static int dialog_playlists=0x7f0b0033;
    public static int dialog_queue=0x7f0b0034;
    public static int dialog_server_notification=0x7f0b0035;
    public static int dialog_song_details=0x7f0b0036;
    public static int item_active_download=0x7f0b0039;
    public static int item_active_download_full=0x7f0b003a;
    public static int item_detail_row=0x7f0b003b;
    public static int item_local_song=0x7f0b003c;
    public static int item_playlist_select=0x7f0b003d;
    public static int item_queue=0x7f0b003e;
    public static int item_recent_download=0x7f0b003f;
    public static int item_search_result=0x7f0b0040;
    public static int item_search_suggestion=0x7f0b0041;
    public static int nav_drawer_header=0x7f0b0075;

    private layout() {}
  }
  public static final class menu {
    public static int nav_drawer_menu=0x7f0d0000;

    private menu() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_round=0x7f0e0001;

    private mipmap() {}
  }
  public static final class string {
    public static int app_name=0x7f11001c;
    public static int gcm_defaultSenderId=0x7f110050;
    public static int google_api_key=0x7f110051;
    public static int google_app_id=0x7f110052;
    public static int google_crash_reporting_api_key=0x7f110053;
    public static int google_storage_bucket=0x7f110054;
    public static int project_id=0x7f1100c1;
    private string() {}
  }
  public static final class style {
    public static int NavDrawerItem=0x7f120136;
    public static int Theme_Velmetro=0x7f120227;
    public static int Theme_Velmetro_Amoled=0x7f120228;
    public static int Theme_Velmetro_Dialog=0x7f120229;
    public static int Theme_Velmetro_Dialog_Button=0x7f12022a;
    public static int Theme_Velmetro_Light=0x7f12022b;
    public static int Theme_Velmetro_Midnight=0x7f12022c;
    public static int ToolbarTitle=0x7f1202ef;
    private style() {}
  }
  public static final class xml {
    public static int file_paths=0x7f140000;
    public static int network_security_config=0x7f140001;

    private xml() {}
  }
}
