/*
 * Carries out each action a notification intent asks for against MainActivity. fromColdStart
 * decides whether the HOME screen is shown and the saved archive restored first, and whether
 * screen changes get true as their second argument. The catalog and browser actions also manage
 * the Wi-Fi binding and the local or online catalog mode shared through AppSession.
 */
package com.caldavia.catalog

import android.content.Intent
import android.net.Uri

/**
 * Handles actions routed from an incoming notification intent.
 *
 * On a cold start, most actions first show the HOME screen and restore the saved archive.
 */
class IncomingIntentCallbacks(
    private val fromColdStart: Boolean,
    private val mainActivity: MainActivity
) : NotificationActionRouter.Callbacks {

    override fun onOpenExternalUrl(url: String) {
        // On a cold start HOME is set up and the archive restored, so the app has its base screen
        // when the user comes back.
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
        // Drops any Wi-Fi process binding first, since WifiBindCallback may have pinned traffic to
        // one network.
        mainActivity.unbindWifiNetwork()
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            mainActivity.startActivity(browserIntent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(mainActivity, "افتح الرابط في المتصفح: $url", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    override fun onOpenAppUpdate() {
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
        val update = mainActivity.availableAppUpdate
        // Uses the cached update only if it is strictly newer. For example, a cached versionCode
        // of 12 against a current 12 does not show the sheet and falls through to a forced sync.
        if (update != null && update.versionCode > mainActivity.currentAppVersionCode) {
            mainActivity.showAppUpdateBottomSheet(update)
        } else {
            android.widget.Toast.makeText(mainActivity, "جاري التحقق من التحديث المتوفر...", android.widget.Toast.LENGTH_SHORT).show()
            // Passing true forces the sync. The lambda then re-reads availableAppUpdate and either
            // shows the sheet or reports that the app is current.
            mainActivity.syncRemotePackagesIfNeeded(true) {
                val refreshedUpdate = mainActivity.availableAppUpdate
                if (refreshedUpdate != null && refreshedUpdate.versionCode > mainActivity.currentAppVersionCode) {
                    mainActivity.showAppUpdateBottomSheet(refreshedUpdate)
                } else {
                    android.widget.Toast.makeText(mainActivity, "أنت تستخدم أحدث إصدار من التطبيق ✓", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onOpenReels(filterMode: String, subCatId: String) {
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
        mainActivity.openReelsScreen(filterMode, subCatId)
    }

    override fun onOpenLiveTv() {
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
        mainActivity.openLiveTvScreen()
    }

    override fun onOpenPackages() {
        // PACKAGES is shown directly instead of HOME, with true passed only on a warm start.
        // Remote packages are then synced without forcing.
        if (fromColdStart) mainActivity.restoreSavedArchiveInBackground(false)
        mainActivity.showScreen(MainActivity.Screen.PACKAGES, !fromColdStart)
        mainActivity.animatePackagesEntrance()
        mainActivity.syncRemotePackagesIfNeeded(false)
    }

    override fun onOpenOfflineSync() {
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
        mainActivity.openOfflineSyncSheet(mainActivity.pendingUpdatePlan)
    }

    override fun onOpenNetwork() {
        // Unlike the other actions, the portal opens with no HOME step even on a cold start.
        if (fromColdStart) mainActivity.restoreSavedArchiveInBackground(false)
        mainActivity.openNetworkPortal()
    }

    override fun onOpenCatalog(catId: String, searchQuery: String) {
        // With neither an id nor a query there is nothing to target, so the regular catalog entry
        // point handles it.
        if (catId.isEmpty() && searchQuery.isEmpty()) {
            mainActivity.onCatalogButtonClicked()
            return
        }

        val targetCategory = AppSession.indexStore.categoryMap[catId]
        // Only the category's first file is opened. An unknown id or an empty file list leads to
        // the query-only branch or the fallback.
        val targetFile = targetCategory?.files?.firstOrNull()

        if (targetCategory != null && targetFile != null) {
            // The local base is chosen only when offline mode is active and an archive is loaded;
            // otherwise the online base is used.
            val baseUrl = if (!mainActivity.isOnlineCatalogMode && mainActivity.activeArchive != null) MainActivity.LOCAL_BASE else mainActivity.normalizedOnlineBaseUrl
            val queryPart = if (searchQuery.isNotEmpty()) "?q=${Uri.encode(searchQuery)}" else ""
            // Folder and file name are encoded separately, so the slash between them stays a
            // separator. For example, folder "a b", file "x.html" and query "tv" give
            // base/a%20b/x.html?q=tv.
            val targetUrl = "$baseUrl/${Uri.encode(targetCategory.folder)}/${Uri.encode(targetFile.fname)}$queryPart"

            // Repeats the base test so that the mode flag and AppSession.activeCatalogBaseUrl
            // agree with the URL being loaded.
            if (baseUrl == MainActivity.LOCAL_BASE && mainActivity.activeArchive != null) {
                mainActivity.isOnlineCatalogMode = false
                AppSession.activeCatalogBaseUrl = MainActivity.LOCAL_BASE
            } else {
                // Online loads drop the Wi-Fi binding and switch the session to the online base.
                mainActivity.unbindWifiNetwork()
                mainActivity.isOnlineCatalogMode = true
                AppSession.activeCatalogBaseUrl = mainActivity.normalizedOnlineBaseUrl
            }
            // The mode bar is refreshed before the screen is shown, and isCatalogLoaded is set
            // once loadUrl has been issued.
            mainActivity.updateCatalogModeBarUI()
            mainActivity.showScreen(MainActivity.Screen.CATALOG, !fromColdStart)
            mainActivity.catalogWebView.loadUrl(targetUrl)
            mainActivity.isCatalogLoaded = true
        } else if (searchQuery.isNotEmpty()) {
            val baseUrl = if (!mainActivity.isOnlineCatalogMode && mainActivity.activeArchive != null) MainActivity.LOCAL_BASE else mainActivity.normalizedOnlineBaseUrl
            // With no usable category, the search runs on the catalog's main page at the chosen
            // base, using the same mode switch as above.
            val targetUrl = "$baseUrl/${Uri.encode(MainActivity.MAIN_PAGE)}?q=${Uri.encode(searchQuery)}"

            if (baseUrl == MainActivity.LOCAL_BASE && mainActivity.activeArchive != null) {
                mainActivity.isOnlineCatalogMode = false
                AppSession.activeCatalogBaseUrl = MainActivity.LOCAL_BASE
            } else {
                mainActivity.unbindWifiNetwork()
                mainActivity.isOnlineCatalogMode = true
                AppSession.activeCatalogBaseUrl = mainActivity.normalizedOnlineBaseUrl
            }
            mainActivity.updateCatalogModeBarUI()
            mainActivity.showScreen(MainActivity.Screen.CATALOG, !fromColdStart)
            mainActivity.catalogWebView.loadUrl(targetUrl)
            mainActivity.isCatalogLoaded = true
        } else {
            // An unknown category with no query falls back to the normal catalog entry.
            mainActivity.onCatalogButtonClicked()
        }
    }

    override fun onOpenHomeFallback() {
        // On a warm start this does nothing and leaves the current screen as it is.
        if (fromColdStart) {
            mainActivity.showScreen(MainActivity.Screen.HOME, false)
            mainActivity.restoreSavedArchiveInBackground(false)
        }
    }
}
