/*
 * Runs the live-TV screen. A single background thread loads the category config, and the screen
 * then shows a favorites tab and category tabs, sub-group pills and a channel list filtered by
 * search. The chosen channel plays either through an ExoPlayer built for each stream or through a
 * WebView that shows YouTube embeds and web pages. Tab clicks go through selectCategory, which
 * fills activeCatAllChannels from manual channels, the in-memory M3U cache or a fetch, and
 * applyChannelFilter then narrows that list into the adapter. Fullscreen, kids lock and
 * picture-in-picture share isFullscreen, isKidsLocked and two delayed runnables on mainHandler,
 * and every background result is posted back with runOnUiThread and checked against the current
 * selection before it touches the UI.
 */
package com.caldavia.catalog

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * لوحة بث "البث المباشر":
 *  • تبويبات أقسام أفقية منزلقة.
 *  • بحث لحظي داخل القنوات، فلترة بالمجموعات الفرعية، وقسم "المفضلة".
 *  • أزرار علوية للتشغيل بصيغة PiP (نافذة عائمة) ولوضع ملء الشاشة الأفقي.
 *  • شريط سيرفرات مع إمكانية اختيار دقة الفيديو يدوياً.
 *  • ذاكرة مخبئية في الرام لقوائم القنوات المحمّلة.
 */
class LiveTvActivity : AppCompatActivity() {

    /**
     * The top bar is hidden together with liveBrowseArea in fullscreen and in picture-in-picture.
     * Outside those modes it is shown again with the player container set back to 230dp.
     */
    private lateinit var liveTopBar: LinearLayout
    private lateinit var liveTitleTv: TextView
    /**
     * The subtitle shows a loading message, the filtered channel count while nothing plays, or the
     * category size and server label once a channel plays.
     */
    private lateinit var liveSubtitleTv: TextView
    /**
     * The PiP button keeps whatever visibility the layout gives it until onCreate shows it on API
     * 26 and above.
     */
    private lateinit var btnLivePip: TextView
    private lateinit var btnLiveFullscreen: TextView
    
    /**
     * The layoutParams of this container are swapped between MATCH_PARENT in fullscreen and PiP
     * and a fixed 230dp height otherwise, so every mode change must reset them.
     */
    private lateinit var playerContainer: FrameLayout
    private lateinit var exoPlayerView: PlayerView
    /**
     * Only one of exoPlayerView and liveWebView is visible at a time. Several handlers test
     * liveWebView.visibility to tell which player path is active.
     */
    private lateinit var liveWebView: WebView
    private lateinit var playerIdleOverlay: LinearLayout
    private lateinit var playerSpinner: ProgressBar
    private lateinit var playerErrorOverlay: LinearLayout
    private lateinit var playerErrorText: TextView
    
    /**
     * The floating fullscreen bar may only be visible while isFullscreen is true and the kids lock
     * is off. setFsControlsVisible enforces this on every call.
     */
    private lateinit var fsControlsBar: LinearLayout
    private lateinit var btnFsQuality: TextView

    /**
     * The overlay covers the player while the kids lock is on and swallows taps to reveal
     * btnKidsUnlock. It is hidden in PiP and restored when PiP ends.
     */
    private lateinit var kidsLockOverlay: FrameLayout
    private lateinit var btnKidsUnlock: View


    
    private lateinit var liveBrowseArea: LinearLayout
    private lateinit var serversScroll: HorizontalScrollView
    private lateinit var serversRow: LinearLayout
    private lateinit var matchesScroll: HorizontalScrollView
    private lateinit var matchesRow: LinearLayout
    
    private lateinit var catTabsScroll: HorizontalScrollView
    private lateinit var catTabsRow: LinearLayout
    private lateinit var subGroupScroll: HorizontalScrollView
    private lateinit var subGroupRow: LinearLayout
    
    private lateinit var liveSearchInput: EditText
    private lateinit var liveListStatus: TextView
    private lateinit var channelsRecycler: RecyclerView

    /**
     * Created once in bindViews. Later theme or favorite changes only push new state into it and
     * never replace it.
     */
    private lateinit var channelAdapter: ChannelAdapter

    /**
     * Starts with no categories and no matches, so the render methods work before the first load
     * finishes.
     */
    private var config: LiveTvRepository.LiveTvConfig = LiveTvRepository.LiveTvConfig(emptyList(), emptyList())
    /**
     * Stays null until the first playChannel. It gates PiP and the retry button, and its name is
     * compared to drop stale YouTube lookups.
     */
    private var activeChannel: LiveTvRepository.LiveChannel? = null
    private var activeServerIdx = 0
    /**
     * Counts automatic ExoPlayer retries for the current stream. It is reset to 0 by playChannel,
     * by STATE_READY and by the retry button, so each failure streak gets one retry.
     */
    private var retryAttempts = 0
    private var exoPlayer: ExoPlayer? = null

    /**
     * Maps a key made of m3uUrl, "|" and the comma-joined filterGroups to the combined channel
     * list. Only the refresh button clears it, and it lives only as long as this activity.
     */
    private val m3uMemoryCache = hashMapOf<String, List<LiveTvRepository.LiveChannel>>()
    /**
     * Holds favorite keys. The adapter looks up each row by its trimmed, lowercased name, and the
     * favorites tab shows the size of this set.
     */
    private var favoriteKeySet = setOf<String>()

    /**
     * A value of -1 selects the favorites pseudo-category. Any other value indexes
     * config.categories, and the starting value 0 opens the first category after the first load.
     */
    private var selectedCatIdx = 0
    /**
     * The unfiltered channel list of the selected tab. applyChannelFilter always filters from this
     * list, so search and sub-group changes never lose channels.
     */
    private var activeCatAllChannels = listOf<LiveTvRepository.LiveChannel>()
    /**
     * The value "الكل" means no sub-group filter. Every category switch resets it to that value.
     */
    private var selectedSubGroup = "الكل"
    /**
     * Makes sure only the very first tab render jumps the row to its RTL start. Later renders
     * scroll to the active tab or leave the row as it is.
     */
    private var hasAlignedInitialCatScroll = false

    // 🌓 Theme state read from the shared prefs: false = dark (default), true = sun/light.
    private var isSunTheme = false

    /**
     * The single thread runs config loads, M3U fetches and YouTube lookups one at a time in the
     * order they were submitted. onDestroy shuts it down.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    
    private var isFullscreen = false
    private var isKidsLocked = false
    /** Hides the spinner after the fixed delay of the web and YouTube paths. */
    private val hideSpinnerRunnable = Runnable { playerSpinner.visibility = View.GONE }
    /**
     * Posted with a 3200 ms delay by revealWebFsControlsTemporarily. It checks the state again
     * when it runs, because fullscreen or the lock may change during the delay.
     */
    private val hideFsControlsRunnable = Runnable {
        if (isFullscreen && !isKidsLocked) setFsControlsVisible(false, animate = true)
    }
    // Kids-lock unlock button auto-hide ("ghost hint" behaviour):
    // after the screen is locked the unlock button stays hidden until the child
    // (or anyone) touches the screen, then fades again automatically after 3s.
    private val hideKidsUnlockRunnable = Runnable {
        // Skip if the views haven't been bound yet.
        if (isKidsLocked && ::btnKidsUnlock.isInitialized) {
            // The 220 ms fade ends by removing the button only if the screen is still locked, so
            // an unlock during the fade does not leave it GONE.
            btnKidsUnlock.animate().alpha(0f).setDuration(220).withEndAction {
                if (isKidsLocked) btnKidsUnlock.visibility = View.GONE
            }.start()
        }
    }

