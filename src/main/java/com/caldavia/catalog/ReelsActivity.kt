/*
 * Runs the trailer reels screen: a vertical ViewPager2 of catalog items, filtered by the filterMode
 * and subCatId extras. Each page looks up its title on TMDB on a background thread (the title is
 * cleaned first) and fills its info views; the trailer of the current page plays in a single
 * WebView holding a YouTube iframe-API page, which reports ready, state and time through the
 * ReelBridge JS interface. The WebView moves between the current page's slot and the fullscreen
 * slot. Taps, swipes and the controls' auto-hide go through ReelPlayerGestureController, and the
 * seek bar through ReelSeekBarListener. Background results come back with runOnUiThread.
 */
package com.caldavia.catalog

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * شاشة "ريلز الإعلانات":
 *  • صفحات عمودية لعناصر الكتالوج مع إعلان كل عنوان من TMDB.
 *  • فلترة بالنوع (أفلام / مسلسلات) وبالقسم.
 *  • إضافة للسلة، فتح التفاصيل في الكتالوج، وفتح الإعلان في يوتيوب.
 */
class ReelsActivity : AppCompatActivity() {

    /** Duration of the trailer that plays, in seconds; 0 until the player reports it. */
    var durationSec: Double = 0.0
    /** True while the user drags the seek bar, so time reports do not move the thumb. */
    var isUserSeeking: Boolean = false
    /**
     * Built in onCreate before the adapter exists, because setupPage attaches every new page's
     * touch overlay to it.
     */
    lateinit var gestureController: ReelPlayerGestureController

    private lateinit var reelsPager: ViewPager2
    private lateinit var reelsTopOverlay: LinearLayout
    private lateinit var reelsTitleTv: TextView
    private lateinit var reelsFilterRow: LinearLayout
    private lateinit var reelsEmptyBox: LinearLayout
    private lateinit var reelsEmptyText: TextView
    private lateinit var reelsInitSpinner: ProgressBar
    /**
     * The fullscreen layer. Its video slot receives the shared WebView while isFullscreen is true.
     */
    private lateinit var reelsFsOverlay: FrameLayout
    private lateinit var reelsFsVideoSlot: FrameLayout
    /**
     * Created in code rather than inflated, so attachPlayer can move this one instance between
     * page slots and the fullscreen slot.
     */
    private lateinit var playerWebView: WebView
    private lateinit var adapter: ReelsAdapter

    /** One catalog item with its category, as shown on one page. */
    private data class ReelEntry(val item: CatalogIndexStore.SearchItem, val cat: CatalogIndexStore.NavCategory) {
        /**
         * For example, category "7" and item "42" give "7|42". The same item under two categories
         * gets two keys and two TMDB lookups.
         */
        val key: String get() = "${cat.id}|${item.id}"
    }

    /** What TMDB gave for a page; error is set when there is no key, no match or no trailer. */
    private data class ReelInfo(
        val year: String = "",
        val rating: Double = 0.0,
        val genres: List<String> = emptyList(),
        val overview: String = "",
        val trailerKey: String? = null,
        val error: String? = null
    )

    /**
     * Replaced as a whole on the UI thread in rebuildEntries; getItemCount and bindPage read it
     * directly.
     */
    private var entries: List<ReelEntry> = emptyList()
    /** Filled and read on the UI thread only, keyed by ReelEntry.key. */
    private val infoCache = HashMap<String, ReelInfo>()
    /**
     * Keys with a lookup in flight, so rebinding the same page while it waits does not start a
     * second request.
     */
    private val pendingKeys = HashSet<String>()

    /**
     * Lowercased on read. Only "movies" and "series" filter in matchesMode; any other value shows
     * every category.
     */
    private var filterMode = ""
    private var subCatId = ""
    /** Bumped by every filter change, so an older list build that finishes late is dropped. */
    private var listGeneration = 0

    /** Page the player is set up for, and the trailer it has loaded (null: blank page). */
    private var playerPos = -1
    /**
     * Null means the blank page is loaded. togglePlayPause does nothing then, and requestInfo uses
     * it to decide whether a late result should start playback.
     */
    private var loadedTrailerKey: String? = null
    /**
     * Mirrors the player's state reports; it is true only for state 1.
     */
    private var isPlaying = false
    /**
     * Kept across page changes, so onReady re-applies it to each newly loaded player.
     */
    private var isMuted = false
    /**
     * Changed only through setFullscreen, which returns early when the value would not change.
     */
    private var isFullscreen = false

    // 🌓 Theme state read from the shared prefs: false = dark (default), true = sun/light.
    private var isSunTheme = false

    /**
     * Three threads, so a list rebuild and TMDB lookups for neighbouring pages can run together.
     * shutdownNow in onDestroy interrupts them.
     */
    private val ioExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * The same handler is passed to the gesture controller for its delayed tasks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Pages are built by the activity: setupPage wires a new holder once, bindPage fills it for a
     * position.
     */
    class ReelsAdapter(private val activity: ReelsActivity) : RecyclerView.Adapter<ReelsAdapter.VH>() {

