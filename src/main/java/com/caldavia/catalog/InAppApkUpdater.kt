/*
 * Turns a JSON update description into an UpdateSpec, shows it in a themed bottom sheet, and
 * either sends the user to a browser link or downloads the APK and hands it to the system
 * installer. parseFromJson produces the UpdateSpec, and showUpdateBottomSheet wires the buttons.
 * The primary button runs startDirectDownloadAndInstall, which streams the file on a background
 * thread, checks its size and signer, then posts to the main thread, which calls
 * installDownloadedApk. Shared state: isDownloading blocks overlapping downloads, and
 * pendingInstallApk parks a verified file while install permission is missing. The caller must
 * invoke resumePendingInstallIfPermitted on return to finish it. Snoozes are stored per version
 * code in shared preferences.
 */
package com.caldavia.catalog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

object InAppApkUpdater {

    private const val PREFS_NAME = "barq_catalog_prefs"
    private const val KEY_APP_UPDATE_SNOOZED_CODE = "app_update_snoozed_code"
    private const val KEY_APP_UPDATE_SNOOZED_AT = "app_update_snoozed_at"
    /**
     * Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
     */
    private const val APP_UPDATE_SNOOZE_MS = 2L * 24L * 60L * 60L * 1000L

    /**
     * One worker thread, so downloads run off the main thread and never in parallel; queued tasks
     * would run in submission order.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Every view update from the worker goes through this handler, because views may only be
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on the main thread when a download starts and cleared only inside the final main-thread
     * post, so a tap on any sheet is ignored until the running download finishes.
     */
    @Volatile
    private var isDownloading = false