    /**
     * Every change redraws all rows with notifyDataSetChanged. Rows read playing state, favorites
     * and theme at bind time, so no row caches colors or icons.
     */
    private class ChannelAdapter(
        private val onClick: (LiveTvRepository.LiveChannel) -> Unit,
        private val onToggleFav: (LiveTvRepository.LiveChannel) -> Unit,
        // 🌓 Re-evaluated per bind so flipping the theme repaints rows without
        // rebuilding the adapter.
        private val isSunThemeProvider: () -> Boolean
    ) : RecyclerView.Adapter<ChannelAdapter.VH>() {

        private var items = listOf<LiveTvRepository.LiveChannel>()
        /**
         * Playing state is matched by channel name. Two rows with the same name in one list are
         * both marked as playing.
         */
        private var playingName: String? = null
        private var favKeys = setOf<String>()

        /**
         * Replaces the list and the playing name together, so a freshly filtered list keeps the
         * playing row marked.
         */
        fun submitList(newList: List<LiveTvRepository.LiveChannel>, activeName: String?) {
            items = newList
            playingName = activeName
            notifyDataSetChanged()
        }

        fun setPlayingChannel(activeName: String?) {
            playingName = activeName
            notifyDataSetChanged()
        }

        /**
         * Receives the set that the activity reloads after every toggle. The adapter itself never
         * changes it.
         */
        fun setFavorites(newFavKeys: Set<String>) {
            favKeys = newFavKeys
            notifyDataSetChanged()
        }

        /**
         * Looks up the row's child views once per holder, so binding does no findViewById calls.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val card: LinearLayout = itemView.findViewById<LinearLayout>(R.id.chCard)
            val playBadge: TextView = itemView.findViewById<TextView>(R.id.chPlayBadge)
            val nameTv: TextView = itemView.findViewById<TextView>(R.id.chName)
            val subTv: TextView = itemView.findViewById<TextView>(R.id.chSub)
            val groupPill: TextView = itemView.findViewById<TextView>(R.id.chGroupPill)
            val btnFav: TextView = itemView.findViewById<TextView>(R.id.btnChFav)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_channel, parent, false)
            return VH(view)
        }

        /**
         * Builds the favorite key the same way as favoriteKeySet expects. For example, the name "
         * Sport 1 " becomes "sport 1" before the lookup.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            val isPlaying = ch.name == playingName
            val keyName = ch.name.trim().lowercase()
            val isFav = favKeys.contains(keyName)
            val sun = isSunThemeProvider()

            holder.nameTv.text = ch.name
            // Picks one of four card backgrounds from the playing flag and the theme, so a
            // recycled row always loses its old state.
            holder.card.setBackgroundResource(
                when {
                    isPlaying -> if (sun) R.drawable.bg_channel_active_sun else R.drawable.bg_channel_active
                    else -> if (sun) R.drawable.bg_channel_normal_sun else R.drawable.bg_channel_normal
                }
            )
            // Soft shadow card on the sun theme; flat card on the dark theme.
            holder.card.elevation = if (sun) 2f else 0f

            // شارة التشغيل
            holder.playBadge.text = if (isPlaying) "\u0131l\u0131" else "\u25b6"
            // The order of the when branches matters. The playing checks come first, and the first
            // one applies only to the dark theme, so the sun-themed playing row falls to the
            // second branch.
            holder.playBadge.setTextColor(
                when {
                    isPlaying && !sun -> 0xFF09090B.toInt()
                    isPlaying -> 0xFFFFE234.toInt()
                    sun -> 0xFF0F172A.toInt()
                    else -> 0xFFFFE234.toInt()
                }
            )
            // The badge background uses the same playing and theme split as its text color, so the
            // two always change together.
            holder.playBadge.setBackgroundResource(
                when {
                    isPlaying -> if (sun) R.drawable.bg_pill_obsidian else R.drawable.bg_pill_added
                    sun -> R.drawable.bg_action_icon_sun
                    else -> R.drawable.bg_menu_item
                }
            )

            holder.nameTv.setTextColor(
                when {
                    isPlaying -> if (sun) 0xFFB45309.toInt() else 0xFFFFE234.toInt()
                    sun -> 0xFF0F172A.toInt()
                    else -> 0xFFF8FAFC.toInt()
                }
            )

            // The playing row replaces the hint text. Other rows show the tap hint, with the
            // server count added only when there is more than one server.
            if (isPlaying) {
                holder.subTv.text = "يتم التشغيل الآن"
                holder.subTv.setTextColor(if (sun) 0xFFD97706.toInt() else 0xFFFDE047.toInt())
            } else {
                // The count is added only for two or more servers. For example, 3 servers add " •
                // 3 جودات" after the hint.
                val extra = if (ch.servers.size > 1) " • ${ch.servers.size} جودات" else ""
                holder.subTv.text = "اضغط للتشغيل$extra"
                holder.subTv.setTextColor(if (sun) 0xFF64748B.toInt() else 0xFF94A3B8.toInt())
            }

            // إظهار علامة المجموعة
            if (ch.group.isNotEmpty() && ch.group != "عام") {
                // The pill is shown only for a group other than empty and "عام". "عام" is also the
                // name buildSubGroupPills gives to ungrouped channels, so that default never shows
                // as a tag.
                holder.groupPill.text = ch.group
                holder.groupPill.setBackgroundResource(if (sun) R.drawable.bg_pill_light else R.drawable.bg_menu_item)
                holder.groupPill.setTextColor(
                    if (sun) 0xFF475569.toInt() else 0xFF94A3B8.toInt()
                )
                holder.groupPill.visibility = View.VISIBLE
            } else {
                holder.groupPill.visibility = View.GONE
            }

            // القلب
            holder.btnFav.text = if (isFav) "\u2764\uFE0F" else "\u2661"
            // The heart color is the same in both themes when the channel is a favorite. The idle
            // color follows the theme.
            holder.btnFav.setTextColor(
                if (isFav) 0xFFE11D48.toInt() else if (sun) 0xFF64748B.toInt() else 0xFF94A3B8.toInt()
            )
            holder.btnFav.setBackgroundResource(
                if (isFav) {
                    if (sun) R.drawable.bg_fav_heart_active_sun else R.drawable.bg_fav_heart_active
                } else {
                    if (sun) R.drawable.bg_fav_heart_idle_sun else R.drawable.bg_fav_heart_idle
                }
            )
            // The listener is set again on every bind so it captures this row's channel and not
            // one left from an earlier bind. The activity then reloads favorites and rebinds
            // through setFavorites.
            holder.btnFav.setOnClickListener {
                it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                onToggleFav(ch)
            }

            // تطبيق خط التطبيق
            BarqFontHelper.applyToTree(holder.card)

            // A click hands the channel to the activity, which always starts it on server 0.
            holder.card.setOnClickListener { onClick(ch) }
        }

        /**
         * The count is the size of the list given to submitList, which is already filtered.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * The calls must run in this order. Theme and font helpers are set up first, views are bound
     * before anything reads the lateinit fields, and the config load comes last because its
     * callback writes to those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)
        // Keeps the display awake the whole time this activity is in the foreground, even when
        // nothing plays.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 🌓 Read the shared theme mode so the live-TV room matches the app's sun/dark choice.
        isSunTheme = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(MainActivity.KEY_THEME_MODE, "dark") == "sun"

        // Initialize the app font helper
        BarqFontHelper.init(this)

        // Must run before applyLiveTheme and the setup calls, because they all read lateinit views
        // and would throw if those were still unbound.
        bindViews()
        applyLiveTheme()
        val rootLayout = findViewById<View>(R.id.liveRoot)
        BarqFontHelper.applyToTree(rootLayout)
        setupWebViewPlayer()
        setupListeners()
        setupBackHandler()

        // إذا كان جهاز المستخدم (Android O فما فوق) يدعم نافذة الصورة في الصورة (PiP) يظهر الزر به تلقائياً
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // PictureInPictureParams exists only from API 26, so older devices keep the button's
            // layout visibility, and enterPipMode returns early there too.
            btnLivePip.visibility = View.VISIBLE
        }

        // forceRefresh is false here, so the repository decides whether it can serve the config
        // without a new download.
        loadChannelsConfig(forceRefresh = false)
    }

    /**
     * Also loads the saved favorite keys and builds the adapter. The adapter reads the theme
     * through a lambda, so later theme flips reach rows without a new adapter.
     */
    private fun bindViews() {
        liveTopBar = findViewById(R.id.liveTopBar)
        liveTitleTv = findViewById(R.id.liveTitleTv)
        liveSubtitleTv = findViewById(R.id.liveSubtitleTv)
        btnLivePip = findViewById(R.id.btnLivePip)
        btnLiveFullscreen = findViewById(R.id.btnLiveFullscreen)
        
        playerContainer = findViewById(R.id.playerContainer)
        exoPlayerView = findViewById(R.id.exoPlayerView)
        liveWebView = findViewById(R.id.liveWebView)
        playerIdleOverlay = findViewById(R.id.playerIdleOverlay)
        playerSpinner = findViewById(R.id.playerSpinner)
        playerErrorOverlay = findViewById(R.id.playerErrorOverlay)
        playerErrorText = findViewById(R.id.playerErrorText)
        
        fsControlsBar = findViewById(R.id.fsControlsBar)
        btnFsQuality = findViewById(R.id.btnFsQuality)

        kidsLockOverlay = findViewById(R.id.kidsLockOverlay)
        btnKidsUnlock = findViewById(R.id.btnKidsUnlock)

        liveBrowseArea = findViewById(R.id.liveBrowseArea)
        serversScroll = findViewById(R.id.serversScroll)
        serversRow = findViewById(R.id.serversRow)
        matchesScroll = findViewById(R.id.matchesScroll)
        matchesRow = findViewById(R.id.matchesRow)
        
        catTabsScroll = findViewById(R.id.catTabsScroll)
        catTabsRow = findViewById(R.id.catTabsRow)
        subGroupScroll = findViewById(R.id.subGroupScroll)
        subGroupRow = findViewById(R.id.subGroupRow)
        
        liveSearchInput = findViewById(R.id.liveSearchInput)
        liveListStatus = findViewById(R.id.liveListStatus)
        channelsRecycler = findViewById(R.id.channelsRecycler)

        favoriteKeySet = LiveTvRepository.getFavoriteKeySet(this)

        // A row tap always plays server 0. Other servers are reached through the server bar chips.
        channelAdapter = ChannelAdapter(
            onClick = { ch -> playChannel(ch, 0) },
            onToggleFav = { ch -> handleToggleFavorite(ch) },
            isSunThemeProvider = { isSunTheme }
        )
        // The favorites are pushed before the adapter is attached, so the first bind already shows
        // the hearts.
        channelAdapter.setFavorites(favoriteKeySet)
        channelsRecycler.layoutManager = LinearLayoutManager(this)
        channelsRecycler.adapter = channelAdapter
    }

    /**
     * Repaints the themed surfaces of the live-TV room for the current
     * [isSunTheme]: system bars, the top bar and its buttons, the browse panel,
     * the search field and the status line.
     */
    private fun applyLiveTheme() {
        // Each palette value has a dark form and a sun form. The local themeColor function picks
        // between such pairs for the rest of the method.
        val pageBg = if (isSunTheme) 0xFFF3F4F6.toInt() else 0xFF07080B.toInt()
        val barBg = if (isSunTheme) 0xFFFFFFFF.toInt() else 0xFF0D1017.toInt()
        val fg = if (isSunTheme) 0xFF0F172A.toInt() else 0xFFF8FAFC.toInt()
        val muted = if (isSunTheme) 0xFF64748B.toInt() else 0xFF94A3B8.toInt()
        // Picks the dark or sun variant of a color.
        fun themeColor(darkValue: Int, sunValue: Int): Int =
            if (isSunTheme) sunValue else darkValue

        val statusColor = themeColor(0xFF07080B.toInt(), 0xFFFFFFFF.toInt())
        // The status bar and the navigation bar get separate colors. The navigation bar uses the
        // page background.
        window.statusBarColor = statusColor
        window.navigationBarColor = pageBg
        // Light system bar appearance is turned on only for the sun theme, so the system icons
        // draw dark on the light bars and light on the dark bars.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = isSunTheme
        insetsController.isAppearanceLightNavigationBars = isSunTheme

        findViewById<View>(R.id.liveRoot).setBackgroundColor(pageBg)
        liveTopBar.setBackgroundColor(barBg)

        liveTitleTv.setTextColor(themeColor(0xFFFFE234.toInt(), 0xFF0F172A.toInt()))
        liveSubtitleTv.setTextColor(muted)

        // Top-bar pills.
        fun topPill(tv: TextView, textColor: Int) {
            tv.setBackgroundResource(
                if (isSunTheme) R.drawable.bg_topbar_btn_sun else R.drawable.bg_menu_item
            )
            tv.setTextColor(textColor)
        }
        // The back, PiP and refresh pills use the foreground color. The fullscreen pill gets its
        // own accent color below.
        topPill(findViewById(R.id.btnLiveBack), fg)
        topPill(findViewById(R.id.btnLivePip), fg)
        topPill(findViewById(R.id.btnLiveRefresh), fg)
        topPill(
            findViewById(R.id.btnLiveFullscreen),
            themeColor(0xFFFFE234.toInt(), 0xFF0F172A.toInt())
        )

        // Browse panel.
        liveBrowseArea.setBackgroundColor(pageBg)
        // The search field background, text and hint all switch together, so the hint stays
        // readable against either background.
        liveSearchInput.setBackgroundResource(
            if (isSunTheme) R.drawable.bg_search_input_sun else R.drawable.bg_search_input
        )
        liveSearchInput.setTextColor(fg)
        liveSearchInput.setHintTextColor(
            if (isSunTheme) 0xFF94A3B8.toInt() else 0xFF64748B.toInt()
        )
        liveListStatus.setTextColor(muted)
    }

    /**
     * JavaScript and DOM storage are on for embedded players. Turning off the user-gesture
     * requirement lets the autoplay=1 embeds start without a tap. Plain WebChromeClient and
     * WebViewClient instances keep navigation inside this WebView.
     */
    private fun setupWebViewPlayer() {
        val ws = liveWebView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.mediaPlaybackRequiresUserGesture = false
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        liveWebView.setBackgroundColor(Color.BLACK)
        
        liveWebView.webChromeClient = WebChromeClient()
        liveWebView.webViewClient = WebViewClient()
    }

    /**
     * Wires every static button once. Buttons built at render time, such as tabs, pills and server
     * chips, get their listeners where they are created.
     */
    private fun setupListeners() {
        findViewById<TextView>(R.id.btnLiveBack).setOnClickListener { finish() }
        
        findViewById<TextView>(R.id.btnLiveRefresh).setOnClickListener {
            it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
            // Clearing the cache before the forced reload makes selectCategory fetch M3U lists
            // again instead of serving entries from the earlier load.
            m3uMemoryCache.clear()
            loadChannelsConfig(forceRefresh = true)
        }

        btnLiveFullscreen.setOnClickListener { toggleFullscreen(!isFullscreen) }
        findViewById<TextView>(R.id.btnExitFs).setOnClickListener { toggleFullscreen(false) }
        btnLivePip.setOnClickListener { enterPipMode() }

        // زر خيارات الجودة في وضع ملء الشاشة
        btnFsQuality.setOnClickListener { showQualityPickerDialog() }

        // تحكم الظهور والاختفاء لشريط التفاعل في ملء الشاشة
        exoPlayerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (isFullscreen && !isKidsLocked && liveWebView.visibility != View.VISIBLE) {
                // Mirrors the ExoPlayer controller onto the floating bar, but only on the
                // ExoPlayer path in fullscreen without the lock. The WebView path manages the bar
                // with timed reveals.
                setFsControlsVisible(visibility == View.VISIBLE, true)
            }
        })