        // Holds only view references plus boundKey; all wiring and filling is done by the
        // activity.
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val videoSlot: FrameLayout = view.findViewById(R.id.reelVideoSlot)
            val touchOverlay: View = view.findViewById(R.id.reelTouchOverlay)
            val spinner: ProgressBar = view.findViewById(R.id.reelSpinner)
            val errorBadge: TextView = view.findViewById(R.id.reelErrorBadge)
            val controlsBar: LinearLayout = view.findViewById(R.id.reelControlsBar)
            val btnPlayPause: TextView = view.findViewById(R.id.btnReelPlayPause)
            val seekBar: SeekBar = view.findViewById(R.id.reelSeekBar)
            val timeTv: TextView = view.findViewById(R.id.reelTimeTv)
            val btnMute: TextView = view.findViewById(R.id.btnReelMute)
            val btnFullscreen: TextView = view.findViewById(R.id.btnReelFullscreen)
            val titleTv: TextView = view.findViewById(R.id.reelTitle)
            val catBadge: TextView = view.findViewById(R.id.reelCatBadge)
            val metaBadge: TextView = view.findViewById(R.id.reelMetaBadge)
            val ratingBadge: TextView = view.findViewById(R.id.reelRatingBadge)
            val genresLine: TextView = view.findViewById(R.id.reelGenresLine)
            val overviewTv: TextView = view.findViewById(R.id.reelOverview)
            val btnAddCart: TextView = view.findViewById(R.id.btnReelAddCart)
            val btnOpenDetails: TextView = view.findViewById(R.id.btnReelOpenDetails)
            val btnOpenYt: TextView = view.findViewById(R.id.btnReelOpenYt)
            /** Key of the entry this holder shows, so late TMDB results find their page. */
            var boundKey: String = ""
        }

