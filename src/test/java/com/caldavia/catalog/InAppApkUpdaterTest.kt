/*
 * Covers InAppApkUpdater and MainActivity's update bottom sheet. It tests parsing the app_update
 * object, snoozing and the mandatory mode, and downloads rejected by size or signer. It also
 * follows a verified file through the unknown-sources permission to the installer. setUp starts
 * the server, builds a resumed MainActivity and drops its already started activities, so only
 * intents fired by the sheet are seen. Signer checks go through the shadow package manager, which
 * the test primes with update.apk's package info under the path the updater writes to.
 */
package com.caldavia.catalog

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.net.URL
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class InAppApkUpdaterTest {
    private lateinit var base: String
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Resolved against the working directory of the test run. Its manifest declares the app's own
     * package at version 724.
     */
    private val apk = File("stubs/data/app/update.apk")

    @Before
    fun setUp() {
        base = StubServer.start()
        startAppProcess()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clearing here means every later nextStartedActivity comes from the sheet, not from
        // activity startup.
        shadowOf(activity).clearNextStartedActivities()
    }

    /** The stand-in's packages.json update object, read the way the app reads it. */
    private fun standInSpec() =
        InAppApkUpdater.parseFromJson(JSONObject(URL("$base/packages.json").readText()).getJSONObject("app_update"))!!

    private fun open(spec: InAppApkUpdater.UpdateSpec): BottomSheetDialog {
        activity.showAppUpdateBottomSheet(spec)
        // Showing the sheet posts work to the main looper, so the test idles before taking the
        // latest dialog.
        idleUntil { true }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun BottomSheetDialog.tv(id: Int) = findViewById<TextView>(id)!!

    /** Taps "update now" and waits for the download's outcome on the sheet. */
    private fun BottomSheetDialog.download(): String {
        // The button counts as the end signal: the helper waits until the button is enabled again,
        // then returns whatever progress text the outcome left.
        tv(R.id.btnAppUpdateNow).performClick()
        idleUntil { tv(R.id.btnAppUpdateNow).isEnabled }
        return tv(R.id.txtAppUpdateProgress).text.toString()
    }

    /** The signer the test key put on update.apk, read from its v1 (JAR) signature. */
    private fun apkSigner(): Signature = JarFile(apk, true).use { jar ->
        val entry = jar.getJarEntry("AndroidManifest.xml")
        // JarFile only fills an entry's certificates after its stream has been read to the end, so
        // the bytes are read and thrown away first.
        jar.getInputStream(entry).use { it.readBytes() }
        Signature(entry.certificates!!.single().encoded)
    }

    private fun signed(info: PackageInfo, sig: Signature) = info.apply {
        // Both the legacy signatures array and SigningInfo are set, so the same signer is found
        // whichever API the updater reads.
        signatures = arrayOf(sig)
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(sig)) }
    }

    /**
     * Robolectric 4.18 parses update.apk's manifest but cannot read APK signatures (v1: the natives of
     * StrictJarFile are missing; v2: libcore's DirectByteBuffer is not reachable), so the test tells its
     * package manager what the downloaded file holds: update.apk's package and its real signer.
     */
    private fun registerDownloadedArchive(spec: InAppApkUpdater.UpdateSpec) {
        val parsed = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!
        assertEquals(activity.packageName to 724L, parsed.packageName to parsed.longVersionCode)
        // The download lands in cacheDir/app_updates as CaldaViaCatalog_v plus the versionName
        // plus .apk. Registering archive info under that exact path makes getPackageArchiveInfo on
        // the downloaded file answer with update.apk's package and signer.
        val target = File(activity.cacheDir, "app_updates/CaldaViaCatalog_v${spec.versionName}.apk")
        shadowOf(activity.packageManager).setPackageArchiveInfo(target.absolutePath, signed(parsed, apkSigner()))
    }

    /**
     * Returns an empty list when the directory was never created or was removed.
     */
    private fun updateFiles() = File(activity.cacheDir, "app_updates").listFiles().orEmpty().toList()

    @Test
    fun sheetShowsVersionLaterSnoozesAndMandatoryHidesLater() {
        val spec = standInSpec()
        var sheet = open(spec)
        assertTrue(sheet.isShowing)
        assertEquals("الإصدار الجديد v${spec.versionName}", sheet.tv(R.id.txtAppUpdateBadge).text)
        assertEquals("يتوفر تحديث جديد للتطبيق", sheet.tv(R.id.txtAppUpdateTitle).text)
        assertEquals(spec.message, sheet.tv(R.id.txtAppUpdateDesc).text)
        // Later closes the sheet and snoozes only this versionCode; the next version up is not
        // snoozed.
        sheet.tv(R.id.btnAppUpdateLater).performClick()
        assertFalse(sheet.isShowing)
        assertTrue(InAppApkUpdater.isSnoozed(activity, spec.versionCode))
        assertFalse(InAppApkUpdater.isSnoozed(activity, spec.versionCode + 1))
        // backing out of an optional sheet snoozes too
        open(spec.copy(versionCode = spec.versionCode + 1)).onBackPressed()
        idleUntil { true }
        assertTrue(InAppApkUpdater.isSnoozed(activity, spec.versionCode + 1))

        // A forced spec hides Later, uses the mandatory title and makes the sheet non-cancelable,
        // so back leaves it showing.
        sheet = open(spec.copy(force = true))
        assertEquals(View.GONE, sheet.tv(R.id.btnAppUpdateLater).visibility)
        assertEquals("تحديث ضروري للاستمرار", sheet.tv(R.id.txtAppUpdateTitle).text)
        assertFalse(shadowOf(sheet).isCancelable)
        sheet.onBackPressed()
        assertTrue(sheet.isShowing)
    }

    @Test
    fun downloadFailingSizeOrSignerReportsFailureAndKeepsNothing() {
        val failure = "⚠️ تعذّر التحميل المباشر — جرّب مرة أخرى أو حمّله عبر المتصفح"
        val spec = standInSpec()
        registerDownloadedArchive(spec)
        // The installed package's info is changed in place, which lets each case set the signer
        // the download is compared against.
        val installed = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        signed(installed, apkSigner())
        // under 1,000,000 bytes, though its signer would pass
        assertEquals(failure, open(spec.copy(apkUrl = "$base/notifications.json")).download())
        // A rejected download leaves no file behind in app_updates.
        assertEquals(emptyList<File>(), updateFiles())
        // full size, but signed by another key than the installed app's
        signed(installed, Signature("0badc0de"))
        // The full-size APK now fails only on the signer, because the installed app was given
        // unrelated signature bytes. The button turns into a retry, and no installer or settings
        // screen is started.
        val sheet = open(spec)
        assertEquals(failure, sheet.download())
        assertEquals("إعادة المحاولة ⚡", sheet.tv(R.id.btnAppUpdateNow).text)
        assertEquals(emptyList<File>(), updateFiles())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun verifiedDownloadGoesThroughInstallPermissionToInstaller() {
        val spec = standInSpec()
        registerDownloadedArchive(spec)
        signed(shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName), apkSigner())
        val sheet = open(spec)
        // Size and signer both match, so the downloaded file has exactly update.apk's length.
        assertEquals("✓ اكتمل التحميل — جاري فتح التثبيت...", sheet.download())
        assertEquals(listOf(apk.length()), updateFiles().map { it.length() })
        // no install permission yet: the settings screen, and the file waits
        val settings = shadowOf(activity).nextStartedActivity
        // Without the install permission, the app first opens the unknown-sources settings for its
        // own package. Resuming without the grant starts nothing, so the file stays waiting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
        // granted: back in the app, the installer gets the file through the FileProvider
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs may be requested, the next resume sends ACTION_VIEW with the APK MIME type
        // and the FileProvider content Uri, and grants the installer read access to it.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(
            "content://${activity.packageName}.fileprovider/app_updates/CaldaViaCatalog_v${spec.versionName}.apk",
            install.dataString
        )
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // a second tap installs the verified file again without downloading
        sheet.tv(R.id.btnAppUpdateNow).performClick()
        // The second tap sends the same content Uri again, which shows the verified file is reused
        // rather than downloaded.
        assertEquals(install.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun parseFromJsonRulesAndMandatory() {
        fun parse(json: String) = InAppApkUpdater.parseFromJson(JSONObject(json))
        // A null object and a version_code of 0 both give no spec.
        assertNull(InAppApkUpdater.parseFromJson(null))
        assertNull(parse("""{"version_code":0}"""))
        // A blank message falls back to notes. No apk_url means no direct APK, and the fallback
        // takes a default download page.
        val plain = parse("""{"version_code":42,"message":"  ","notes":"ملاحظات"}""")!!
        assertEquals(listOf<Any>(42, "", "https://downloads.example/app", "ملاحظات"),
            listOf(plain.versionCode, plain.apkUrl, plain.fallbackUrl, plain.message))
        assertFalse(plain.hasDirectApk())
        // latest_version_code wins over version_code when both are present.
        assertEquals(50, parse("""{"latest_version_code":50,"version_code":42}""")!!.versionCode)
        // When neither message nor notes is given, a built-in description is used.
        assertTrue(parse("""{"version_code":1}""")!!.message.startsWith("يتضمن هذا التحديث"))
        // "url" becomes the APK only when it names an .apk; it is the browser fallback either way
        val fromUrl = parse("""{"version_code":1,"apk_url":"ftp://x/a.apk","url":"https://h/App.APK"}""")!!
        // The ftp apk_url is not taken, while a url ending in .apk in any letter case becomes the
        // APK and stays the browser fallback.
        assertEquals("https://h/App.APK" to "https://h/App.APK", fromUrl.apkUrl to fromUrl.fallbackUrl)
        val page = parse("""{"version_code":1,"url":"https://h/page","fallback_url":"https://h/dl"}""")!!
        // A url that is not an APK gives no direct APK, and an explicit fallback_url wins as the
        // fallback.
        assertEquals("" to "https://h/dl", page.apkUrl to page.fallbackUrl)
        val direct = parse("""{"version_code":1,"apk_url":"https://h/a","url":"https://h/page"}""")!!
        // An https apk_url is taken even without an .apk suffix, and url then serves only as the
        // fallback.
        assertEquals("https://h/a" to "https://h/page", direct.apkUrl to direct.fallbackUrl)

        val spec = parse("""{"version_code":800,"min_supported_version":724}""")!!
        // An update is mandatory when the current version is below min_supported_version, or when
        // force is set. Worked example with min 724: 723 is mandatory and 724 is not, while force
        // makes even 900 mandatory.
        assertTrue(spec.isMandatoryFor(723))
        assertFalse(spec.isMandatoryFor(724))
        assertFalse(spec.copy(minSupportedVersion = 0).isMandatoryFor(1))
        assertTrue(spec.copy(minSupportedVersion = 0, force = true).isMandatoryFor(900))
    }
}