        // The WebView has no ExoPlayer controller, so each finger lift in fullscreen shows the bar
        // for 3200 ms. Returning false passes the touch on to the page.
        liveWebView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && isFullscreen && !isKidsLocked) {
                revealWebFsControlsTemporarily()
            }
            false
        }

        // 🔒 Kids Safe Mode: lock / unlock screen
        findViewById<View>(R.id.btnKidsLock).setOnClickListener {
            // Locking works in any mode. In fullscreen it also hides the floating bar and the
            // ExoPlayer controller.
            setKidsLocked(true)
        }
        // Tapping anywhere on the protective overlay reveals the (otherwise hidden) unlock button.
        kidsLockOverlay.setOnClickListener { if (isKidsLocked) revealKidsUnlockTemporarily() }
        // Unlock requires a deliberate long-press on the small unlock button.
        // A single (short) tap only reveals the "hidden" button — this way the child can't open
        // the screen by accident; an adult who knows the gesture can hold it and unlock.
        btnKidsUnlock.setOnLongClickListener { v ->
            // Drop the pending auto-hide before unlocking.
            mainHandler.removeCallbacks(hideKidsUnlockRunnable)
            // The callback returns true to consume the long press, so the click listener below
            // does not also fire its hint toast.
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
            setKidsLocked(false)
            true
        }
        // A short tap only keeps the button visible and shows the long-press hint. It never
        // unlocks.
        btnKidsUnlock.setOnClickListener {
            revealKidsUnlockTemporarily()
            Toast.makeText(this, "اضغط مطولاً على زر القفل لفتح الشاشة", Toast.LENGTH_SHORT).show()
        }
        // "Feel the button" feedback so the long-press feels deliberate:
        //  - while the finger is down, drop the auto-hide timer and show the button;
        //  - on release/cancel, restart a fresh 3s auto-hide.
        btnKidsUnlock.setOnTouchListener { _, event ->
            when (event.action) {
                // Pressing cancels both the pending hide and any running fade, so the button stays
                // visible at 0.92 alpha while the finger is down.
                MotionEvent.ACTION_DOWN -> {
                    mainHandler.removeCallbacks(hideKidsUnlockRunnable)
                    btnKidsUnlock.animate().cancel()
                    btnKidsUnlock.visibility = View.VISIBLE
                    btnKidsUnlock.alpha = 0.92f
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Only recover while still locked — a successful long-press has
                    // already unlocked by the time the finger lifts.
                    if (isKidsLocked) {
                        mainHandler.removeCallbacks(hideKidsUnlockRunnable)
                        mainHandler.postDelayed(hideKidsUnlockRunnable, 3000)
                    }
                }
            }
            false // don't swallow the event so click/long-click still fire
        }
        // Resets the retry counter so the restarted stream gets its automatic retry again. It
        // replays the same server index, not server 0.
        findViewById<View>(R.id.btnPlayerRetry).setOnClickListener {
            val ch = activeChannel ?: return@setOnClickListener
            retryAttempts = 0
            playChannel(ch, activeServerIdx)
        }

        // 🔍 بحث لحظي داخل القنوات
        liveSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including the setText("") calls in selectCategory. That call
            // filters the previous tab's list once before the new list is assigned.
            override fun afterTextChanged(s: Editable?) {
                applyChannelFilter()
            }
        })
    }

    /**
     * The lock blocks back entirely. Otherwise the first back leaves fullscreen and the next one
     * finishes the activity.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isKidsLocked) {
                    Toast.makeText(
                        this@LiveTvActivity,
                        "الشاشة مقفلة للأطفال — اضغط مطولاً على 🔒 لفتحها",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (isFullscreen) {
                    toggleFullscreen(false)
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * إظهار أو إخفاء شريط التفاعل العائم في وضع ملء الشاشة بسلاسة (Fade animation)
     */
    private fun setFsControlsVisible(show: Boolean, animate: Boolean) {
        // Cancels the pending auto-hide and any running fade first, so an earlier timer or fade
        // cannot override this call.
        mainHandler.removeCallbacks(hideFsControlsRunnable)
        fsControlsBar.animate().cancel()

        // A show request turns into a hide whenever fullscreen is off or the lock is on. For
        // example, show=true while locked leaves the bar GONE.
        if (show && isFullscreen && !isKidsLocked) {
            if (fsControlsBar.visibility != View.VISIBLE) {
                // Starts a fade-in from alpha 0 only when the bar was hidden. A visible bar keeps
                // its current alpha and animates up from there.
                fsControlsBar.alpha = if (animate) 0f else 1f
                fsControlsBar.visibility = View.VISIBLE
            }
            if (animate) fsControlsBar.animate().alpha(1f).setDuration(180).start()
            else fsControlsBar.alpha = 1f
        } else {
            // Fades out only a visible bar. Otherwise the bar is hidden at once and its alpha is
            // reset to 1, so a later show without animation comes back fully opaque.
            if (fsControlsBar.visibility == View.VISIBLE && animate) {
                fsControlsBar.animate().alpha(0f).setDuration(180).withEndAction {
                    fsControlsBar.visibility = View.GONE
                }.start()
            } else {
                fsControlsBar.visibility = View.GONE
                fsControlsBar.alpha = 1f
            }
        }
    }

    /**
     * Every call pushes the hide back to 3200 ms after the latest tap, so steady tapping keeps the
     * bar on screen.
     */
    private fun revealWebFsControlsTemporarily() {
        setFsControlsVisible(true, animate = true)
        mainHandler.removeCallbacks(hideFsControlsRunnable)
        mainHandler.postDelayed(hideFsControlsRunnable, 3200)
    }

    /**
     * Shows the unlock button briefly and arms a timer to hide it again.
     */
    private fun revealKidsUnlockTemporarily() {
        // Does nothing when the screen is not locked. For that reason setKidsLocked has to set
        // isKidsLocked before it calls this.
        if (!isKidsLocked) return
        mainHandler.removeCallbacks(hideKidsUnlockRunnable)
        btnKidsUnlock.animate().cancel()
        if (btnKidsUnlock.visibility != View.VISIBLE) {
            btnKidsUnlock.alpha = 0f
            btnKidsUnlock.visibility = View.VISIBLE
        }
        // Fades to 0.88 alpha over 160 ms, then hideKidsUnlockRunnable fades it out 3 s later.
        // Each new call restarts that 3 s timer.
        btnKidsUnlock.animate().alpha(0.88f).setDuration(160).start()
        mainHandler.postDelayed(hideKidsUnlockRunnable, 3000)
    }

    /**
     * تفعيل أو إلغاء قفل الطفل: يغطي الشاشة بطبقة حامية فوق المشغل، ويوقف زر الرجوع
     * وإيماءات الأزرار، مما يحمي التطبيق من خروج الطفل بالخطأ أثناء مشاهدته للأطفال.
     */
    private fun setKidsLocked(locked: Boolean) {
        // Both pending runnables are dropped right after the flag changes, so a timer posted in
        // the old state cannot run in the new one.
        isKidsLocked = locked
        mainHandler.removeCallbacks(hideKidsUnlockRunnable)
        mainHandler.removeCallbacks(hideFsControlsRunnable)
        if (locked) {
            // Hiding the controller and also turning useController off stops touches on the player
            // from bringing the controls back while locked.
            exoPlayerView.hideController()
            exoPlayerView.useController = false
            setFsControlsVisible(false, animate = false)
            kidsLockOverlay.visibility = View.VISIBLE
            revealKidsUnlockTemporarily()
            Toast.makeText(this, "🔒 تم تفعيل قفل الأطفال", Toast.LENGTH_SHORT).show()
        } else {
            btnKidsUnlock.animate().cancel()
            kidsLockOverlay.visibility = View.GONE
            // On unlock in fullscreen, the WebView path gets a timed reveal. The ExoPlayer path
            // shows its controller and the bar at once.
            exoPlayerView.useController = true
            if (isFullscreen) {
                if (liveWebView.visibility == View.VISIBLE) revealWebFsControlsTemporarily()
                else { exoPlayerView.showController(); setFsControlsVisible(true, true) }
            }
            Toast.makeText(this, "🔓 تم فتح القفل", Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleFullscreen(enable: Boolean) {
        // The flag must be set before setFsControlsVisible runs below, because that method refuses
        // to show the bar unless isFullscreen is true.
        isFullscreen = enable
        mainHandler.removeCallbacks(hideFsControlsRunnable)

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (enable) {
            // الدوران أفقياً قسرياً لقطع كامل الشاشة (وضع السينما)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            
            liveTopBar.visibility = View.GONE
            liveBrowseArea.visibility = View.GONE
            
            // The first bar state depends on the mode. The lock keeps it hidden, the WebView gets
            // a timed reveal, and ExoPlayer copies whether its controller is fully visible right
            // now.
            if (isKidsLocked) {
                setFsControlsVisible(false, animate = false)
            } else if (liveWebView.visibility == View.VISIBLE) {
                revealWebFsControlsTemporarily()
            } else {
                setFsControlsVisible(exoPlayerView.isControllerFullyVisible, animate = false)
            }

            playerContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            
            // Transient bars let a swipe from the edge show the hidden system bars for a moment
            // without leaving fullscreen.
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // الخروج من ملء الشاشة وإعادة الاتجاه الحر
            if (isKidsLocked) setKidsLocked(false)
            
            // Clears the forced landscape so the sensor and the user setting control rotation
            // again.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            
            liveTopBar.visibility = View.VISIBLE
            liveBrowseArea.visibility = View.VISIBLE
            setFsControlsVisible(false, animate = false)

            val density = resources.displayMetrics.density
            // 230dp is turned into pixels with the screen density. For example, density 2.75 gives
            // 632 px.
            val targetHeight = (230 * density).toInt()
            playerContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight)
            
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * الدخول في وضع نافذة الصورة في الصورة العائمة (PiP Floating Window)
     */
    private fun enterPipMode() {
        // Returns on older devices, and with no active channel it shows a toast instead, so PiP
        // never opens over an empty player.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        if (activeChannel == null) {
            Toast.makeText(this, "شغّل قناة أولاً لتصغيرها في نافذة عائمة", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Uses a fixed 16:9 ratio whatever the size of the stream. Failures from the system
            // call are caught and dropped.
            val pipBuilder = android.app.PictureInPictureParams.Builder()
                .setAspectRatio(android.util.Rational(16, 9))
            enterPictureInPictureMode(pipBuilder.build())
        } catch (e: Exception) {
            // تجاهل
        }
    }

    /**
     * يُطلق عند انسحاب المستخدم من التطبيق (زر Home) لبدء الصورة العائمة بشكل ذكي
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enters PiP automatically only while something plays and the screen is not locked. The
        // WebView cannot report playback, so a visible WebView counts as playing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (activeChannel != null && !isKidsLocked) {
                if (exoPlayer?.isPlaying == true || liveWebView.visibility == View.VISIBLE) {
                    enterPipMode()
                }
            }
        }
    }

    /**
     * معالجة واجهة امتداد الـ PiP عند دخوله أو خروجه
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // In PiP every overlay and the ExoPlayer controller are removed, and the player fills the
        // small window.
        if (isInPictureInPictureMode) {
            liveTopBar.visibility = View.GONE
            liveBrowseArea.visibility = View.GONE
            fsControlsBar.visibility = View.GONE
            kidsLockOverlay.visibility = View.GONE
            exoPlayerView.useController = false
            playerContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            // Controls come back only when the screen is unlocked. A lock set before PiP stays in
            // force after it.
            exoPlayerView.useController = !isKidsLocked
            if (isFullscreen) {
                if (isKidsLocked) {
                    // Re-shows the lock overlay and briefly shows the unlock button, because
                    // entering PiP had hidden the overlay.
                    setFsControlsVisible(false, animate = false)
                    kidsLockOverlay.visibility = View.VISIBLE
                    revealKidsUnlockTemporarily()
                } else {
                    if (liveWebView.visibility == View.VISIBLE) revealWebFsControlsTemporarily()
                    else setFsControlsVisible(exoPlayerView.isControllerFullyVisible, animate = false)
                }
            } else {
                liveTopBar.visibility = View.VISIBLE
                liveBrowseArea.visibility = View.VISIBLE
                // A lock set outside fullscreen also gets back the overlay that PiP had hidden.
                if (isKidsLocked) { kidsLockOverlay.visibility = View.VISIBLE; revealKidsUnlockTemporarily() }
                // Restores the same 230dp portrait player height that toggleFullscreen uses when
                // leaving fullscreen.
                val targetHeight = (230 * resources.displayMetrics.density).toInt()
                playerContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses both players only outside PiP, so a PiP window keeps playing while the full
        // activity is no longer visible.
        if (!isInPictureInPictureMode) {
            exoPlayer?.pause()
            liveWebView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the WebView onPause in onStop, so web playback and timers resume on return.
        liveWebView.onResume()
        // Re-read the theme on resume so a switch made elsewhere repaints this
        // room the moment the user returns.
        val sunNow = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(MainActivity.KEY_THEME_MODE, "dark") == "sun"
        // Repaints only when the stored theme differs from the one in use, which avoids rebuilding
        // strips on every resume.
        if (sunNow != isSunTheme) {
            isSunTheme = sunNow
            applyLiveTheme()
            // Rebuild the data-driven strips + adapter with the new palette.
            renderMatchesStrip()
            // scrollActive is false so the theme repaint does not move the tab row away from where
            // the user left it.
            renderCategoryTabs(scrollActive = false)
            // Sub-group pills are rebuilt only when a list is loaded, so an empty or loading tab
            // does not show a stale strip.
            if (activeCatAllChannels.isNotEmpty()) buildSubGroupPills(activeCatAllChannels)
            activeChannel?.let { renderServersBar(it) }
            channelAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Drops both runnables first so no delayed hide runs against views that are being torn
        // down.
        mainHandler.removeCallbacks(hideFsControlsRunnable)
        mainHandler.removeCallbacks(hideKidsUnlockRunnable)
        releaseExoPlayer()
        try {
            liveWebView.stopLoading()
            // Loading about:blank before destroy stops any embedded media from continuing to play.
            liveWebView.loadUrl("about:blank")
            liveWebView.destroy()
        } catch (e: Exception) {}
        // shutdownNow also interrupts a fetch already running and discards queued tasks.
        ioExecutor.shutdownNow()
        super.onDestroy()
    }

    // --- دمج المجموعات وجلب القنوات وعرض الواجهات ---

    private fun loadChannelsConfig(forceRefresh: Boolean) {
        // Both status texts are set before the work is queued, so the user sees loading feedback
        // at once.
        liveSubtitleTv.text = "جاري تحديث قائمة القنوات..."
        liveListStatus.text = "⏳ جاري جلب أقسام البث المباشر..."
        liveListStatus.visibility = View.VISIBLE
        ioExecutor.execute {
            // The repository returns a pair. The first part is the config, and the second is a
            // flag that chooses between the "nothing configured" and "offline" messages when the
            // list is empty.
            val res = LiveTvRepository.fetchChannelsConfig(this, forceRefresh)
            val cfg = res.first
            val isOnline = res.second
            runOnUiThread {
                // The config is replaced even when it is empty, so matches and tabs never show
                // data from an earlier load.
                config = cfg
                if (cfg.categories.isEmpty()) {
                    liveSubtitleTv.text = "لا توجد قنوات حالياً"
                    liveListStatus.text = if (isOnline) {
                        "لا توجد قنوات مضافة في channels.json حالياً."
                    } else {
                        "📡 تعذّر جلب القنوات — تأكد من اتصالك بالإنترنت ثم اضغط ↻"
                    }
                    liveListStatus.visibility = View.VISIBLE
                    return@runOnUiThread
                }

                liveListStatus.visibility = View.GONE
                // Favorites are reloaded after each config load and pushed to the adapter before
                // any tab is selected.
                favoriteKeySet = LiveTvRepository.getFavoriteKeySet(this)
                channelAdapter.setFavorites(favoriteKeySet)
                
                renderMatchesStrip()
                
                // The favorites tab (-1) is kept. Any other index is clamped into the new category
                // range, so index 5 with 3 categories becomes 2. The range is never empty because
                // empty configs returned above.
                val startIdx = if (selectedCatIdx != FAV_CAT_INDEX) selectedCatIdx.coerceIn(0, cfg.categories.lastIndex) else FAV_CAT_INDEX
                selectCategory(startIdx, forceRefresh = forceRefresh)
            }
        }
    }

    /**
     * Rebuilds every card each time, so theme changes and config reloads always match
     * config.matches. The strip is hidden when there are no matches.
     */
    private fun renderMatchesStrip() {
        matchesRow.removeAllViews()
        if (config.matches.isEmpty()) {
            matchesScroll.visibility = View.GONE
            return
        }
        matchesScroll.visibility = View.VISIBLE
        val density = resources.displayMetrics.density

        for (match in config.matches) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // خلفية خاصة بالمباريات
                setBackgroundResource(
                    if (isSunTheme) R.drawable.bg_match_card_sun else R.drawable.bg_menu_item_gold
                )
                setPadding((12 * density).toInt(), (7 * density).toInt(), (12 * density).toInt(), (7 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
            }

            val titleTv = TextView(this).apply {
                text = "⚽ ${match.title}"
                setTextColor(if (isSunTheme) 0xFFB45309.toInt() else 0xFFFFE234.toInt())
                textSize = 12f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            val subTv = TextView(this).apply {
                // Joins only the parts that are present. Time "21:00" with channel "Sport 1" gives
                // "🕒 21:00 • Sport 1", and if both are empty the text is empty and the line is
                // skipped.
                val timePart = match.time.takeIf { it.isNotEmpty() }?.let { "🕒 $it" }
                val chPart = match.channelName.takeIf { it.isNotEmpty() }
                text = listOfNotNull(timePart, chPart).joinToString(" • ")
                setTextColor(if (isSunTheme) 0xFF475569.toInt() else 0xFFE2E8F0.toInt())
                textSize = 11f
            }
            card.addView(titleTv)
            if (subTv.text.isNotEmpty()) card.addView(subTv)

            card.setOnClickListener {
                // Cards without a channel name do nothing on tap.
                if (match.channelName.isNotEmpty()) jumpToChannelByName(match.channelName)
            }
            matchesRow.addView(card)
        }
    }

    /**
     * Only each category's manualChannels are searched, so channels that exist only in fetched M3U
     * lists cannot be reached from a match card.
     */
    private fun jumpToChannelByName(targetName: String) {
        val target = targetName.lowercase().trim()
        for (catIdx in config.categories.indices) {
            // The match is a case-insensitive substring test in both directions, and the first
            // category with a hit wins. For example, "sport" matches "Sport 1 HD", and "sport 1 hd
            // extra" matches "Sport 1 HD" too.
            val match = config.categories[catIdx].manualChannels.find {
                val name = it.name.lowercase()
                name.contains(target) || target.contains(name)
            }
            if (match != null) {
                // The category switch may start a background M3U load, but the channel starts
                // playing at once on its first server.
                selectCategory(catIdx, forceRefresh = false)
                playChannel(match, 0)
                return
            }
        }
        Toast.makeText(this, "لم يتم العثور على القناة: $targetName", Toast.LENGTH_SHORT).show()
    }

    /**
     * Scrolls a horizontal row to its far right edge so that, in an RTL layout,
     * the start of the row (its first item) is visible.
     */
    private fun scrollHorizontalToRtlStart(scrollView: HorizontalScrollView) {
        scrollView.post {
            val child = scrollView.getChildAt(0) ?: return@post
            // Scrolling to the far RIGHT edge in RTL reveals the START of the row container
            val targetX = (child.width - scrollView.width).coerceAtLeast(0)
            scrollView.scrollTo(targetX, 0)
        }
    }

    /**
     * Smoothly scrolls a horizontal row so the target chip is centered.
     */
    private fun scrollTabIntoView(scrollView: HorizontalScrollView, targetView: View) {
        // Centers the chip. For example, left 600 and width 100 in a 400 px view gives 600 + 50 -
        // 200 = 450. Chips near the left edge clamp to 0.
        scrollView.post {
            val x = targetView.left + (targetView.width / 2) - (scrollView.width / 2)
            scrollView.smoothScrollTo(x.coerceAtLeast(0), 0)
        }
    }

    private fun handleToggleFavorite(ch: LiveTvRepository.LiveChannel) {
        // The repository flips the stored state and returns the new value. The full key set is
        // then read again, not patched locally.
        val isNowFav = LiveTvRepository.toggleFavoriteChannel(this, ch)
        favoriteKeySet = LiveTvRepository.getFavoriteKeySet(this)
        channelAdapter.setFavorites(favoriteKeySet)

        // أعد بناء شريط تبويبات الأقسام والقنوات فوراً ليعكس تحديثات المفضلة
        renderCategoryTabs(scrollActive = false)
        // The channel list is rebuilt only while the favorites tab is open, so a channel removed
        // from favorites disappears from it right away.
        if (selectedCatIdx == FAV_CAT_INDEX) {
            activeCatAllChannels = LiveTvRepository.resolveFavorites(this, config, m3uMemoryCache)
            buildSubGroupPills(activeCatAllChannels)
            applyChannelFilter()
        }

        val msg = if (isNowFav) "❤️ تمت إضافة «${ch.name}» إلى المفضلة" else "تمت إزالة «${ch.name}» من المفضلة"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // --- شريط التبويبات والقطاعات (Category Tabs) ---

    private fun renderCategoryTabs(scrollActive: Boolean = true) {
        catTabsRow.removeAllViews()
        val density = resources.displayMetrics.density

        // Favorites tab (first).
        val isFavActive = selectedCatIdx == FAV_CAT_INDEX
        val favCount = favoriteKeySet.size
        // The count is added only when at least one favorite exists. For example, 3 favorites show
        // "❤️ المفضلة (3)".
        val favTitle = if (favCount > 0) "❤️ المفضلة ($favCount)" else "❤️ المفضلة"

        val favTab = TextView(this).apply {
            text = favTitle
            textSize = 12.5f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(when {
                isFavActive -> 0xFFFFFFFF.toInt() // white text on the active pill
                isSunTheme -> 0xFFBE123C.toInt()  // rose accent on the idle sun tab
                else -> 0xFFFDA4AF.toInt()
            })
            setBackgroundResource(
                when {
                    isFavActive -> if (isSunTheme) R.drawable.bg_pill_fav_active_sun
                    else R.drawable.bg_pill_fav_active
                    else -> if (isSunTheme) R.drawable.bg_pill_fav_idle_sun
                    else R.drawable.bg_pill_fav_idle
                }
            )
            setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (7 * density).toInt() }
            setOnClickListener {
                it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                // Opening favorites goes through the same selectCategory path as a real category,
                // with index -1.
                selectCategory(FAV_CAT_INDEX, forceRefresh = false)
            }
        }
        BarqFontHelper.applyToTree(favTab)
        catTabsRow.addView(favTab)
        
        // Tracks the chip to scroll to. It stays null when the selected index no longer matches
        // any tab.
        var activeChip: View? = if (isFavActive) favTab else null

        for (idx in config.categories.indices) {
            val cat = config.categories[idx]
            val isActive = idx == selectedCatIdx
            
            val tab = TextView(this).apply {
                text = cat.name
                textSize = 12.5f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(when {
                    isActive -> if (isSunTheme) 0xFFFFE234.toInt() else 0xFF09090B.toInt()
                    isSunTheme -> 0xFF334155.toInt()
                    else -> 0xFFE2E8F0.toInt()
                })

                setBackgroundResource(when {
                    isActive -> if (isSunTheme) R.drawable.bg_pill_obsidian else R.drawable.bg_pill_added
                    else -> if (isSunTheme) R.drawable.bg_pill_light else R.drawable.bg_menu_item
                })

                setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (7 * density).toInt() }
                
                setOnClickListener {
                    it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                    // Each tab captures its own index, which selectCategory checks again against
                    // the current config size.
                    selectCategory(idx, forceRefresh = false)
                }
            }
            BarqFontHelper.applyToTree(tab)
            catTabsRow.addView(tab)
            if (isActive) activeChip = tab
        }

        // On the first render show the start of the row (the favorites tab) in the RTL layout
        if (!hasAlignedInitialCatScroll) {
            // The flag is set before scrolling, so only the very first render jumps to the start
            // of the row.
            hasAlignedInitialCatScroll = true
            scrollHorizontalToRtlStart(catTabsScroll)
        } else if (scrollActive && activeChip != null) {
            // Keep the active tab in view when navigating category tabs
            scrollTabIntoView(catTabsScroll, activeChip)
        }
    }

    private fun selectCategory(idx: Int, forceRefresh: Boolean) {
        // Favorites are resolved at once from the config and the M3U memory cache, with no
        // background fetch.
        if (idx == FAV_CAT_INDEX) {
            selectedCatIdx = FAV_CAT_INDEX
            selectedSubGroup = "الكل"
            // Clearing the search fires the text watcher. applyChannelFilter below runs again on
            // the new list.
            liveSearchInput.setText("")
            renderCategoryTabs(scrollActive = true)
            activeCatAllChannels = LiveTvRepository.resolveFavorites(this, config, m3uMemoryCache)
            buildSubGroupPills(activeCatAllChannels)
            applyChannelFilter()
            return
        }
        // Any other out-of-range index is ignored, so the selection and the list stay as they
        // were.
        if (idx < 0 || idx >= config.categories.size) return
        selectedCatIdx = idx
        selectedSubGroup = "الكل"
        liveSearchInput.setText("")
        renderCategoryTabs(scrollActive = true)

        val cat = config.categories[idx]
        // A category with no M3U URL shows its manual channels at once, with no fetch and no cache
        // entry.
        if (cat.m3uUrl.isEmpty()) {
            activeCatAllChannels = cat.manualChannels
            buildSubGroupPills(cat.manualChannels)
            liveListStatus.visibility = View.GONE
            applyChannelFilter()
            return
        }

        // A URL U with filter groups News and Sports gives the key U|News,Sports. The same URL
        // with other filters is cached separately.
        val cacheKey = cat.m3uUrl + "|" + cat.filterGroups.joinToString(",")
        // A forced refresh skips the cache read, but its result is still stored below.
        val cached = if (!forceRefresh) m3uMemoryCache[cacheKey] else null
        if (cached != null) {
            activeCatAllChannels = cached
            buildSubGroupPills(cached)
            liveListStatus.visibility = View.GONE
            applyChannelFilter()
            return
        }

        // The old tab's channels are cleared and the sub-group strip is hidden, so nothing stale
        // shows while the fetch runs.
        activeCatAllChannels = emptyList()
        channelAdapter.submitList(emptyList(), activeChannel?.name)
        subGroupScroll.visibility = View.GONE
        liveListStatus.text = "⏳ جاري تحميل قنوات ${cat.name}..."
        liveListStatus.visibility = View.VISIBLE

        ioExecutor.execute {
            val fetched = LiveTvRepository.fetchM3uChannels(this, cat.m3uUrl, cat.filterGroups, forceRefresh)
            // Manual channels are placed before the fetched ones in the combined list and the
            // cache.
            val combined = if (cat.manualChannels.isNotEmpty()) cat.manualChannels + fetched else fetched
            runOnUiThread {
                // Drops the result if the user has switched to another tab in the meantime. Only
                // the index is compared, so leaving and coming back to the same tab still accepts
                // it.
                if (selectedCatIdx != idx) return@runOnUiThread
                // Empty results are not cached, so the next visit to the tab tries the fetch
                // again.
                if (combined.isNotEmpty()) {
                    m3uMemoryCache[cacheKey] = combined
                    activeCatAllChannels = combined
                    buildSubGroupPills(combined)
                    liveListStatus.visibility = View.GONE
                    applyChannelFilter()
                } else {
                    liveListStatus.text = "لم يتم العثور على قنوات في هذا القسم حالياً."
                    liveListStatus.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * بناء شريط الفلترة بالمجموعات الفرعية الذكية (Arabic support + Group count)
     */
    private fun buildSubGroupPills(channels: List<LiveTvRepository.LiveChannel>) {
        // Counts channels per group in the order groups are first seen, with empty groups counted
        // under "عام". For example, 4 News channels and 2 ungrouped ones give pills counting 6, 4
        // and 2.
        val groupsMap = linkedMapOf<String, Int>()
        for (ch in channels) {
            val g = ch.group.ifEmpty { "عام" }
            groupsMap[g] = (groupsMap[g] ?: 0) + 1
        }

        // With one group or none the strip is hidden. The old pill views stay in the hidden row
        // until the next rebuild.
        if (groupsMap.size <= 1) {
            subGroupScroll.visibility = View.GONE
            return
        }

        subGroupScroll.visibility = View.VISIBLE
        subGroupRow.removeAllViews()
        val density = resources.displayMetrics.density

        val sortedKeys = mutableListOf<String>()
        sortedKeys.add("الكل")
        // "الكل" comes first, then groups the repository classes as Arabic, then the rest, each
        // part sorted on its own.
        val arabicKeys = groupsMap.keys.filter { LiveTvRepository.isArabicGroupOrName(it, "") }.sorted()
        val otherKeys = groupsMap.keys.filter { !LiveTvRepository.isArabicGroupOrName(it, "") }.sorted()
        sortedKeys.addAll(arabicKeys)
        sortedKeys.addAll(otherKeys)

        for (gKey in sortedKeys) {
            val isActive = gKey == selectedSubGroup
            // The "الكل" pill counts the whole list. Other pills use the per-group count.
            val countVal = if (gKey == "الكل") channels.size else (groupsMap[gKey] ?: 0)

            val tab = TextView(this).apply {
                text = "$gKey ($countVal)"
                textSize = 11.5f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(when {
                    isActive -> if (isSunTheme) 0xFFB45309.toInt() else 0xFFFFE234.toInt()
                    isSunTheme -> 0xFF475569.toInt()
                    else -> 0xFF94A3B8.toInt()
                })
                setBackgroundResource(when {
                    isActive -> if (isSunTheme) R.drawable.bg_pill_amber_sun else R.drawable.bg_pill_gold
                    else -> if (isSunTheme) R.drawable.bg_pill_light else R.drawable.bg_menu_item
                })
                setPadding((11 * density).toInt(), (5 * density).toInt(), (11 * density).toInt(), (5 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (6 * density).toInt() }
                // A tap stores the group and rebuilds the pills from the same list, so the
                // highlight moves without a new fetch.
                setOnClickListener {
                    selectedSubGroup = gKey
                    buildSubGroupPills(channels)
                    applyChannelFilter()
                }
            }
            BarqFontHelper.applyToTree(tab)
            subGroupRow.addView(tab)
        }

        // Scrolls to the row start only while "الكل" is selected, so picking another pill does not
        // move the row away from it.
        if (selectedSubGroup == "الكل") {
            scrollHorizontalToRtlStart(subGroupScroll)
        }
    }

    private fun applyChannelFilter() {
        // The query is trimmed and lowercased, so " NEWS " searches for "news". Name and group are
        // both lowercased for a substring match.
        val q = liveSearchInput.text?.toString()?.trim()?.lowercase() ?: ""
        // The sub-group and search conditions must both hold. With "الكل" and an empty query,
        // every channel passes.
        val filtered = activeCatAllChannels.filter { ch ->
            val inGroup = if (selectedSubGroup != "الكل") {
                val g = ch.group.ifEmpty { "عام" }
                g == selectedSubGroup
            } else true
            val inSearch = if (q.isNotEmpty()) {
                ch.name.lowercase().contains(q) || ch.group.lowercase().contains(q)
            } else true
            inGroup && inSearch
        }

        // The channel count shows in the subtitle only while nothing plays. After that the
        // subtitle belongs to the playing channel.
        if (activeChannel == null) {
            liveSubtitleTv.text = "${filtered.size} قناة متوفرة"
        }

        channelAdapter.submitList(filtered, activeChannel?.name)

        // The status line is chosen in a fixed order: empty favorites, then no match, then hide.
        // An empty non-favorites tab leaves the line alone, so loading and error messages stay
        // visible.
        if (selectedCatIdx == FAV_CAT_INDEX && activeCatAllChannels.isEmpty()) {
            liveListStatus.text = "❤️ لم تُضِف أي قناة إلى المفضلة بعد — اضغط على ♡ بجانب أي قناة لحفظها هنا"
            liveListStatus.visibility = View.VISIBLE
        } else if (filtered.isEmpty() && activeCatAllChannels.isNotEmpty()) {
            liveListStatus.text = "لا توجد قناة مطابقة للبحث."
            liveListStatus.visibility = View.VISIBLE
        } else if (activeCatAllChannels.isNotEmpty()) {
            liveListStatus.visibility = View.GONE
        }
    }

    // --- دالة تشغيل المشغل (Exo / WebView) ---

    private fun playChannel(ch: LiveTvRepository.LiveChannel, serverIdx: Int) {
        // A missing server index falls back to the first server. A channel with no servers returns
        // before any state changes.
        val server = ch.servers.getOrNull(serverIdx) ?: ch.servers.firstOrNull() ?: return
        activeChannel = ch
        activeServerIdx = serverIdx.coerceIn(0, ch.servers.lastIndex)
        retryAttempts = 0

        liveTitleTv.text = ch.name
        // The subtitle shows the size of the tab's full list, not the filtered count.
        liveSubtitleTv.text = "${activeCatAllChannels.size} قناة • ${server.label}"

        playerIdleOverlay.visibility = View.GONE
        playerErrorOverlay.visibility = View.GONE
        // The spinner stays up until a player state, a fixed delay or an error overlay hides it.
        // A delay left by the previous channel is dropped first.
        mainHandler.removeCallbacks(hideSpinnerRunnable)
        playerSpinner.visibility = View.VISIBLE

        // Redrawing the bar marks the new active server. Rows are refreshed so the playing badge
        // moves.
        renderServersBar(ch)
        channelAdapter.setPlayingChannel(ch.name)

        val urlLower = server.url.lowercase()
        // A URL counts as YouTube by the server type or by its host text. youtubeId is extracted
        // separately, so an id alone also selects the embed path.
        val isYouTube = server.type == "youtube"
                || urlLower.contains("youtube.com")
                || urlLower.contains("youtu.be")
        val youtubeId = extractYouTubeId(server.url)

        // The order of the branches matters. A YouTube-looking server that is not typed "web" is
        // embedded, any "web" server is loaded as a page, and everything else goes to ExoPlayer.
        when {
            // A server typed "web" always opens as a web page, even for YouTube URLs
            server.type != "web" && (isYouTube || youtubeId != null) -> {
                releaseExoPlayer()
                exoPlayerView.visibility = View.GONE
                liveWebView.visibility = View.VISIBLE
                btnFsQuality.visibility = View.GONE

                val requestName = ch.name
                // This test must come before the youtubeId branch. For a /embed/live_stream URL,
                // extractYouTubeId returns "live_stream", which is 11 characters and so passes its
                // length check.
                if (server.url.contains("/embed/live_stream", ignoreCase = true)) {
                    // The autoplay parameters are joined with "&" when the URL already has a query
                    // and with "?" when it has none.
                    val sep = if (server.url.contains("?")) "&" else "?"
                    val autoUrl = server.url + "${sep}autoplay=1&rel=0&modestbranding=1&playsinline=1&iv_load_policy=3"
                    loadCleanEmbedIframe(autoUrl)
                } else if (youtubeId != null) {
                    val cleanEmbedUrl = "https://www.youtube-nocookie.com/embed/$youtubeId?autoplay=1&rel=0&modestbranding=1&playsinline=1&iv_load_policy=3"
                    loadCleanEmbedIframe(cleanEmbedUrl)
                } else {
                    // Any other YouTube URL needs a network lookup. The page is blanked first so
                    // the previous stream stops while the lookup runs.
                    liveWebView.stopLoading()
                    liveWebView.loadUrl("about:blank")
                    ioExecutor.execute {
                        val resolvedId = resolveYouTubeLiveVideoId(server.url)
                        runOnUiThread {
                            // The result is dropped if another channel started meanwhile. The
                            // check compares names, so switching between servers of the same
                            // channel does not drop it.
                            if (activeChannel?.name != requestName) return@runOnUiThread
                            if (!resolvedId.isNullOrEmpty()) {
                                val cleanEmbedUrl = "https://www.youtube-nocookie.com/embed/$resolvedId?autoplay=1&rel=0&modestbranding=1&playsinline=1&iv_load_policy=3"
                                loadCleanEmbedIframe(cleanEmbedUrl)
                            } else {
                                // When no live video id was found, the WebView is hidden and the
                                // error overlay shown instead.
                                playerSpinner.visibility = View.GONE
                                liveWebView.visibility = View.GONE
                                playerErrorText.text = "⚠️ هذه القناة لا تبث بثاً مباشراً حالياً"
                                playerErrorOverlay.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
            server.type == "web" -> {
                releaseExoPlayer()
                exoPlayerView.visibility = View.GONE
                liveWebView.visibility = View.VISIBLE
                btnFsQuality.visibility = View.GONE
                
                // A Referer header is sent only when the server defines one. Otherwise the page
                // loads with plain headers.
                val headers = HashMap<String, String>()
                if (server.referer.isNotEmpty()) headers["Referer"] = server.referer
                liveWebView.loadUrl(server.url, headers)
                // No page-load callback is used here, so the spinner is hidden after a fixed 1400
                // ms whether or not the page has loaded.
                mainHandler.postDelayed(hideSpinnerRunnable, 1400)
            }
            else -> {
                // Blanking the WebView stops any web audio before ExoPlayer takes over.
                liveWebView.stopLoading()
                liveWebView.loadUrl("about:blank")
                liveWebView.visibility = View.GONE
                exoPlayerView.visibility = View.VISIBLE
                startExoStream(server)
            }
        }
    }

    /**
     * A new ExoPlayer is built for every stream so its HTTP settings, user agent and Referer, fit
     * that server. The previous player is released first.
     */
    private fun startExoStream(srv: LiveTvRepository.StreamServer) {
        releaseExoPlayer()

        // Cross-protocol redirects let the stream move between http and https. The timeouts are 10
        // s to connect and 14 s to read.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(14000)
        // A mobile browser user agent is used unless the server supplies its own.
        val ua = srv.userAgent.ifEmpty { "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36" }
        httpFactory.setUserAgent(ua)
        if (srv.referer.isNotEmpty()) {
            // The Referer is set as a default property, so every segment and playlist request
            // carries it.
            httpFactory.setDefaultRequestProperties(mapOf("Referer" to srv.referer))
        }

        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
        exoPlayer = p
        // The view is bound to the new player before listeners and media are attached.
        exoPlayerView.player = p

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Buffering also clears the error overlay, so a retry that recovers hides the
                    // earlier error.
                    Player.STATE_BUFFERING -> {
                        playerSpinner.visibility = View.VISIBLE
                        playerErrorOverlay.visibility = View.GONE
                    }
                    Player.STATE_READY -> {
                        playerSpinner.visibility = View.GONE
                        playerErrorOverlay.visibility = View.GONE
                        retryAttempts = 0
                    }
                    Player.STATE_ENDED -> playerSpinner.visibility = View.GONE
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // The quality button appears only with at least two distinct video heights. The
                // server bar is redrawn so it can add or drop its quality chip.
                val availableQualities = collectVideoQualities(tracks)
                btnFsQuality.visibility = if (availableQualities.size > 1) View.VISIBLE else View.GONE
                activeChannel?.let { renderServersBar(it) }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The first error schedules one prepare and play on the same player after 1200 ms.
                // A second error before STATE_READY shows the error overlay.
                if (retryAttempts < 1) {
                    retryAttempts++
                    playerSpinner.visibility = View.VISIBLE
                    mainHandler.postDelayed({
                        try { p.prepare(); p.play() } catch (e: Exception) {}
                    }, 1200)
                } else {
                    playerSpinner.visibility = View.GONE
                    playerErrorText.text = "⚠️ القناة غير متاحة في منطقتك أو متوقفة مؤقتاً"
                    playerErrorOverlay.visibility = View.VISIBLE
                }
            }
        })

        val itemBuilder = MediaItem.Builder().setUri(Uri.parse(srv.url))
        val urlLower = srv.url.lowercase()
        // MIME hints come from substrings of the URL. Other URLs are left for
        // DefaultMediaSourceFactory to detect.
        if (urlLower.contains(".m3u8")) itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        else if (urlLower.contains(".mpd")) itemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)

        p.setMediaItem(itemBuilder.build())
        p.prepare()
        // Playback starts as soon as the player is ready, with no extra play call.
        p.playWhenReady = true
    }

    private fun releaseExoPlayer() {
        // The view is detached before the player is released, and the field is cleared so later
        // code sees no player.
        try { exoPlayerView.player = null; exoPlayer?.release() } catch (e: Exception) {}
        exoPlayer = null
    }

    private fun renderServersBar(ch: LiveTvRepository.LiveChannel) {
        val activePlayer = exoPlayer
        // Qualities are read only from a live ExoPlayer. On the WebView path the list is empty, so
        // only server chips can appear.
        val availableQualities = if (activePlayer != null) collectVideoQualities(activePlayer.currentTracks) else emptyList()
        
        // The bar is hidden unless the user has a choice, either two or more servers or two or
        // more qualities.
        val shouldShow = ch.servers.size > 1 || availableQualities.size > 1
        if (!shouldShow) {
            serversScroll.visibility = View.GONE
            return
        }
        serversScroll.visibility = View.VISIBLE
        serversRow.removeAllViews()
        val density = resources.displayMetrics.density

        if (ch.servers.size > 1) {
            // Duplicate labels get a running number. Servers labelled HD, HD and SD show as "HD
            // 1", "HD 2" and "SD".
            val labelCounts = hashMapOf<String, Int>()
            for (srv in ch.servers) {
                labelCounts[srv.label] = (labelCounts[srv.label] ?: 0) + 1
            }

            val labelIndices = hashMapOf<String, Int>()
            for (idx in ch.servers.indices) {
                val srv = ch.servers[idx]
                val currentLabelIdx = (labelIndices[srv.label] ?: 0) + 1
                labelIndices[srv.label] = currentLabelIdx

                val finalLabel = if ((labelCounts[srv.label] ?: 0) > 1) {
                    "${srv.label} $currentLabelIdx"
                } else {
                    srv.label
                }

                val isActive = idx == activeServerIdx
                val chip = TextView(this).apply {
                    text = finalLabel
                    textSize = 11.5f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(when {
                        isActive -> if (isSunTheme) 0xFFFFE234.toInt() else 0xFF09090B.toInt()
                        isSunTheme -> 0xFFB45309.toInt()
                        else -> 0xFFFFE234.toInt()
                    })
                    setBackgroundResource(when {
                        isActive -> if (isSunTheme) R.drawable.bg_pill_obsidian else R.drawable.bg_pill_added
                        else -> if (isSunTheme) R.drawable.bg_pill_amber_sun else R.drawable.bg_pill_gold
                    })
                    setPadding((11 * density).toInt(), (5 * density).toInt(), (11 * density).toInt(), (5 * density).toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = (6 * density).toInt() }
                    // A chip replays the same channel on its server index, which also redraws this
                    // bar with the new active chip.
                    setOnClickListener { playChannel(ch, idx) }
                }
                serversRow.addView(chip)
            }
        }

        if (availableQualities.size > 1) {
            // The quality chip is added after the server chips and opens the same picker as the
            // fullscreen button.
            val qualityChip = TextView(this).apply {
                text = "⚙️ اختيار الجودة (${availableQualities.size})"
                textSize = 11.5f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(if (isSunTheme) 0xFF1D4ED8.toInt() else 0xFF93C5FD.toInt())
                setBackgroundResource(if (isSunTheme) R.drawable.bg_pill_light else R.drawable.bg_menu_item)
                setPadding((11 * density).toInt(), (5 * density).toInt(), (11 * density).toInt(), (5 * density).toInt())
                setOnClickListener { showQualityPickerDialog() }
            }
            BarqFontHelper.applyToTree(qualityChip)
            serversRow.addView(qualityChip)
        }

        // Each rebuild scrolls back to the row start so the first chip is visible in the RTL
        // layout.
        scrollHorizontalToRtlStart(serversScroll)
    }

    /**
     * Keeps the first supported video track for each distinct height and skips tracks with no
     * height. For example, heights 720, 1080, 720 and 480 give 1080p, 720p and 480p.
     */
    private fun collectVideoQualities(tracks: Tracks): List<VideoQualityOption> {
        val options = mutableListOf<VideoQualityOption>()
        val resolutions = mutableSetOf<Int>()
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (trackIdx in 0 until group.length) {
                    if (group.isTrackSupported(trackIdx)) {
                        val height = group.getTrackFormat(trackIdx).height
                        if (height > 0 && resolutions.add(height)) {
                            val label = "${height}p"
                            options.add(VideoQualityOption(label, height, group, trackIdx))
                        }
                    }
                }
            }
        }
        options.sortWith(LiveTvVideoQualityByHeightDesc())
        return options
    }

    /**
     * Keeps the track group and index, so a chosen option can be turned straight into a
     * TrackSelectionOverride.
     */
    internal data class VideoQualityOption(val label: String, val height: Int, val group: Tracks.Group, val trackIndex: Int)

    private fun showQualityPickerDialog() {
        /**
         * Does nothing unless an ExoPlayer exists. The dialog works on the player and tracks read
         * at the moment it opens.
         */
        val activePlayer = exoPlayer ?: return
        val currentTracks = activePlayer.currentTracks
        val availableQualities = collectVideoQualities(currentTracks)

        if (availableQualities.isEmpty()) {
            Toast.makeText(this, "جودة واحدة فقط متاحة لهذه القناة", Toast.LENGTH_SHORT).show()
            return
        }

        /**
         * Entry 0 is the automatic choice, so each later entry maps to availableQualities[which -
         * 1].
         */
        val labels = Array(availableQualities.size + 1) { idx ->
            if (idx == 0) "تلقائي (حسب سرعة الإنترنت)" else availableQualities[idx - 1].label
        }

        AlertDialog.Builder(this)
            .setTitle("اختيار جودة البث")
            .setItems(labels) { _, which ->
                val builder = activePlayer.trackSelectionParameters.buildUpon()
                // Video overrides are cleared first, so choosing a new quality replaces the old
                // one and choosing automatic removes every fixed quality.
                builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                if (which > 0) {
                    val option = availableQualities[which - 1]
                    builder.addOverride(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
                }
                activePlayer.trackSelectionParameters = builder.build()
                Toast.makeText(this, "تم ضبط الجودة: ${labels[which]}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * "&" is escaped first so the entities added after it are not escaped twice. For example,
     * "a&b" becomes "a&amp;b" inside the src attribute.
     */
    private fun loadCleanEmbedIframe(embedSrc: String) {
        // Escape the source so it can't break out of the src attribute
        val safeSrc = embedSrc
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        val html = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1"/>
            <meta name="referrer" content="strict-origin-when-cross-origin"/>
            <style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;}
            iframe{width:100%;height:100%;border:0;display:block;}</style></head><body>
            <iframe src="$safeSrc"
              referrerpolicy="strict-origin-when-cross-origin"
              allow="autoplay; encrypted-media; fullscreen" allowfullscreen></iframe></body></html>
        """.trimIndent()
        // The page is loaded with an https base URL, so the embed page has a real origin to send
        // under the referrer policy.
        liveWebView.loadDataWithBaseURL("https://com.caldavia.catalog/", html, "text/html", "UTF-8", null)
        // The spinner is hidden after a fixed 1100 ms because the iframe gives no load callback
        // here.
        mainHandler.postDelayed(hideSpinnerRunnable, 1100)
    }

    /**
     * Runs on ioExecutor. It returns an id from the redirected URL if it has one, otherwise reads
     * the page, requires a live marker, and then tries the canonical link and the videoDetails
     * block in that order.
     */
    private fun resolveYouTubeLiveVideoId(channelLiveUrl: String): String? {
        return try {
            val conn = URL(channelLiveUrl).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 7000
            conn.readTimeout = 9000
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            )
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            val code = conn.responseCode
            // Any status outside 200..399, and any exception below, returns null. The caller then
            // shows the offline message.
            if (code !in 200..399) { conn.disconnect(); return null }
            val finalUrl = conn.url?.toString().orEmpty()
            // A redirect that lands on a watch or live URL gives the id without reading the page
            // body.
            extractYouTubeId(finalUrl)?.let { conn.disconnect(); return it }
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            val isLive = html.contains("\"isLive\":true") ||
                    html.contains("\"isLiveNow\":true") ||
                    html.contains("\"isLiveContent\":true")
            // Pages without any of the three live markers count as not live, even if they contain
            // a video id.
            if (!isLive) return null
            Regex("rel=\"canonical\"\\s+href=\"https://www\\.youtube\\.com/watch\\?v=([A-Za-z0-9_-]{11})\"")
                .find(html)?.groupValues?.get(1)?.let { return it }
            Regex("\"videoDetails\"\\s*:\\s*\\{\\s*\"videoId\"\\s*:\\s*\"([A-Za-z0-9_-]{11})\"")
                .find(html)?.groupValues?.get(1)?.let { return it }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Only youtu.be and youtube.com hosts are handled. Ids come from the last path segment or from
     * the v parameter of a /watch URL.
     */
    private fun extractYouTubeId(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase() ?: return null
            val id = when {
                host.contains("youtu.be") -> uri.lastPathSegment
                host.contains("youtube.com") -> {
                    val path = uri.path ?: ""
                    when {
                        path.startsWith("/watch") -> uri.getQueryParameter("v")
                        path.startsWith("/live/") || path.startsWith("/embed/") || path.startsWith("/shorts/") -> uri.lastPathSegment
                        else -> null
                    }
                }
                else -> null
            }
            // Only ids 8 to 16 characters long are accepted. Anything else, including a URL with
            // no host, returns null.
            if (id != null && id.length in 8..16) id else null
        } catch (e: Exception) { null }
    }

    companion object {
        // Index of the favorites pseudo-category
        private const val FAV_CAT_INDEX = -1
    }
}