        // setupPage runs once per created holder. Recycled holders only go through bindPage again.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reel_page, parent, false)
            return VH(view).also { activity.setupPage(it) }
        }

        override fun onBindViewHolder(holder: VH, position: Int) = activity.bindPage(holder, position)

        // Reads the activity's current list, so notifyDataSetChanged must follow every replacement
        // of entries.
        override fun getItemCount(): Int = activity.entries.size
    }

    /**
     * The player page calls these from the WebView's JS thread; each hops to the UI thread.
     * YouTube states: 1 playing, 2 paused, 3 buffering, 0 ended.
     */
    inner class ReelJsBridge {
        @JavascriptInterface
        fun onReady() = runOnUiThread {
            // The spinner shown by loadTrailer is hidden once the new player is ready.
            currentHolder()?.spinner?.visibility = View.GONE
            // A freshly loaded player page knows nothing of isMuted, so the mute is sent again
            // each time.
            if (isMuted) playerJs("mute()")
        }

        @JavascriptInterface
        fun onState(state: Int) = runOnUiThread {
            // Paused, buffering and ended all count as not playing. The gesture controller is told
            // on every report.
            isPlaying = state == 1
            gestureController.onPlaybackStateChanged(isPlaying)
            currentHolder()?.let {
                it.btnPlayPause.text = if (isPlaying) "⏸" else "▶"
                // Only buffering (3) shows the spinner; every other state hides it.
                it.spinner.visibility = if (state == 3) View.VISIBLE else View.GONE
            }
        }

        @JavascriptInterface
        fun onTime(cur: Double, dur: Double) = runOnUiThread {
            // A zero duration, reported before metadata arrives, keeps the last known value
            // instead of clearing it.
            if (dur > 0.0) durationSec = dur
            // While the user drags, time reports leave the thumb and the label alone, so the drag
            // is not overwritten twice a second.
            if (!isUserSeeking) {
                currentHolder()?.let { h ->
                    h.timeTv.text = "${fmtTime(cur)} / ${fmtTime(durationSec)}"
                    // Progress is in thousandths, matching the seek bar's max of 1000. For
                    // example, 30 s of 120 s gives 250.
                    if (durationSec > 0.0) h.seekBar.progress = (cur / durationSec * 1000).toInt().coerceIn(0, 1000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reels)
        // Keeps the display on for as long as the reels screen is shown, since trailers play
        // without touches.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 🌓 Read the shared theme mode like the live-TV room does.
        isSunTheme = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(MainActivity.KEY_THEME_MODE, "dark") == "sun"
        BarqFontHelper.init(this)

        // Both extras may be absent. The results are "" mode (all) and no sub-category.
        filterMode = intent.getStringExtra(EXTRA_FILTER_MODE).orEmpty().trim().lowercase()
        subCatId = intent.getStringExtra(EXTRA_SUB_CAT_ID).orEmpty().trim()

        reelsPager = findViewById(R.id.reelsPager)
        reelsTopOverlay = findViewById(R.id.reelsTopOverlay)
        reelsTitleTv = findViewById(R.id.reelsTitleTv)
        reelsFilterRow = findViewById(R.id.reelsFilterRow)
        reelsEmptyBox = findViewById(R.id.reelsEmptyBox)
        reelsEmptyText = findViewById(R.id.reelsEmptyText)
        reelsInitSpinner = findViewById(R.id.reelsInitSpinner)
        reelsFsOverlay = findViewById(R.id.reelsFsOverlay)
        reelsFsVideoSlot = findViewById(R.id.reelsFsVideoSlot)

        // The providers are lambdas, so the controller always reads the current isPlaying and
        // isUserSeeking rather than copies.
        gestureController = ReelPlayerGestureController(
            this,
            mainHandler,
            isPlayingProvider = { isPlaying },
            isSeekingProvider = { isUserSeeking },
            onTogglePlayPause = { togglePlayPause() },
            onNextReel = { moveBy(1) },
            onPrevReel = { moveBy(-1) }
        )
        val fsControls = findViewById<View>(R.id.reelsFsControlsBar)
        // The fullscreen touch surface is wired once here; page surfaces are wired in setupPage.
        gestureController.attachToSurface(findViewById(R.id.reelsFsTouchOverlay), true)
        gestureController.bindFullscreenViews(listOf(fsControls))

        // The player must exist before the adapter is set, since a bound page can post
        // syncPlayerToCurrentPage, which uses playerWebView.
        setupPlayer()
        applyTheme()

        adapter = ReelsAdapter(this)
        reelsPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        reelsPager.adapter = adapter
        // Both swipes and programmatic moves from moveBy arrive here.
        reelsPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The page's holder may not be laid out yet, so the player follows after layout.
                reelsPager.post { syncPlayerToCurrentPage() }
            }
        })

        findViewById<View>(R.id.btnReelsBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnReelsExitFs).setOnClickListener { setFullscreen(false) }
        findViewById<View>(R.id.btnReelsNext).setOnClickListener {
            gestureController.onUserInteractionWithControls()
            moveBy(1)
        }
        // In fullscreen, Back only leaves fullscreen; otherwise it closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFullscreen) setFullscreen(false) else finish()
            }
        })

        BarqFontHelper.applyToTree(findViewById(R.id.reelsRoot))
        // Builds the first list in the background; the pager stays empty until the result arrives.
        rebuildEntries()
    }

    /**
     * One WebView for every page: JS for the iframe API and its bridge, autoplay without a tap.
     */
    private fun setupPlayer() {
        playerWebView = WebView(this)
        val ws = playerWebView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        // Lets the iframe player start on its own, because onReady calls playVideo with no tap.
        ws.mediaPlaybackRequiresUserGesture = false
        playerWebView.setBackgroundColor(Color.BLACK)
        playerWebView.webChromeClient = WebChromeClient()
        playerWebView.webViewClient = WebViewClient()
        // The name must match the ReelBridge calls in the script that playerHtml writes.
        playerWebView.addJavascriptInterface(ReelJsBridge(), "ReelBridge")
    }

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    private fun applyTheme() {
        val pageBg = color(if (isSunTheme) R.color.sun_bg else R.color.barq_bg)
        window.statusBarColor = pageBg
        window.navigationBarColor = pageBg
        // In the sun theme the bars are light, so this asks for dark bar icons; in the dark theme
        // the icons stay light.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = isSunTheme
        insetsController.isAppearanceLightNavigationBars = isSunTheme
        findViewById<View>(R.id.reelsRoot).setBackgroundColor(pageBg)
        reelsTitleTv.setTextColor(color(if (isSunTheme) R.color.sun_gold_text else R.color.barq_gold_1))
        findViewById<TextView>(R.id.btnReelsBack).apply {
            setBackgroundResource(if (isSunTheme) R.drawable.bg_topbar_btn_sun else R.drawable.bg_topbar_btn)
            setTextColor(color(if (isSunTheme) R.color.sun_text else R.color.barq_text))
        }
        reelsEmptyText.setTextColor(color(if (isSunTheme) R.color.sun_muted else R.color.barq_muted))
    }

    // --- القائمة والفلاتر ---

    private fun isSeriesCat(cat: CatalogIndexStore.NavCategory): Boolean =
        cat.isSeries || cat.type.equals("series", ignoreCase = true)

    /**
     * Any other mode value falls through to else and accepts every category.
     */
    private fun matchesMode(cat: CatalogIndexStore.NavCategory, mode: String): Boolean = when (mode) {
        "movies" -> !isSeriesCat(cat)
        "series" -> isSeriesCat(cat)
        else -> true
    }

    /**
     * Builds the page list on a background thread from the index items whose category passes the
     * mode and the sub-category, then resets the pager to the first page.
     */
    private fun rebuildEntries() {
        // The generation and a copy of both filters are captured, so the background thread works
        // on fixed values even if the user taps another pill meanwhile.
        val generation = ++listGeneration
        val mode = filterMode
        val catId = subCatId
        reelsInitSpinner.visibility = View.VISIBLE
        reelsEmptyBox.visibility = View.GONE
        // Pills are redrawn at once, so the tapped pill shows as active before the list arrives.
        renderFilterPills()
        ioExecutor.execute {
            val store = AppSession.indexStore
            val catMap = store.categoryMap
            val list = store.items.mapNotNull { item ->
                val cat = catMap[item.catId] ?: return@mapNotNull null
                // For example, mode "series" with subCatId "12" keeps only series items of
                // category 12. An empty subCatId applies no category test.
                if (!matchesMode(cat, mode) || (catId.isNotEmpty() && cat.id != catId)) null
                else ReelEntry(item, cat)
            }
            // Used to tell an empty catalog apart from a filter that matches nothing.
            val hasCatalog = store.items.isNotEmpty()
            runOnUiThread {
                // A late result from an older filter is dropped. For example, a build started as
                // generation 3 is ignored once a tap has made it 4.
                if (generation != listGeneration || isDestroyed) return@runOnUiThread
                reelsInitSpinner.visibility = View.GONE
                // Clearing playerPos makes the next sync treat page 0 as new, even when the pager
                // was already on page 0.
                stopPlayer()
                playerPos = -1
                entries = list
                adapter.notifyDataSetChanged()
                reelsPager.setCurrentItem(0, false)
                if (list.isEmpty()) {
                    reelsEmptyText.text = if (!hasCatalog) {
                        "📦 لم يتم تحميل ملف الكتالوج بعد.\nافتح ملف الكتالوج من الصفحة الرئيسية ثم عد إلى الريلز."
                    } else {
                        "لا توجد عناصر في هذا التصنيف حالياً."
                    }
                    reelsEmptyBox.visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the pager's place in the layout.
                    reelsPager.visibility = View.INVISIBLE
                } else {
                    reelsEmptyBox.visibility = View.GONE
                    reelsPager.visibility = View.VISIBLE
                    // Holders are created only after the data-set change is laid out, so the sync
                    // waits for that.
                    reelsPager.post { syncPlayerToCurrentPage() }
                }
            }
        }
    }

    /**
     * Mode pills (all, movies, series) first, then one pill per category of the mode; a category
     * pill narrows the list to it, and tapping it again widens it back.
     */
    private fun renderFilterPills() {
        // Every call rebuilds the row from scratch from the current filterMode and subCatId.
        reelsFilterRow.removeAllViews()
        val density = resources.displayMetrics.density
        fun addPill(label: String, isActive: Boolean, onClick: () -> Unit) {
            val pill = TextView(this).apply {
                text = label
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
                // Padding is in dp converted to pixels. For example, 14 dp at density 2.75 gives
                // 38 px after truncation.
                setPadding((14 * density).toInt(), (7 * density).toInt(), (14 * density).toInt(), (7 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (7 * density).toInt() }
                setOnClickListener {
                    it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                    onClick()
                }
            }
            BarqFontHelper.applyToTree(pill)
            reelsFilterRow.addView(pill)
        }
        for ((mode, label) in MODE_LABELS) {
            // A mode pill shows as active only while no category pill is selected.
            addPill(label, filterMode == mode && subCatId.isEmpty()) {
                filterMode = mode
                subCatId = ""
                rebuildEntries()
            }
        }
        // Categories with no items in the index get no pill.
        val withItems = AppSession.indexStore.items.mapTo(HashSet()) { it.catId }
        for (cat in AppSession.indexStore.categories) {
            // Category pills follow the current mode, so switching to movies hides series
            // categories.
            if (!matchesMode(cat, filterMode) || cat.id !in withItems) continue
            addPill(cat.name, subCatId == cat.id) {
                // Tapping the active category pill clears it, going back to the whole mode.
                subCatId = if (subCatId == cat.id) "" else cat.id
                rebuildEntries()
            }
        }
        reelsTitleTv.text = when {
            // If the category id is not in the map, the title ends with an empty name.
            subCatId.isNotEmpty() -> "🎬 ريلز • ${AppSession.indexStore.categoryMap[subCatId]?.name.orEmpty()}"
            filterMode == "movies" -> "🎬 ريلز الأفلام"
            filterMode == "series" -> "🎬 ريلز المسلسلات"
            else -> "🎬 ريلز الإعلانات"
        }
    }

    // --- الصفحات ---

    private fun currentHolder(): ReelsAdapter.VH? = holderAt(reelsPager.currentItem)

    /**
     * ViewPager2's first child is its internal RecyclerView. The result is null when that position
     * has no laid-out holder.
     */
    private fun holderAt(pos: Int): ReelsAdapter.VH? =
        (reelsPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(pos) as? ReelsAdapter.VH

    /** Wires a new page once: gestures, seek bar, player buttons, action buttons and colours. */
    private fun setupPage(h: ReelsAdapter.VH) {
        gestureController.attachToSurface(h.touchOverlay, true)
        // 1000 steps, matching the thousandths that onTime writes.
        h.seekBar.max = 1000
        h.seekBar.setOnSeekBarChangeListener(ReelSeekBarListener(this, h))
        h.btnPlayPause.setOnClickListener {
            gestureController.onUserInteractionWithControls()
            togglePlayPause()
        }
        h.btnMute.setOnClickListener {
            gestureController.onUserInteractionWithControls()
            isMuted = !isMuted
            // Sent through playerJs, so with no player loaded only the button icon changes.
            playerJs(if (isMuted) "mute()" else "unMute()")
            h.btnMute.text = if (isMuted) "🔇" else "🔊"
        }
        h.btnFullscreen.setOnClickListener { setFullscreen(true) }
        // The entry is looked up at click time from the holder's current position, so a recycled
        // holder acts on what it now shows. NO_POSITION gives null and the tap is ignored.
        h.btnAddCart.setOnClickListener { entryOf(h)?.let { addToCart(it, h) } }
        h.btnOpenDetails.setOnClickListener { entryOf(h)?.let { openDetails(it) } }
        h.btnOpenYt.setOnClickListener { entryOf(h)?.let { openInYouTube(it) } }

        val text = color(if (isSunTheme) R.color.sun_text else R.color.barq_text)
        val muted = color(if (isSunTheme) R.color.sun_muted else R.color.barq_muted)
        val badgeText = color(R.color.barq_gold_1)
        (h.videoSlot.parent as View).setBackgroundResource(
            if (isSunTheme) R.drawable.bg_reel_video_frame_sun else R.drawable.bg_reel_video_frame
        )
        h.titleTv.setTextColor(text)
        h.overviewTv.setTextColor(text)
        h.genresLine.setTextColor(muted)
        for (badge in listOf(h.catBadge, h.metaBadge, h.ratingBadge)) {
            badge.setBackgroundResource(if (isSunTheme) R.drawable.bg_gold_badge_sun else R.drawable.bg_gold_badge)
            badge.setTextColor(badgeText)
        }
        for (btn in listOf(h.btnOpenDetails, h.btnOpenYt)) {
            btn.setBackgroundResource(if (isSunTheme) R.drawable.bg_secondary_btn_sun else R.drawable.bg_secondary_btn)
            btn.setTextColor(text)
        }
        BarqFontHelper.applyToTree(h.itemView)
    }

    private fun entryOf(h: ReelsAdapter.VH): ReelEntry? = entries.getOrNull(h.bindingAdapterPosition)

    private fun bindPage(h: ReelsAdapter.VH, position: Int) {
        val entry = entries[position]
        // Set before any lookup starts, so requestInfo's callback can find this holder by key.
        h.boundKey = entry.key
        h.titleTv.text = entry.item.title
        h.catBadge.text = entry.cat.name
        h.btnMute.text = if (isMuted) "🔇" else "🔊"
        // The page that owns the player keeps its live time and play state when it is rebound.
        if (position != playerPos) resetPlayerControls(h)
        refreshCartButton(h, entry)
        val info = infoCache[entry.key]
        if (info == null) {
            h.spinner.visibility = View.VISIBLE
            h.errorBadge.visibility = View.GONE
            h.metaBadge.visibility = View.GONE
            h.ratingBadge.visibility = View.GONE
            h.genresLine.visibility = View.GONE
            h.overviewTv.text = "جارٍ جلب معلومات الإعلان…"
            // Returns early if the entry is already cached or its lookup is pending; the result
            // arrives through applyInfo.
            requestInfo(entry)
        } else {
            applyInfo(h, entry, info)
        }
        // Covers the first bind after a rebuild, when onPageSelected may have run before the
        // holder existed.
        if (position == reelsPager.currentItem) reelsPager.post { syncPlayerToCurrentPage() }
    }

    private fun resetPlayerControls(h: ReelsAdapter.VH) {
        h.seekBar.progress = 0
        h.timeTv.text = "${fmtTime(0.0)} / ${fmtTime(0.0)}"
        h.btnPlayPause.text = "▶"
    }

    private fun applyInfo(h: ReelsAdapter.VH, entry: ReelEntry, info: ReelInfo) {
        // loadTrailer shows the spinner again on the page whose trailer starts loading.
        h.spinner.visibility = View.GONE
        h.errorBadge.text = info.error.orEmpty()
        h.errorBadge.visibility = if (info.error != null) View.VISIBLE else View.GONE
        // For example, a series with year "2017" reads "مسلسل • 2017". With no year, only the kind
        // word is shown.
        h.metaBadge.text = listOf(if (isSeriesCat(entry.cat)) "مسلسل" else "فيلم", info.year)
            .filter { it.isNotEmpty() }.joinToString(" • ")
        h.metaBadge.visibility = View.VISIBLE
        h.ratingBadge.text = "⭐ " + String.format(Locale.US, "%.1f", info.rating)
        // A rating of 0.0, as with an error result or no votes, hides the badge.
        h.ratingBadge.visibility = if (info.rating > 0.0) View.VISIBLE else View.GONE
        h.genresLine.text = info.genres.joinToString(" • ")
        h.genresLine.visibility = if (info.genres.isNotEmpty()) View.VISIBLE else View.GONE
        h.overviewTv.text = info.overview.ifBlank { "لا يوجد ملخص متاح لهذا العنوان." }
        // Only dimmed: a tap still reaches openInYouTube, which answers with a toast.
        h.btnOpenYt.alpha = if (info.trailerKey != null) 1f else 0.5f
    }

    private fun refreshCartButton(h: ReelsAdapter.VH, entry: ReelEntry) {
        // Cart state is read from AppSession on every bind, so pages always show the shared set.
        val inCart = AppSession.addedReelsItemIds.contains(entry.item.id)
        h.btnAddCart.text = if (inCart) "✓ في السلة" else "🛒 أضف للسلة"
        h.btnAddCart.setBackgroundResource(when {
            inCart -> if (isSunTheme) R.drawable.bg_pill_obsidian else R.drawable.bg_pill_dark
            else -> if (isSunTheme) R.drawable.bg_gold_button_sun else R.drawable.bg_gold_button
        })
        h.btnAddCart.setTextColor(when {
            inCart -> if (isSunTheme) 0xFFFFE234.toInt() else 0xFF22C55E.toInt()
            else -> if (isSunTheme) 0xFFFFE234.toInt() else 0xFF09090B.toInt()
        })
    }

    /** Starts one TMDB lookup per entry; the result is cached and pushed to the page showing it. */
    private fun requestInfo(entry: ReelEntry) {
        val key = entry.key
        // HashSet.add returns false for a key already pending, which ends the call without a
        // second request.
        if (infoCache.containsKey(key) || !pendingKeys.add(key)) return
        ioExecutor.execute {
            val info = fetchReelInfo(entry)
            runOnUiThread {
                // The cache is filled even if the activity is gone, since these are only in-memory
                // maps.
                pendingKeys.remove(key)
                infoCache[key] = info
                if (isDestroyed) return@runOnUiThread
                val rv = reelsPager.getChildAt(0) as? RecyclerView ?: return@runOnUiThread
                // Attached holders are matched by key, not position, because the list may have
                // been rebuilt while the request ran.
                for (i in 0 until rv.childCount) {
                    val h = rv.getChildViewHolder(rv.getChildAt(i)) as? ReelsAdapter.VH ?: continue
                    if (h.boundKey == key) applyInfo(h, entry, info)
                }
                // Starts playback only if the player's page is this entry and nothing is loaded
                // yet, so a playing trailer is never restarted.
                if (entries.getOrNull(playerPos)?.key == key && info.trailerKey != null && loadedTrailerKey == null) {
                    loadTrailer(info.trailerKey)
                }
            }
        }
    }

    // --- المشغّل ---

    /**
     * Puts the player into the current page (or keeps it in the fullscreen slot), and when the
     * page changed, resets the playback state and loads that page's trailer if it is known.
     */
    private fun syncPlayerToCurrentPage() {
        if (isDestroyed) return
        val pos = reelsPager.currentItem
        // With no entry or no laid-out holder it returns. The posts from onPageSelected and
        // bindPage call it again later.
        val entry = entries.getOrNull(pos) ?: return
        val h = holderAt(pos) ?: return
        // In fullscreen the WebView stays in the fullscreen slot; setFullscreen(false) brings it
        // back.
        if (!isFullscreen) attachPlayer(h.videoSlot)
        // On the same page, only the attachment above is refreshed; playback continues.
        if (playerPos == pos) return
        playerPos = pos
        // Loads the blank page and clears the trailer state before the new page takes over.
        stopPlayer()
        resetPlayerControls(h)
        gestureController.bindPortraitControls(h.controlsBar)
        // If the trailer is not known yet, requestInfo's callback loads it when the lookup
        // finishes.
        infoCache[entry.key]?.trailerKey?.let { loadTrailer(it) }
    }

    private fun attachPlayer(slot: ViewGroup) {
        // Checked by identity, so an already attached WebView is not removed and re-added.
        if (playerWebView.parent === slot) return
        (playerWebView.parent as? ViewGroup)?.removeView(playerWebView)
        slot.addView(playerWebView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    private fun loadTrailer(videoKey: String) {
        loadedTrailerKey = videoKey
        durationSec = 0.0
        isPlaying = false
        currentHolder()?.spinner?.visibility = View.VISIBLE
        // The page gets an https base URL instead of a null one, so it runs with that origin when
        // it loads the iframe API script.
        playerWebView.loadDataWithBaseURL("https://com.caldavia.catalog/", playerHtml(videoKey), "text/html", "UTF-8", null)
    }

    private fun stopPlayer() {
        // Clearing the key makes togglePlayPause a no-op and lets requestInfo load a trailer for
        // the new page.
        loadedTrailerKey = null
        durationSec = 0.0
        isPlaying = false
        gestureController.onPlaybackStateChanged(false)
        playerWebView.loadDataWithBaseURL(
            "https://com.caldavia.catalog/", "<html><body style=\"background:#000\"></body></html>", "text/html", "UTF-8", null
        )
    }

    /** Calls the iframe player's method; errors before the player exists are swallowed in JS. */
    private fun playerJs(call: String) {
        // player is the global that the script in playerHtml assigns once the API is ready.
        playerWebView.evaluateJavascript("try{player.$call;}catch(e){}", null)
    }

    fun seekToSeconds(sec: Double) {
        // Locale.US keeps a dot as the decimal sign in the JS call. For example, 75.5 gives
        // seekTo(75.50,true).
        playerJs("seekTo(${String.format(Locale.US, "%.2f", sec)},true)")
    }

    private fun togglePlayPause() {
        // Nothing happens on a blank page, where no player exists.
        if (loadedTrailerKey == null) return
        playerJs(if (isPlaying) "pauseVideo()" else "playVideo()")
    }

    /** Moves the pager one page forward or back, staying inside the list. */
    private fun moveBy(delta: Int) {
        val target = reelsPager.currentItem + delta
        // Steps past either end are ignored rather than clamped.
        if (target in entries.indices) reelsPager.setCurrentItem(target, true)
    }

    /** Formats seconds as m:ss, or h:mm:ss from one hour up; 3725 s gives 1:02:05. */
    fun fmtTime(sec: Double): String {
        // Negative values become 0 and fractions are truncated, so 59.9 shows as "0:59".
        val total = sec.coerceAtLeast(0.0).toLong()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * Fullscreen moves the WebView into reelsFsVideoSlot over everything in landscape; leaving it
     * puts the WebView back into the current page.
     */
    private fun setFullscreen(enable: Boolean) {
        if (isFullscreen == enable) return
        isFullscreen = enable
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        if (enable) {
            // The sensor picks either landscape side; UNSPECIFIED below hands the choice back to
            // the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            attachPlayer(reelsFsVideoSlot)
            reelsFsOverlay.visibility = View.VISIBLE
            reelsTopOverlay.visibility = View.GONE
            // System bars stay hidden but can be revealed briefly by a swipe from the edge.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insets.hide(WindowInsetsCompat.Type.systemBars())
            gestureController.onEnterFullscreen()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            reelsFsOverlay.visibility = View.GONE
            reelsTopOverlay.visibility = View.VISIBLE
            // If the current page has no holder yet, the WebView stays put until the next sync
            // attaches it.
            currentHolder()?.let { attachPlayer(it.videoSlot) }
            insets.show(WindowInsetsCompat.Type.systemBars())
            gestureController.onExitFullscreen()
        }
    }

    // --- الأزرار ---

    private fun addToCart(entry: ReelEntry, h: ReelsAdapter.VH) {
        // Set.add returns false for an item already added, so no second cart operation is queued.
        if (AppSession.addedReelsItemIds.add(entry.item.id)) {
            // The operation is queued in AppSession; nothing here applies it to a cart.
            AppSession.pendingCartOps.add(
                AppSession.CartOp(entry.cat.cartStorageKey(entry.item.partIdx), entry.item.id, true)
            )
            Toast.makeText(this, "🛒 تمت إضافة «${entry.item.title}» إلى السلة", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "العنصر موجود في السلة بالفعل", Toast.LENGTH_SHORT).show()
        }
        refreshCartButton(h, entry)
    }

    /**
     * The catalog is opened through the notification router with the category and the title as its
     * search query.
     */
    private fun openDetails(entry: ReelEntry) {
        startActivity(
            NotificationActionRouter.buildLaunchIntent(
                this,
                NotificationActionRouter.ActionPayload(
                    screen = "catalog", catId = entry.cat.id, searchQuery = entry.item.title
                )
            )
        )
    }

    private fun openInYouTube(entry: ReelEntry) {
        // Read from the cache, so a page whose lookup has not finished also gets the no-trailer
        // toast.
        val key = infoCache[entry.key]?.trailerKey
        if (key == null) {
            Toast.makeText(this, "لا يوجد إعلان متاح لهذا العنوان", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Starting the activity fails when nothing can handle ACTION_VIEW for the URL; that
            // case gets a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key")))
        } catch (e: Exception) {
            Toast.makeText(this, "تعذّر فتح يوتيوب", Toast.LENGTH_SHORT).show()
        }
    }

    // --- TMDB ---

    /**
     * Runs on ioExecutor: search/movie or search/tv with the cleaned title, then the first hit's
     * videos for a YouTube trailer.
     */
    private fun fetchReelInfo(entry: ReelEntry): ReelInfo {
        val apiKey = AppSession.tmdbApiKey
        if (apiKey.isBlank()) return ReelInfo(error = "⚠️ لا يوجد مفتاح TMDB في ملف الكتالوج")
        // A system property can replace the API base, which otherwise is TMDB_API_BASE.
        val base = System.getProperty("caldavia.url.tmdb", TMDB_API_BASE)
        val isTv = isSeriesCat(entry.cat)
        val kind = if (isTv) "tv" else "movie"
        val query = cleanTitleForTmdb(entry.item.title)
        return try {
            // The key is URL-encoded before it is placed in both request URLs.
            val keyParam = "api_key=" + URLEncoder.encode(apiKey, "UTF-8")
            val results = JSONObject(httpGet("$base/search/$kind?$keyParam&query=${URLEncoder.encode(query, "UTF-8")}"))
                .optJSONArray("results")
            // Only the first search result is used, with no further matching on year or title.
            val hit = results?.optJSONObject(0) ?: return ReelInfo(error = "لم يُعثر على هذا العنوان في TMDB")
            val videos = JSONObject(httpGet("$base/$kind/${hit.optLong("id")}/videos?$keyParam")).optJSONArray("results")
            // Takes the first YouTube video typed exactly "Trailer" that has a non-empty key.
            val videoKey = (0 until (videos?.length() ?: 0)).mapNotNull { videos!!.optJSONObject(it) }.firstOrNull {
                it.optString("site").equals("YouTube", true) && it.optString("type") == "Trailer" &&
                    it.optString("key").isNotEmpty()
            }?.optString("key")
            val genreIds = hit.optJSONArray("genre_ids")
            // Ids missing from TMDB_GENRES_AR are skipped.
            val genres = (0 until (genreIds?.length() ?: 0)).mapNotNull { TMDB_GENRES_AR[genreIds!!.optInt(it)] }
            ReelInfo(
                year = hit.optString(if (isTv) "first_air_date" else "release_date").take(4),
                rating = hit.optDouble("vote_average", 0.0),
                genres = genres,
                overview = hit.optString("overview"),
                trailerKey = videoKey,
                error = if (videoKey == null) "لا يوجد إعلان لهذا العنوان" else null
            )
        } catch (e: Exception) {
            // Any failure becomes an error result. requestInfo caches it, so that entry is not
            // looked up again while the screen lives.
            ReelInfo(error = "تعذّر الاتصال بـ TMDB")
        }
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            val code = conn.responseCode
            // Non-2xx answers throw, and fetchReelInfo turns them into its connection error.
            if (code !in 200..299) throw IOException("HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The iframe API page: it reports ready and state changes, and every half second the time and
     * duration, to ReelBridge.
     */
    private fun playerHtml(videoKey: String): String {
        // Only letters, digits, '_' and '-' remain, so no quote or markup character reaches the
        // videoId string in the script.
        val safeKey = videoKey.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        // controls:0 hides YouTube's own controls; play, pause, seek and mute all go through
        // ReelBridge and playerJs.
        return """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1"/>
            <style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;}
            #player{width:100%;height:100%;}</style></head><body><div id="player"></div>
            <script>
            var player;
            function onYouTubeIframeAPIReady(){
              player=new YT.Player('player',{width:'100%',height:'100%',videoId:'$safeKey',
                playerVars:{autoplay:1,controls:0,playsinline:1,rel:0,modestbranding:1,fs:0,iv_load_policy:3},
                events:{
                  onReady:function(e){ReelBridge.onReady();e.target.playVideo();
                    setInterval(function(){ReelBridge.onTime(player.getCurrentTime()||0,player.getDuration()||0);},500);},
                  onStateChange:function(e){ReelBridge.onState(e.data);}
                }});
            }
            </script><script src="https://www.youtube.com/iframe_api"></script></body></html>
        """.trimIndent()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the trailer before the WebView itself is paused, so sound stops when the screen
        // leaves.
        playerJs("pauseVideo()")
        playerWebView.onPause()
    }

    override fun onResume() {
        super.onResume()
        playerWebView.onResume()
    }

    override fun onDestroy() {
        gestureController.release()
        // Queued lookups are dropped and running ones interrupted. Callbacks that still arrive
        // check isDestroyed.
        ioExecutor.shutdownNow()
        try {
            playerWebView.stopLoading()
            // The WebView is stopped and blanked before destroy; any exception from these calls is
            // ignored.
            playerWebView.loadUrl("about:blank")
            playerWebView.destroy()
        } catch (e: Exception) {}
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FILTER_MODE = "filterMode"
        const val EXTRA_SUB_CAT_ID = "subCatId"
        const val TMDB_API_BASE = "https://api.themoviedb.org/3"

        /**
         * The keys are the values that matchesMode and filterMode use; "" means all.
         */
        private val MODE_LABELS = listOf("" to "الكل", "movies" to "🎬 أفلام", "series" to "📺 مسلسلات")

        /** "S.W.A.T." or "L.A." style acronyms; DottedAcronymCollapser drops their dots. */
        private val DOTTED_ACRONYM_RE = Regex("\\b(?:[A-Za-z]\\.){2,}[A-Za-z]?")
        /** "الجزء الثاني" style part words; TmdbTitleReplacer swaps them for the digit. */
        private val AR_PART_RE = Regex("الجزء\\s+(الأول|الاول|الثاني|الثالث|الرابع|الخامس|السادس|السابع|الثامن|التاسع|العاشر)")
        /**
         * Both spellings of the first part map to "1".
         */
        private val AR_PART_DIGITS = mapOf(
            "الأول" to "1", "الاول" to "1", "الثاني" to "2", "الثالث" to "3", "الرابع" to "4",
            "الخامس" to "5", "السادس" to "6", "السابع" to "7", "الثامن" to "8", "التاسع" to "9", "العاشر" to "10"
        )
        /**
         * Strips whole [..] and (..) groups, including their contents, and puts a space in their
         * place.
         */
        private val BRACKET_TAG_RE = Regex("\\[[^\\]]*]|\\([^)]*\\)")
        /**
         * Drops standalone four-digit years from 1900 to 2099.
         */
        private val YEAR_TAG_RE = Regex("\\b(?:19|20)\\d{2}\\b")
        /**
         * Runs last, because each earlier replacement can leave runs of spaces.
         */
        private val MULTI_SPACE_RE = Regex("\\s+")

        /** "S.W.A.T. الجزء الثاني (2017) [HD]" becomes "SWAT 2". */
        private fun cleanTitleForTmdb(title: String): String = title
            .replace(BRACKET_TAG_RE, " ")
            .replace(YEAR_TAG_RE, " ")
            .replace(DOTTED_ACRONYM_RE, DottedAcronymCollapser)
            .replace(AR_PART_RE, TmdbTitleReplacer(AR_PART_DIGITS))
            .replace(MULTI_SPACE_RE, " ")
            .trim()

        /** TMDB's genre ids for movies and TV, with Arabic names. */
        private val TMDB_GENRES_AR = mapOf(
            28 to "أكشن", 12 to "مغامرة", 16 to "رسوم متحركة", 35 to "كوميديا", 80 to "جريمة",
            99 to "وثائقي", 18 to "دراما", 10751 to "عائلي", 14 to "فانتازيا", 36 to "تاريخ",
            27 to "رعب", 10402 to "موسيقى", 9648 to "غموض", 10749 to "رومانسي", 878 to "خيال علمي",
            10770 to "فيلم تلفزيوني", 53 to "إثارة", 10752 to "حرب", 37 to "غربي",
            10759 to "أكشن ومغامرة", 10762 to "أطفال", 10763 to "أخبار", 10764 to "واقعي",
            10765 to "خيال علمي وفانتازيا", 10766 to "مسلسل طويل", 10767 to "حواري", 10768 to "حرب وسياسة"
        )
    }
}