    /**
     * Written by installDownloadedApk when the per-app install permission is missing, and
     * consumed, then cleared, by resumePendingInstallIfPermitted.
     */
    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * An empty apkUrl means there is no direct download; fallbackUrl is always an http(s) address
     * after parseFromJson.
     */
    data class UpdateSpec(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersion: Int,
        val apkUrl: String,
        val fallbackUrl: String,
        val force: Boolean,
        val message: String
    ) {
        /**
         * Example: force false, minSupportedVersion 40, current 38 gives true; with current 40 it
         * gives false. A minSupportedVersion of 0 turns the minimum check off.
         */
        fun isMandatoryFor(currentVersionCode: Int): Boolean =
            force || (minSupportedVersion > 0 && currentVersionCode < minSupportedVersion)

        /**
         * Trims before testing, so surrounding spaces do not hide a valid scheme; the scheme match
         * ignores case.
         */
        fun hasDirectApk(): Boolean = apkUrl.trim().let { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }

    /**
     * Returns null when the object is missing or the version code is not positive, so callers can
     * treat both as no update.
     */
    fun parseFromJson(upObj: JSONObject?): UpdateSpec? {
        if (upObj == null) return null
        // The inner optInt is only the default, so version_code is used just when
        // latest_version_code is absent or not a number; for example, {"version_code": 42} yields
        // 42.
        val code = upObj.optInt("latest_version_code", upObj.optInt("version_code", 0))
        if (code <= 0) return null

        val name = upObj.optString("latest_version_name", upObj.optString("version_name", "")).trim()
        val minSup = upObj.optInt("min_supported_version", 0)
        var apkUrl = upObj.optString("apk_url", "").trim()
        val reviewUrl = upObj.optString("url", "").trim()
        var fallbackUrl = upObj.optString("fallback_url", "").trim()

        // The generic "url" field counts as an APK link only if it is http(s) and contains ".apk"
        // in any case; otherwise apkUrl becomes empty, and the sheet falls back to the browser.
        if (!apkUrl.isHttpUrl()) {
            apkUrl = if (reviewUrl.isHttpUrl() && reviewUrl.lowercase().contains(".apk")) reviewUrl else ""
        }
        // Guarantees a usable browser target: the "url" field if it is http(s), else the built-in
        // default.
        if (!fallbackUrl.isHttpUrl()) {
            fallbackUrl = if (reviewUrl.isHttpUrl()) reviewUrl else "https://downloads.example/app"
        }

        val force = upObj.optBoolean("force", false)
        // Falls through message, then notes, then fixed text; whitespace-only values count as
        // empty because of the trim.
        val message = upObj.optString("message", "").trim()
            .ifEmpty { upObj.optString("notes", "").trim() }
            .ifEmpty {
                "يتضمن هذا التحديث تحسينات عامة في الأداء والاستقرار وتجربة الاستخدام."
            }

        return UpdateSpec(
            versionCode = code,
            versionName = name,
            minSupportedVersion = minSup,
            apkUrl = apkUrl,
            fallbackUrl = fallbackUrl,
            force = force,
            message = message
        )
    }

    /**
     * Case-insensitive prefix test on the string exactly as given; callers trim first.
     */
    private fun String.isHttpUrl(): Boolean =
        startsWith("http://", true) || startsWith("https://", true)

    /**
     * Overwrites any earlier snooze, so only the most recently dismissed version is remembered.
     */
    fun saveSnooze(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_APP_UPDATE_SNOOZED_CODE, versionCode)
            .putLong(KEY_APP_UPDATE_SNOOZED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * A snooze matches only the same versionCode, so a newer release shows at once. Example:
     * snoozed at time T, checked at T + 1 day gives true; at T + 3 days gives false. snoozedAt > 0
     * rejects the default when nothing was saved.
     */
    fun isSnoozed(context: Context, versionCode: Int): Boolean {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val snoozedCode = p.getInt(KEY_APP_UPDATE_SNOOZED_CODE, 0)
        val snoozedAt = p.getLong(KEY_APP_UPDATE_SNOOZED_AT, 0L)
        return snoozedCode == versionCode && snoozedAt > 0L &&
                System.currentTimeMillis() - snoozedAt < APP_UPDATE_SNOOZE_MS
    }

    /**
     * عند العودة من إعداد «السماح بالتثبيت من هذا المصدر» — شغّل المثبّت تلقائياً بعد تحميل ناجح.
     */
    fun resumePendingInstallIfPermitted(activity: Activity) {
        val apk = pendingInstallApk ?: return
        // The same 1,000,000-byte floor used after download rejects a deleted or truncated file,
        // and the stale reference is dropped.
        if (!apk.exists() || apk.length() < 1_000_000L) {
            pendingInstallApk = null
            return
        }
        // Before Android O there is no per-app install permission. If it is still denied, the file
        // stays pending for the next resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()
        ) {
            // Cleared before launching so a later resume cannot open the installer a second time.
            pendingInstallApk = null
            launchPackageInstaller(activity, apk)
        }
    }

    fun showUpdateBottomSheet(
        activity: Activity,
        spec: UpdateSpec,
        currentVersionCode: Int,
        isSunTheme: Boolean,
        onBeforeExternalAction: () -> Unit
    ) {
        // Building a dialog on a finishing or destroyed activity would fail to attach its window,
        // so nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        // Computed once; it drives the title text, the visibility of the later button, and whether
        // the sheet can be cancelled.
        val mandatory = spec.isMandatoryFor(currentVersionCode)
        val dialog = BottomSheetDialog(activity, R.style.BarqBottomSheetDialog)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        BarqFontHelper.applyToTree(view)

        val titleColor = ContextCompat.getColor(activity, if (isSunTheme) R.color.sun_text else R.color.barq_text)
        val mutedColor = ContextCompat.getColor(activity, if (isSunTheme) R.color.sun_muted else R.color.barq_muted)

        view.findViewById<View>(R.id.appUpdateSheetRoot).setBackgroundResource(
            if (isSunTheme) R.drawable.bg_sheet_sun else R.drawable.bg_sheet_dark
        )
        view.findViewById<View>(R.id.appUpdateHandle).setBackgroundColor(
            if (isSunTheme) 0xFFCBD5E1.toInt() else 0x44FFFFFF
        )
        view.findViewById<View>(R.id.appUpdateIcon).setBackgroundResource(
            if (isSunTheme) R.drawable.bg_icon_pkg_sun else R.drawable.bg_action_icon
        )

        val badge = view.findViewById<TextView>(R.id.txtAppUpdateBadge)
        badge.setBackgroundResource(if (isSunTheme) R.drawable.bg_gold_badge_sun else R.drawable.bg_gold_badge)
        badge.setTextColor(0xFFFFE234.toInt())
        badge.text = if (spec.versionName.isNotEmpty()) "الإصدار الجديد v${spec.versionName}" else "تحديث جديد متوفر"

        view.findViewById<TextView>(R.id.txtAppUpdateTitle).apply {
            setTextColor(titleColor)
            text = if (mandatory) "تحديث ضروري للاستمرار" else "يتوفر تحديث جديد للتطبيق"
        }
        view.findViewById<TextView>(R.id.txtAppUpdateDesc).apply {
            setTextColor(mutedColor)
            text = spec.message
        }

        val progressBox = view.findViewById<View>(R.id.appUpdateProgressBox)
        val progressBar = view.findViewById<ProgressBar>(R.id.appUpdateProgressBar)
        val progressText = view.findViewById<TextView>(R.id.txtAppUpdateProgress).apply {
            setTextColor(mutedColor)
        }

        val primaryBtn = view.findViewById<TextView>(R.id.btnAppUpdateNow).apply {
            setBackgroundResource(if (isSunTheme) R.drawable.bg_gold_button_sun else R.drawable.bg_gold_button)
            setTextColor(if (isSunTheme) 0xFFFFE234.toInt() else 0xFF09090B.toInt())
        }

        val browserBtn = view.findViewById<TextView>(R.id.btnAppUpdateBrowser).apply {
            setTextColor(mutedColor)
            // Shown only when a direct APK exists, because otherwise the primary button already
            // opens the browser. The download path shows it anyway as an escape route.
            visibility = if (spec.hasDirectApk()) View.VISIBLE else View.GONE
        }
        // onBeforeExternalAction runs before every browser launch or download, here and in the
        // primary button.
        browserBtn.setOnClickListener {
            onBeforeExternalAction()
            openInBrowser(activity, spec.fallbackUrl)
        }

        val laterBtn = view.findViewById<TextView>(R.id.btnAppUpdateLater).apply {
            setBackgroundResource(if (isSunTheme) R.drawable.bg_secondary_btn_sun else R.drawable.bg_secondary_btn)
            setTextColor(titleColor)
        }

        // A mandatory sheet has no later button and ignores back and outside touches. An optional
        // one records a snooze on both the later button and cancel.
        if (mandatory) {
            laterBtn.visibility = View.GONE
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        } else {
            laterBtn.visibility = View.VISIBLE
            laterBtn.setOnClickListener {
                saveSnooze(activity, spec.versionCode)
                dialog.dismiss()
            }
            // Cancel covers back press and outside touch; dismiss() from the later button does not
            // fire this listener, which is why that button saves the snooze itself.
            dialog.setOnCancelListener { saveSnooze(activity, spec.versionCode) }
        }

        // Captured by the click lambda and set through onDownloadedReady, so another tap on the
        // same sheet reinstalls the verified file instead of downloading again.
        var downloadedApk: File? = null

        primaryBtn.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onBeforeExternalAction()

            // Without a direct APK, the button only opens the browser; a mandatory sheet stays
            // open so the app remains blocked.
            if (!spec.hasDirectApk()) {
                openInBrowser(activity, spec.fallbackUrl)
                if (!mandatory) dialog.dismiss()
                return@setOnClickListener
            }
            // Ignores taps while any download is in flight, including one started from another
            // sheet.
            if (isDownloading) return@setOnClickListener

            val cached = downloadedApk
            // Reuses the earlier file only if it still exists and meets the size floor; otherwise
            // it downloads again.
            if (cached != null && cached.exists() && cached.length() >= 1_000_000L) {
                installDownloadedApk(activity, cached)
                return@setOnClickListener
            }

            startDirectDownloadAndInstall(
                activity = activity,
                spec = spec,
                primaryBtn = primaryBtn,
                browserBtn = browserBtn,
                progressBox = progressBox,
                progressBar = progressBar,
                progressText = progressText,
                onDownloadedReady = { downloadedApk = it }
            )
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Must be called on the main thread, since it changes views before handing the transfer to the
     * executor.
     */
    private fun startDirectDownloadAndInstall(
        activity: Activity,
        spec: UpdateSpec,
        primaryBtn: TextView,
        browserBtn: TextView,
        progressBox: View,
        progressBar: ProgressBar,
        progressText: TextView,
        onDownloadedReady: (File) -> Unit
    ) {
        isDownloading = true
        primaryBtn.isEnabled = false
        primaryBtn.alpha = 0.72f
        primaryBtn.text = "جاري تحميل التحديث..."
        // Revealed even for direct downloads so the user can switch to the browser during a slow
        // or failed transfer.
        browserBtn.visibility = View.VISIBLE
        progressBox.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressText.text = "جاري الاتصال بالسيرفر..."

        downloadExecutor.execute {
            // Every file in this cache folder is deleted before each download, including earlier
            // APKs, so only the current attempt remains.
            val updatesDir = File(activity.cacheDir, "app_updates").apply { mkdirs() }
            // تنظيف ملفات قديمة
            updatesDir.listFiles()?.forEach { try { if (it.isFile) it.delete() } catch (_: Exception) {} }

            // Keeps only letters, digits, dot, underscore and hyphen; for example, "2.5 beta"
            // becomes "2.5beta", and an empty name falls back to the code, such as "57".
            val safeVersion = spec.versionName.replace(Regex("[^0-9A-Za-z._-]"), "").ifEmpty { spec.versionCode.toString() }
            val temp = File(updatesDir, "update_$safeVersion.part")
            val finalApk = File(updatesDir, "CaldaViaCatalog_v$safeVersion.apk")

            val ok = try {
                val conn = openFollowingRedirects(spec.apkUrl)
                val code = conn.responseCode
                // Any non-2xx status throws, so it ends in the failure branch below.
                if (code !in 200..299) { conn.disconnect(); throw IllegalStateException("HTTP $code") }

                // contentLengthLong is -1 when the server sends no length, which selects the
                // indeterminate progress branch.
                val total = conn.contentLengthLong
                var downloaded = 0L
                var lastUiAt = 0L

                conn.inputStream.use { input ->
                    FileOutputStream(temp).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            // Limits UI posts to one every 140 ms so the main thread is not
                            // flooded on fast links.
                            if (now - lastUiAt >= 140L) {
                                lastUiAt = now
                                val mbDone = String.format(Locale.US, "%.1f", downloaded / (1024.0 * 1024.0))
                                mainHandler.post {
                                    if (activity.isFinishing || activity.isDestroyed) return@post
                                    if (total > 0) {
                                        // Example: 5,242,880 of 20,971,520 bytes gives 25;
                                        // coerceIn keeps the bar within 0–100.
                                        val pct = ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
                                        val mbTotal = String.format(Locale.US, "%.1f", total / (1024.0 * 1024.0))
                                        progressBar.isIndeterminate = false
                                        progressBar.progress = pct
                                        progressText.text = "تم تحميل $mbDone MB من $mbTotal MB ($pct%)"
                                    } else {
                                        progressBar.isIndeterminate = true
                                        progressText.text = "تم تحميل $mbDone MB..."
                                    }
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // The file is accepted only if it has at least 1,000,000 bytes and, when the
                // length was announced, exactly that many.
                if (!temp.exists() || temp.length() < 1_000_000L) {
                    throw IllegalStateException("Incomplete APK size")
                }
                if (total > 0L && temp.length() != total) {
                    throw IllegalStateException("Byte mismatch: ${temp.length()} != $total")
                }
                if (finalApk.exists()) finalApk.delete()
                // If the rename fails, the file is copied and the temp copy is then removed.
                if (!temp.renameTo(finalApk)) {
                    temp.copyTo(finalApk, overwrite = true)
                    temp.delete()
                }
                // The signer is checked on the final file, and a mismatched file is deleted so
                // neither the cache nor the install path can use it.
                if (!matchesInstalledSigner(activity, finalApk)) {
                    finalApk.delete()
                    throw IllegalStateException("APK signer mismatch")
                }
                true
            } catch (_: Exception) {
                try { temp.delete() } catch (_: Exception) {}
                false
            }

            // The flag is cleared before the activity check, so a closed screen still frees future
            // downloads.
            mainHandler.post {
                isDownloading = false
                if (activity.isFinishing || activity.isDestroyed) return@post
                // Stores the file for the sheet's reuse, then goes straight into the install flow.
                if (ok) {
                    onDownloadedReady(finalApk)
                    progressBar.isIndeterminate = false
                    progressBar.progress = 100
                    progressText.text = "✓ اكتمل التحميل — جاري فتح التثبيت..."
                    primaryBtn.isEnabled = true
                    primaryBtn.alpha = 1f
                    primaryBtn.text = "تثبيت التحديث الآن ⚡"
                    installDownloadedApk(activity, finalApk)
                } else {
                    progressBar.isIndeterminate = false
                    progressBar.progress = 0
                    progressText.text = "⚠️ تعذّر التحميل المباشر — جرّب مرة أخرى أو حمّله عبر المتصفح"
                    primaryBtn.isEnabled = true
                    primaryBtn.alpha = 1f
                    primaryBtn.text = "إعادة المحاولة ⚡"
                }
            }
        }
    }

    /**
     * Accepts the APK only if its package name equals this app's and its signing certificate set
     * equals the installed one; any exception counts as no match.
     */
    @Suppress("DEPRECATION")
    private fun matchesInstalledSigner(context: Context, apk: File): Boolean {
        return try {
            val pm = context.packageManager
            // On Android P and later, signingInfo.apkContentsSigners is preferred, and the older
            // signatures array is the fallback when it is null.
            val p = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            val flags = if (p) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
            else PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
            if (archive.packageName != context.packageName) return false
            val archiveCerts = (if (p) archive.signingInfo?.apkContentsSigners else null)
                ?: archive.signatures ?: return false
            val installed = pm.getPackageInfo(context.packageName, flags)
            val installedCerts = (if (p) installed.signingInfo?.apkContentsSigners else null)
                ?: installed.signatures ?: return false
            // Set comparison ignores order and duplicates; an empty certificate list never
            // matches.
            archiveCerts.isNotEmpty() && archiveCerts.toSet() == installedCerts.toSet()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Follows at most six redirects by hand, resolving each Location header against the current
     * URL. A non-redirect connection is returned with its response code already read.
     */
    private fun openFollowingRedirects(startUrl: String): HttpURLConnection {
        var url = startUrl
        for (attempt in 0 until 6) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 12_000
            conn.readTimeout = 25_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "CaldaViaCatalog-Android/7.23")
            val code = conn.responseCode
            if (code in 301..308) {
                // Without a Location header, fall back to a connection that follows redirects itself
                val loc = conn.getHeaderField("Location") ?: break
                conn.disconnect()
                // The two-argument URL constructor resolves a relative Location such as a bare
                // path against the previous address.
                url = URL(URL(url), loc).toString()
            } else {
                return conn
            }
        }
        // Reached after six hops or a redirect with no Location; this connection is not yet
        // connected and lets the platform follow redirects itself.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 25_000
        conn.instanceFollowRedirects = true
        return conn
    }

    private fun installDownloadedApk(activity: Activity, apkFile: File) {
        // On Android O and later, installing requires the per-app "unknown sources" grant. Without
        // it, the file is parked and the settings screen is opened, and the resume hook finishes
        // the job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingInstallApk = apkFile
            Toast.makeText(
                activity,
                "يرجى تفعيل «السماح بتثبيت التطبيقات من هذا المصدر» ثم العودة للتطبيق",
                Toast.LENGTH_LONG
            ).show()
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (_: Exception) {
                // If that settings screen cannot be opened, the installer is tried directly
                // instead.
                launchPackageInstaller(activity, apkFile)
            }
            return
        }
        launchPackageInstaller(activity, apkFile)
    }

    private fun launchPackageInstaller(activity: Activity, apkFile: File) {
        try {
            // FileProvider only serves files under paths configured for this authority, and the
            // read grant on the intent lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(
                activity,
                "تعذّر فتح المثبّت — افتح الملف من مدير الملفات",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun openInBrowser(activity: Activity, url: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        } catch (_: Exception) {
            // When no activity can handle the link, the URL is shown in the toast so the user can
            // open it by hand.
            Toast.makeText(activity, "افتح الرابط في المتصفح: $url", Toast.LENGTH_LONG).show()
        }
    }
}
