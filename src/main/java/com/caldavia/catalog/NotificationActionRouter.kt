/*
 * Packs a notification target into string extras on an intent for MainActivity, and later unpacks
 * and routes it. buildLaunchIntent and extractPayload must use the same action and keys, and
 * dispatch extracts the payload and calls exactly one Callbacks method.
 */
package com.caldavia.catalog

import android.content.Context
import android.content.Intent

/** Notification deep link helpers. */
object NotificationActionRouter {
    const val ACTION_HANDLE_NOTIFICATION = "com.caldavia.catalog.ACTION_HANDLE_NOTIFICATION"
    const val EXTRA_NOTIF_URL = "extra_notif_url"
    const val EXTRA_NOTIF_SCREEN = "extra_notif_screen"
    const val EXTRA_NOTIF_CAT_ID = "extra_notif_cat_id"
    const val EXTRA_NOTIF_SEARCH_QUERY = "extra_notif_search_query"
    const val EXTRA_NOTIF_FILTER = "extra_notif_filter"
    const val EXTRA_NOTIF_SUB_CAT_ID = "extra_notif_sub_cat_id"

    /**
     * Every field defaults to empty, so callers set only what their target needs, and empty means
     * absent throughout.
     */
    data class ActionPayload(
        val url: String = "",
        val screen: String = "",
        val catId: String = "",
        val searchQuery: String = "",
        val filter: String = "",
        val subCatId: String = ""
    )

    interface Callbacks {
        fun onOpenExternalUrl(url: String)
        fun onOpenCatalog(catId: String, searchQuery: String)
        fun onOpenReels(filterMode: String, subCatId: String)
        fun onOpenNetwork()
        fun onOpenPackages()
        fun onOpenAppUpdate()
        fun onOpenOfflineSync()
        fun onOpenLiveTv()
        fun onOpenHomeFallback()
    }

    fun buildLaunchIntent(context: Context, payload: ActionPayload): Intent {
        return Intent(context, MainActivity::class.java).apply {
            action = ACTION_HANDLE_NOTIFICATION
            // Clear-top plus single-top reuses a MainActivity already on top of the stack instead
            // of stacking a new copy, and new-task lets the intent start from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NOTIF_URL, payload.url)
            putExtra(EXTRA_NOTIF_SCREEN, payload.screen)
            putExtra(EXTRA_NOTIF_CAT_ID, payload.catId)
            putExtra(EXTRA_NOTIF_SEARCH_QUERY, payload.searchQuery)
            putExtra(EXTRA_NOTIF_FILTER, payload.filter)
            putExtra(EXTRA_NOTIF_SUB_CAT_ID, payload.subCatId)
        }
    }

    fun extractPayload(intent: Intent?): ActionPayload? {
        if (intent == null) return null
        // Intents without this action, such as a normal launch, yield null, so dispatch reports
        // them as unhandled.
        if (intent.action != ACTION_HANDLE_NOTIFICATION) return null
        return ActionPayload(
            url = intent.getStringExtra(EXTRA_NOTIF_URL)?.trim().orEmpty(),
            screen = intent.getStringExtra(EXTRA_NOTIF_SCREEN)?.trim()?.lowercase().orEmpty(),
            catId = intent.getStringExtra(EXTRA_NOTIF_CAT_ID)?.trim().orEmpty(),
            searchQuery = intent.getStringExtra(EXTRA_NOTIF_SEARCH_QUERY)?.trim().orEmpty(),
            filter = intent.getStringExtra(EXTRA_NOTIF_FILTER)?.trim().orEmpty(),
            subCatId = intent.getStringExtra(EXTRA_NOTIF_SUB_CAT_ID)?.trim().orEmpty()
        )
    }

    fun dispatch(intent: Intent?, callbacks: Callbacks): Boolean {
        val payload = extractPayload(intent) ?: return false

        if (payload.url.startsWith("http://", ignoreCase = true) ||
            payload.url.startsWith("https://", ignoreCase = true)
        ) {
            callbacks.onOpenExternalUrl(payload.url)
            return true
        }

        // Several aliases map to each screen. An empty or unknown screen goes to the home
        // fallback, so every notification intent still counts as handled.
        when (payload.screen) {
            "catalog" -> callbacks.onOpenCatalog(payload.catId, payload.searchQuery)
            "reels" -> callbacks.onOpenReels(payload.filter, payload.subCatId)
            "wifi", "network" -> callbacks.onOpenNetwork()
            "pkg", "packages" -> callbacks.onOpenPackages()
            "update", "app_update" -> callbacks.onOpenAppUpdate()
            "offline_sync", "sync" -> callbacks.onOpenOfflineSync()
            "livetv", "live_tv", "tv" -> callbacks.onOpenLiveTv()
            else -> callbacks.onOpenHomeFallback()
        }
        return true
    }
}
