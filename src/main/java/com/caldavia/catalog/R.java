package com.caldavia.catalog;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int barq_amber = 0x7f060021;

        public static int barq_bg = 0x7f060022;

        public static int barq_black = 0x7f060023;

        public static int barq_border = 0x7f060024;

        public static int barq_gold_1 = 0x7f060025;

        public static int barq_gold_2 = 0x7f060026;

        public static int barq_gold_soft = 0x7f060027;

        public static int barq_green = 0x7f060028;

        public static int barq_muted = 0x7f060029;

        public static int barq_surface = 0x7f06002a;

        public static int barq_surface_2 = 0x7f06002b;

        public static int barq_text = 0x7f06002c;

        public static int bg_dark = 0x7f06002d;

        public static int danger = 0x7f06003c;

        public static int emerald = 0x7f060067;

        public static int gold_1 = 0x7f060074;

        public static int gold_2 = 0x7f060075;

        public static int ic_launcher_background = 0x7f060078;

        public static int icon_bg_black = 0x7f060079;

        public static int sun_bg = 0x7f060319;

        public static int sun_border = 0x7f06031a;

        public static int sun_gold_accent = 0x7f06031b;

        public static int sun_gold_soft = 0x7f06031c;

        public static int sun_gold_text = 0x7f06031d;

        public static int sun_muted = 0x7f06031e;

        public static int sun_surface = 0x7f06031f;

        public static int sun_surface_2 = 0x7f060320;

        public static int sun_text = 0x7f060321;

        public static int surface_card = 0x7f060322;

        public static int surface_dark = 0x7f060323;

        public static int text_muted = 0x7f06032a;

        public static int text_primary = 0x7f06032b;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_action_card = 0x7f080079;

        public static int bg_action_card_sun = 0x7f08007a;

        public static int bg_action_icon = 0x7f08007b;

        public static int bg_action_icon_sun = 0x7f08007c;

        public static int bg_call_button = 0x7f08007d;

        public static int bg_call_button_sun = 0x7f08007e;

        public static int bg_card_dark = 0x7f08007f;

        public static int bg_catalog_featured_btn = 0x7f080080;

        public static int bg_catalog_featured_btn_sun = 0x7f080081;

        public static int bg_catalog_icon_dark = 0x7f080082;

        public static int bg_catalog_icon_sun = 0x7f080083;

        public static int bg_catalog_promo_box = 0x7f080084;

        public static int bg_channel_active = 0x7f080085;

        public static int bg_channel_active_sun = 0x7f080086;

        public static int bg_channel_normal = 0x7f080087;

        public static int bg_channel_normal_sun = 0x7f080088;

        public static int bg_contact_card = 0x7f080089;

        public static int bg_contact_card_sun = 0x7f08008a;

        public static int bg_fab_menu = 0x7f08008b;

        public static int bg_fav_heart_active = 0x7f08008c;

        public static int bg_fav_heart_active_sun = 0x7f08008d;

        public static int bg_fav_heart_idle = 0x7f08008e;

        public static int bg_fav_heart_idle_sun = 0x7f08008f;

        public static int bg_gold_badge = 0x7f080090;

        public static int bg_gold_badge_sun = 0x7f080091;

        public static int bg_gold_btn = 0x7f080092;

        public static int bg_gold_button = 0x7f080093;

        public static int bg_gold_button_sun = 0x7f080094;

        public static int bg_hero_card = 0x7f080095;

        public static int bg_hero_card_sun = 0x7f080096;

        public static int bg_icon_net_sun = 0x7f080097;

        public static int bg_icon_pkg_sun = 0x7f080098;

        public static int bg_icon_reels_sun = 0x7f080099;

        public static int bg_icon_tv_sun = 0x7f08009a;

        public static int bg_logo_frame = 0x7f08009b;

        public static int bg_logo_frame_sun = 0x7f08009c;

        public static int bg_match_card_sun = 0x7f08009d;

        public static int bg_menu_item = 0x7f08009e;

        public static int bg_menu_item_gold = 0x7f08009f;

        public static int bg_menu_item_gold_sun = 0x7f0800a0;

        public static int bg_menu_item_sun = 0x7f0800a1;

        public static int bg_mode_pill_active = 0x7f0800a2;

        public static int bg_mode_pill_active_sun = 0x7f0800a3;

        public static int bg_mode_switch_track = 0x7f0800a4;

        public static int bg_mode_switch_track_sun = 0x7f0800a5;

        public static int bg_pill_added = 0x7f0800a6;

        public static int bg_pill_amber_sun = 0x7f0800a7;

        public static int bg_pill_dark = 0x7f0800a8;

        public static int bg_pill_fav_active = 0x7f0800a9;

        public static int bg_pill_fav_active_sun = 0x7f0800aa;

        public static int bg_pill_fav_idle = 0x7f0800ab;

        public static int bg_pill_fav_idle_sun = 0x7f0800ac;

        public static int bg_pill_gold = 0x7f0800ad;

        public static int bg_pill_light = 0x7f0800ae;

        public static int bg_pill_obsidian = 0x7f0800af;

        public static int bg_pkg_card = 0x7f0800b0;

        public static int bg_pkg_card_sun = 0x7f0800b1;

        public static int bg_reel_card_light = 0x7f0800b2;

        public static int bg_reel_controls_bar = 0x7f0800b3;

        public static int bg_reel_gradient = 0x7f0800b4;

        public static int bg_reel_play_circle = 0x7f0800b5;

        public static int bg_reel_scrim_full = 0x7f0800b6;

        public static int bg_reel_scrim_light = 0x7f0800b7;

        public static int bg_reel_video_frame = 0x7f0800b8;

        public static int bg_reel_video_frame_sun = 0x7f0800b9;

        public static int bg_search_input = 0x7f0800ba;

        public static int bg_search_input_sun = 0x7f0800bb;

        public static int bg_secondary_btn = 0x7f0800bc;

        public static int bg_secondary_btn_sun = 0x7f0800bd;

        public static int bg_share_btn = 0x7f0800be;

        public static int bg_sheet_card = 0x7f0800bf;

        public static int bg_sheet_dark = 0x7f0800c0;

        public static int bg_sheet_item = 0x7f0800c1;

        public static int bg_sheet_item_sun = 0x7f0800c2;

        public static int bg_sheet_sun = 0x7f0800c3;

        public static int bg_splash_root = 0x7f0800c4;

        public static int bg_topbar_btn = 0x7f0800c5;

        public static int bg_topbar_btn_sun = 0x7f0800c6;

        public static int bg_wa_button = 0x7f0800c7;

        public static int bg_wa_button_sun = 0x7f0800c8;

        public static int bg_wifi_off = 0x7f0800c9;

        public static int bg_wifi_off_sun = 0x7f0800ca;

        public static int bg_wifi_on = 0x7f0800cb;

        public static int bg_wifi_on_sun = 0x7f0800cc;

        public static int ic_sc_catalog = 0x7f08013a;

        public static int ic_sc_network = 0x7f08013b;

        public static int ic_sc_packages = 0x7f08013c;

        public static int ic_shortcut_live = 0x7f08013e;

        public static int ic_stat_barq = 0x7f08013f;

        public static int logo_barq = 0x7f080141;
    }

    public static final class id {
        private id() {}

        public static int appUpdateHandle = 0x7f0a004b;

        public static int appUpdateIcon = 0x7f0a004c;

        public static int appUpdateProgressBar = 0x7f0a004d;

        public static int appUpdateProgressBox = 0x7f0a004e;

        public static int appUpdateSheetRoot = 0x7f0a004f;

        public static int arrowCatalogHero = 0x7f0a0051;

        public static int badgeSheetOfflineStatus = 0x7f0a0058;

        public static int badgeSheetOnlineStatus = 0x7f0a0059;

        public static int badgeSheetSyncStatus = 0x7f0a005a;

        public static int btnAppUpdateBrowser = 0x7f0a0062;

        public static int btnAppUpdateLater = 0x7f0a0063;

        public static int btnAppUpdateNow = 0x7f0a0064;

        public static int btnCatalogUpdateDismiss = 0x7f0a0065;

        public static int btnCatalogUpdateNow = 0x7f0a0066;

        public static int btnChFav = 0x7f0a0067;

        public static int btnCloseNavDrawer = 0x7f0a0068;

        public static int btnCloseTrailer = 0x7f0a0069;

        public static int btnDrawerNetCall = 0x7f0a006a;

        public static int btnDrawerNetWa = 0x7f0a006b;

        public static int btnExitFs = 0x7f0a006c;

        public static int btnFsMute = 0x7f0a006d;

        public static int btnFsPlayPause = 0x7f0a006e;

        public static int btnFsQuality = 0x7f0a006f;

        public static int btnKidsLock = 0x7f0a0070;

        public static int btnKidsUnlock = 0x7f0a0071;

        public static int btnLiveBack = 0x7f0a0072;

        public static int btnLiveFullscreen = 0x7f0a0073;

        public static int btnLivePip = 0x7f0a0074;

        public static int btnLiveRefresh = 0x7f0a0075;

        public static int btnModeOffline = 0x7f0a0076;

        public static int btnModeOnline = 0x7f0a0077;

        public static int btnNetBack = 0x7f0a0078;

        public static int btnNetReload = 0x7f0a0079;

        public static int btnNoticeBack = 0x7f0a007a;

        public static int btnNoticeContactCall = 0x7f0a007b;

        public static int btnNoticeContactWa = 0x7f0a007c;

        public static int btnNoticeDownloadOffline = 0x7f0a007d;

        public static int btnOnlineBackHome = 0x7f0a007e;

        public static int btnOnlineErrPickFile = 0x7f0a007f;

        public static int btnOnlineMenu = 0x7f0a0080;

        public static int btnOpenExternalYt = 0x7f0a0081;

        public static int btnOpenOnlineCatalog = 0x7f0a0082;

        public static int btnOpenWifiSettings = 0x7f0a0083;

        public static int btnPickFolder = 0x7f0a0084;

        public static int btnPkgBack = 0x7f0a0085;

        public static int btnPkgSupportCall = 0x7f0a0086;

        public static int btnPkgSupportWa = 0x7f0a0087;

        public static int btnPlayerRetry = 0x7f0a0088;

        public static int btnPortalMenu = 0x7f0a0089;

        public static int btnPortalThemeToggle = 0x7f0a008a;

        public static int btnReelAddCart = 0x7f0a008b;

        public static int btnReelFullscreen = 0x7f0a008c;

        public static int btnReelMute = 0x7f0a008d;

        public static int btnReelOpenDetails = 0x7f0a008e;

        public static int btnReelOpenYt = 0x7f0a008f;

        public static int btnReelPlayPause = 0x7f0a0090;

        public static int btnReelsBack = 0x7f0a0091;

        public static int btnReelsExitFs = 0x7f0a0092;

        public static int btnReelsNext = 0x7f0a0093;

        public static int btnRetryNetwork = 0x7f0a0094;

        public static int btnRetryOnlineCatalog = 0x7f0a0095;

        public static int btnSheetDownloadOffline = 0x7f0a0096;

        public static int btnSheetModeOffline = 0x7f0a0097;

        public static int btnSheetModeOnline = 0x7f0a0098;

        public static int btnSyncCancel = 0x7f0a0099;

        public static int btnSyncPrimary = 0x7f0a009a;

        public static int cardOpenCatalog = 0x7f0a009e;

        public static int cardOpenNetwork = 0x7f0a009f;

        public static int cardOpenPackages = 0x7f0a00a0;

        public static int cardPortalLiveTv = 0x7f0a00a1;

        public static int cardPortalReels = 0x7f0a00a2;

        public static int catTabsRow = 0x7f0a00a3;

        public static int catTabsScroll = 0x7f0a00a4;

        public static int catalogContainer = 0x7f0a00a5;

        public static int catalogLoadingOverlay = 0x7f0a00a6;

        public static int catalogLoadingText = 0x7f0a00a7;

        public static int catalogModeHandle = 0x7f0a00a8;

        public static int catalogModeSheetRoot = 0x7f0a00a9;

        public static int catalogModeSwitchTrack = 0x7f0a00aa;

        public static int catalogNoticeView = 0x7f0a00ab;

        public static int catalogOnlineErrorBox = 0x7f0a00ac;

        public static int catalogProgress = 0x7f0a00ad;

        public static int catalogTopBarDivider = 0x7f0a00ae;

        public static int catalogUpdateBanner = 0x7f0a00af;

        public static int catalogWebView = 0x7f0a00b0;

        public static int chCard = 0x7f0a00b6;

        public static int chGroupPill = 0x7f0a00b7;

        public static int chName = 0x7f0a00b8;

        public static int chPlayBadge = 0x7f0a00b9;

        public static int chSub = 0x7f0a00ba;

        public static int channelsRecycler = 0x7f0a00bd;

        public static int chkRememberCatalogMode = 0x7f0a00c0;

        public static int drawerArchiveInfo = 0x7f0a00ed;

        public static int drawerBtnAppUpdate = 0x7f0a00ee;

        public static int drawerBtnHome = 0x7f0a00ef;

        public static int drawerBtnLiveTv = 0x7f0a00f0;

        public static int drawerBtnNewest = 0x7f0a00f1;

        public static int drawerBtnOnlineCatalog = 0x7f0a00f2;

        public static int drawerBtnPortalHome = 0x7f0a00f3;

        public static int drawerBtnReels = 0x7f0a00f4;

        public static int drawerBtnReload = 0x7f0a00f5;

        public static int drawerBtnShareApk = 0x7f0a00f6;

        public static int drawerBtnShareCatalog = 0x7f0a00f7;

        public static int drawerBtnSpotlight = 0x7f0a00f8;

        public static int drawerBtnSyncOffline = 0x7f0a00f9;

        public static int drawerBtnUpdate = 0x7f0a00fa;

        public static int drawerCatalogSection = 0x7f0a00fb;

        public static int drawerCategoriesContainer = 0x7f0a00fc;

        public static int drawerDividerMid = 0x7f0a00fd;

        public static int drawerDividerTop = 0x7f0a00fe;

        public static int drawerHeaderBox = 0x7f0a00ff;

        public static int drawerInfoBox = 0x7f0a0100;

        public static int drawerLayout = 0x7f0a0101;

        public static int drawerLogoFrame = 0x7f0a0102;

        public static int drawerNetContactBox = 0x7f0a0103;

        public static int drawerPortalAppUpdate = 0x7f0a0104;

        public static int drawerPortalPickFile = 0x7f0a0105;

        public static int drawerPortalSection = 0x7f0a0106;

        public static int drawerPortalShareApk = 0x7f0a0107;

        public static int drawerPortalShareCatalog = 0x7f0a0108;

        public static int drawerPortalSyncOffline = 0x7f0a0109;

        public static int exoPlayerView = 0x7f0a011a;

        public static int fsControlsBar = 0x7f0a0160;

        public static int fsSeekBar = 0x7f0a0161;

        public static int fsTimeTv = 0x7f0a0162;

        public static int iconCatalogHero = 0x7f0a0172;

        public static int iconPortalLiveTv = 0x7f0a0173;

        public static int iconPortalNetwork = 0x7f0a0174;

        public static int iconPortalPackages = 0x7f0a0175;

        public static int iconPortalReels = 0x7f0a0176;

        public static int iconSheetOffline = 0x7f0a0177;

        public static int iconSheetOnline = 0x7f0a0178;

        public static int iconSheetSync = 0x7f0a0179;

        public static int kidsLockOverlay = 0x7f0a0188;

        public static int liveBrowseArea = 0x7f0a0193;

        public static int liveListStatus = 0x7f0a0194;

        public static int liveRoot = 0x7f0a0195;

        public static int liveSearchInput = 0x7f0a0196;

        public static int liveSubtitleTv = 0x7f0a0197;

        public static int liveTitleTv = 0x7f0a0198;

        public static int liveTopBar = 0x7f0a0199;

        public static int liveWebView = 0x7f0a019a;

        public static int matchesRow = 0x7f0a019f;

        public static int matchesScroll = 0x7f0a01a0;

        public static int navDrawer = 0x7f0a01da;

        public static int netOfflineCard = 0x7f0a01e2;

        public static int netOfflineIcon = 0x7f0a01e3;

        public static int netTopBar = 0x7f0a01e4;

        public static int networkLoadingOverlay = 0x7f0a01e5;

        public static int networkOfflineBox = 0x7f0a01e6;

        public static int networkProgress = 0x7f0a01e7;

        public static int networkView = 0x7f0a01e8;

        public static int networkWebView = 0x7f0a01e9;

        public static int noticeLogoFrame = 0x7f0a01ee;

        public static int noticeMainCard = 0x7f0a01ef;

        public static int noticeMediaPhoneTap = 0x7f0a01f0;

        public static int noticeRoot = 0x7f0a01f1;

        public static int noticeTopBar = 0x7f0a01f2;

        public static int onlineCatalogBar = 0x7f0a01f9;

        public static int packagesView = 0x7f0a020a;

        public static int pkgCardsContainer = 0x7f0a0217;

        public static int pkgPosCard = 0x7f0a0218;

        public static int pkgTopBar = 0x7f0a0219;

        public static int playerContainer = 0x7f0a021a;

        public static int playerErrorOverlay = 0x7f0a021b;

        public static int playerErrorText = 0x7f0a021c;

        public static int playerIdleOverlay = 0x7f0a021d;

        public static int playerSpinner = 0x7f0a021e;

        public static int portalEntertainmentRow = 0x7f0a0220;

        public static int portalFooterStrip = 0x7f0a0221;

        public static int portalHeroCard = 0x7f0a0222;

        public static int portalLogoFrame = 0x7f0a0223;

        public static int portalScrollRoot = 0x7f0a0224;

        public static int portalView = 0x7f0a0225;

        public static int reelAmbientBg = 0x7f0a022e;

        public static int reelCatBadge = 0x7f0a022f;

        public static int reelCenterPlayIcon = 0x7f0a0230;

        public static int reelControlsBar = 0x7f0a0231;

        public static int reelErrorBadge = 0x7f0a0232;

        public static int reelGenresLine = 0x7f0a0233;

        public static int reelInfoCard = 0x7f0a0234;

        public static int reelMetaBadge = 0x7f0a0235;

        public static int reelOverview = 0x7f0a0236;

        public static int reelPageRoot = 0x7f0a0237;

        public static int reelRatingBadge = 0x7f0a0238;

        public static int reelScrimView = 0x7f0a0239;

        public static int reelSeekBar = 0x7f0a023a;

        public static int reelSpinner = 0x7f0a023b;

        public static int reelSwipeHint = 0x7f0a023c;

        public static int reelThumbPreview = 0x7f0a023d;

        public static int reelTimeTv = 0x7f0a023e;

        public static int reelTitle = 0x7f0a023f;

        public static int reelTouchOverlay = 0x7f0a0240;

        public static int reelVideoCard = 0x7f0a0241;

        public static int reelVideoSlot = 0x7f0a0242;

        public static int reelsEmptyBox = 0x7f0a0243;

        public static int reelsEmptyText = 0x7f0a0244;

        public static int reelsFilterRow = 0x7f0a0245;

        public static int reelsFsCenterPlay = 0x7f0a0246;

        public static int reelsFsControlsBar = 0x7f0a0247;

        public static int reelsFsOverlay = 0x7f0a0248;

        public static int reelsFsSpinner = 0x7f0a0249;

        public static int reelsFsTouchOverlay = 0x7f0a024a;

        public static int reelsFsVideoSlot = 0x7f0a024b;

        public static int reelsInitSpinner = 0x7f0a024c;

        public static int reelsPager = 0x7f0a024d;

        public static int reelsRoot = 0x7f0a024e;

        public static int reelsSubFilterRow = 0x7f0a024f;

        public static int reelsSubFilterScroll = 0x7f0a0250;

        public static int reelsTitleTv = 0x7f0a0251;

        public static int reelsTopOverlay = 0x7f0a0252;

        public static int rootContainer = 0x7f0a0259;

        public static int rowRememberCatalogMode = 0x7f0a025b;

        public static int serversRow = 0x7f0a0274;

        public static int serversScroll = 0x7f0a0275;

        public static int splashLoader = 0x7f0a0284;

        public static int splashLogoBox = 0x7f0a0285;

        public static int splashOverlay = 0x7f0a0286;

        public static int splashTextGroup = 0x7f0a0287;

        public static int spotlightInput = 0x7f0a028a;

        public static int spotlightResults = 0x7f0a028b;

        public static int spotlightStatus = 0x7f0a028c;

        public static int subGroupRow = 0x7f0a029d;

        public static int subGroupScroll = 0x7f0a029e;

        public static int syncCheckingRow = 0x7f0a02a2;

        public static int syncInfoBox = 0x7f0a02a3;

        public static int syncProgressBar = 0x7f0a02a4;

        public static int syncProgressBox = 0x7f0a02a5;

        public static int syncSheetHandle = 0x7f0a02a6;

        public static int syncSheetRoot = 0x7f0a02a7;

        public static int trailerProgress = 0x7f0a02cf;

        public static int trailerWebView = 0x7f0a02d0;

        public static int txtAppUpdateBadge = 0x7f0a02dc;

        public static int txtAppUpdateDesc = 0x7f0a02dd;

        public static int txtAppUpdateProgress = 0x7f0a02de;

        public static int txtAppUpdateTitle = 0x7f0a02df;

        public static int txtCatalogHeroSub = 0x7f0a02e0;

        public static int txtCatalogHeroTitle = 0x7f0a02e1;

        public static int txtCatalogModeSub = 0x7f0a02e2;

        public static int txtCatalogModeTitle = 0x7f0a02e3;

        public static int txtCatalogUpdateInfo = 0x7f0a02e4;

        public static int txtDrawerBrandTitle = 0x7f0a02e5;

        public static int txtDrawerHours = 0x7f0a02e6;

        public static int txtDrawerLocation = 0x7f0a02e7;

        public static int txtDrawerNetLabel = 0x7f0a02e8;

        public static int txtDrawerNetPhone = 0x7f0a02e9;

        public static int txtDrawerToolsHeader = 0x7f0a02ea;

        public static int txtNetBarTitle = 0x7f0a02eb;

        public static int txtNetLoading = 0x7f0a02ec;

        public static int txtNetOfflineDesc = 0x7f0a02ed;

        public static int txtNetOfflineTitle = 0x7f0a02ee;

        public static int txtNetStatus = 0x7f0a02ef;

        public static int txtNoticeBadge = 0x7f0a02f0;

        public static int txtNoticeBarTitle = 0x7f0a02f1;

        public static int txtNoticeDesc = 0x7f0a02f2;

        public static int txtNoticeHint = 0x7f0a02f3;

        public static int txtNoticeMediaLabel = 0x7f0a02f4;

        public static int txtNoticeMediaPhone = 0x7f0a02f5;

        public static int txtNoticeTitle = 0x7f0a02f6;

        public static int txtOnlineErrDesc = 0x7f0a02f7;

        public static int txtOnlineErrDetail = 0x7f0a02f8;

        public static int txtOnlineErrTitle = 0x7f0a02f9;

        public static int txtPkgBarTitle = 0x7f0a02fa;

        public static int txtPkgHeaderTitle = 0x7f0a02fb;

        public static int txtPkgSubtitle = 0x7f0a02fc;

        public static int txtPortalBadge = 0x7f0a02fd;

        public static int txtPortalDrawerSec2 = 0x7f0a02fe;

        public static int txtPortalFooterInfo = 0x7f0a02ff;

        public static int txtPortalLiveTvSub = 0x7f0a0300;

        public static int txtPortalLiveTvTitle = 0x7f0a0301;

        public static int txtPortalNetworkTitle = 0x7f0a0302;

        public static int txtPortalPackagesSub = 0x7f0a0303;

        public static int txtPortalPackagesTitle = 0x7f0a0304;

        public static int txtPortalReelsSub = 0x7f0a0305;

        public static int txtPortalReelsTitle = 0x7f0a0306;

        public static int txtPortalTitle = 0x7f0a0307;

        public static int txtPosDesc = 0x7f0a0308;

        public static int txtPosNote = 0x7f0a0309;

        public static int txtPosTitle = 0x7f0a030a;

        public static int txtRememberHint = 0x7f0a030b;

        public static int txtRememberLabel = 0x7f0a030c;

        public static int txtSheetNeedOfflineFile = 0x7f0a030d;

        public static int txtSheetOfflineDesc = 0x7f0a030e;

        public static int txtSheetOfflineTitle = 0x7f0a030f;

        public static int txtSheetOnlineDesc = 0x7f0a0310;

        public static int txtSheetOnlineTitle = 0x7f0a0311;

        public static int txtSheetSyncDesc = 0x7f0a0312;

        public static int txtSheetSyncTitle = 0x7f0a0313;

        public static int txtSyncChecking = 0x7f0a0314;

        public static int txtSyncDeleteLocal = 0x7f0a0315;

        public static int txtSyncDetails = 0x7f0a0316;

        public static int txtSyncFileStatus = 0x7f0a0317;

        public static int txtSyncPercent = 0x7f0a0318;

        public static int txtSyncSubtitle = 0x7f0a0319;

        public static int txtSyncSummary = 0x7f0a031a;

        public static int txtSyncTitle = 0x7f0a031b;

        public static int txtWifiStatusPill = 0x7f0a031c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_live_tv = 0x7f0d001c;

        public static int activity_main = 0x7f0d001d;

        public static int activity_reels = 0x7f0d001e;

        public static int dialog_app_update = 0x7f0d002f;

        public static int dialog_catalog_mode = 0x7f0d0030;

        public static int dialog_offline_sync = 0x7f0d0031;

        public static int dialog_spotlight_search = 0x7f0d0032;

        public static int dialog_trailer = 0x7f0d0033;

        public static int item_live_channel = 0x7f0d0040;

        public static int item_reel_page = 0x7f0d0041;

        public static int view_catalog_notice = 0x7f0d0088;

        public static int view_network_login = 0x7f0d0089;

        public static int view_packages = 0x7f0d008a;

        public static int view_portal_home = 0x7f0d008b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_foreground = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;

        public static int btn_catalog_sub = 0x7f110024;

        public static int btn_catalog_title = 0x7f110025;

        public static int btn_network_sub = 0x7f110026;

        public static int btn_network_title = 0x7f110027;

        public static int btn_packages_sub = 0x7f110028;

        public static int btn_packages_title = 0x7f110029;

        public static int btn_share_app = 0x7f11002a;

        public static int catalog_missing_badge = 0x7f110032;

        public static int catalog_missing_desc = 0x7f110033;

        public static int catalog_missing_title = 0x7f110034;

        public static int catalog_promo_msg = 0x7f110035;

        public static int contact_header = 0x7f11003a;

        public static int contact_location = 0x7f11003b;

        public static int contact_media_label = 0x7f11003c;

        public static int contact_media_phone = 0x7f11003d;

        public static int contact_net_label = 0x7f11003e;

        public static int contact_net_phone = 0x7f11003f;

        public static int copy_hint = 0x7f110040;

        public static int menu_catalog_home = 0x7f1100a5;

        public static int menu_change_folder = 0x7f1100a6;

        public static int menu_portal_home = 0x7f1100a7;

        public static int menu_reload = 0x7f1100a8;

        public static int net_offline_desc = 0x7f1100e7;

        public static int net_offline_title = 0x7f1100e8;

        public static int net_open_wifi = 0x7f1100e9;

        public static int net_retry = 0x7f1100ea;

        public static int online_catalog_btn = 0x7f1100eb;

        public static int online_catalog_hint = 0x7f1100ec;

        public static int packages_subtitle = 0x7f1100ed;

        public static int pick_folder_btn = 0x7f1100f3;

        public static int pick_folder_hint = 0x7f1100f4;

        public static int portal_badge = 0x7f1100f5;

        public static int portal_hours = 0x7f1100f6;

        public static int pos_desc = 0x7f1100f7;

        public static int pos_support_note = 0x7f1100f8;

        public static int pos_title = 0x7f1100f9;

        public static int sc_catalog_long = 0x7f1100fa;

        public static int sc_catalog_short = 0x7f1100fb;

        public static int sc_live_long = 0x7f1100fc;

        public static int sc_live_short = 0x7f1100fd;

        public static int sc_network_long = 0x7f1100fe;

        public static int sc_network_short = 0x7f1100ff;

        public static int sc_packages_long = 0x7f110100;

        public static int sc_packages_short = 0x7f110101;

        public static int splash_loading = 0x7f110108;

        public static int splash_subtitle = 0x7f110109;

        public static int splash_title = 0x7f11010a;

        public static int wifi_status_off = 0x7f11010c;

        public static int wifi_status_on = 0x7f11010d;
    }

    public static final class style {
        private style() {}

        public static int BarqBottomSheetDialog = 0x7f12000b;

        public static int BarqBottomSheetStyle = 0x7f12000c;

        public static int Theme_CaldaViaCatalog = 0x7f120232;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f140000;

        public static int network_security_config = 0x7f140001;

        public static int shortcuts = 0x7f140002;
    }
}
