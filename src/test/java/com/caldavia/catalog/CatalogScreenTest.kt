/*
 * Drives MainActivity under Robolectric to check the catalog flow end to end: a zip picked through
 * the system document picker, its pages served to the catalog WebView, the offline and online
 * modes, deep links into categories, queued cart operations and the spotlight search sheet. Each
 * test builds a fresh activity, but the catalog index, cart queue and API key live in the shared
 * AppSession object, so setUp clears the queues and reloads the index from a one-file archive
 * before every test. The helpers pick, request and client cut down the picker round trip, the
 * WebResourceRequest plumbing and the WebViewClient lookup.
 */
package com.caldavia.catalog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest {
    /**
     * Every zip the tests write goes into the Robolectric application's cache directory. Each test
     * uses its own file names so that no two tests share an archive.
     */
    private val dir: File = RuntimeEnvironment.getApplication().cacheDir

    @Before
    fun setUp() {
        AppSession.pendingCartOps.clear()
        AppSession.addedReelsItemIds.clear()
        // AppSession outlives activities and test methods, so without this reload the items and
        // categories loaded by one test would still be there when the next test starts.
        AppSession.indexStore.loadFromArchive(AlbarknetArchive(writeZip(File(dir, "empty.zip"), mapOf("x.txt" to ""))))
    }

    /**
     * Goes through the same path a user takes. It taps the drawer button, checks that an
     * ACTION_OPEN_DOCUMENT request was started for a result, then answers that request with
     * RESULT_OK and a file Uri as the picked document.
     */
    private fun pick(activity: MainActivity, file: File) {
        activity.findViewById<View>(R.id.drawerPortalPickFile).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * A minimal request in which only the URL varies. It is a main-frame GET with a user gesture,
     * no redirect and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads the WebViewClient that MainActivity installed through the WebView's shadow, so the
     * tests can call its callbacks directly without a real page load.
     */
    private fun client(a: MainActivity) = shadowOf(a.catalogWebView).webViewClient

    @Test
    fun pickedArchiveLoadsIsRememberedRestoredAndServed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pick(activity, writeZip(File(dir, "picked.zip"), sampleCatalog))
        // The archive is opened after the result arrives rather than inside the click, so the test
        // idles until activeArchive is set before reading the index.
        idleUntil { activity.activeArchive != null }
        // sampleCatalog yields the categories m1 and s1 in that order and four items. The archive
        // also carries the API key, which ends up in AppSession.tmdbApiKey.
        assertEquals(listOf("m1", "s1"), AppSession.indexStore.categories.map { it.id })
        assertEquals(4, AppSession.indexStore.items.size)
        assertEquals("key-123", AppSession.tmdbApiKey)
        // offline catalog opens from the archive at https://barq.local
        assertEquals(MainActivity.Screen.CATALOG, activity.currentScreen)
        // Page names are percent-encoded with Uri.encode before they are loaded, so the Arabic
        // home page name reaches the WebView in encoded form.
        assertEquals("https://barq.local/${Uri.encode("الرئيسية.html")}", shadowOf(activity.catalogWebView).lastLoadedUrl)
        // An encoded folder path is resolved inside the open archive and served as text/html with
        // the zip entry's exact bytes. A path with no entry still gets a response, with status
        // 404, instead of null, which would let the WebView go to the network.
        val page = client(activity).shouldInterceptRequest(activity.catalogWebView, request("https://barq.local/${Uri.encode("أفلام أجنبية")}/list.html"))!!
        assertEquals("text/html", page.mimeType)
        assertEquals("<html>list</html>", page.data.readBytes().decodeToString())
        assertEquals(404, client(activity).shouldInterceptRequest(activity.catalogWebView, request("https://barq.local/none.html"))!!.statusCode)

        // a file that is not a zip keeps the archive that is open
        val kept = activity.activeArchive
        // The file holds plain text, so opening it fails. The check is on the toast and on
        // activeArchive staying the same object, which assertSame checks by identity.
        pick(activity, File(dir, "bad.zip").apply { writeText("not a zip") })
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.contains("تعذّر فتح ملف الكتالوج") == true }
        assertSame(kept, activity.activeArchive)

        // a fresh start restores the remembered copy
        AppSession.indexStore.loadFromArchive(AlbarknetArchive(writeZip(File(dir, "empty2.zip"), mapOf("x.txt" to ""))))
        // The index was just replaced by an empty archive, so getting four items back proves that
        // the new activity reopens the remembered copy of the archive on its own.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { next.activeArchive != null }
        assertEquals(4, AppSession.indexStore.items.size)
    }

    @Test
    fun catalogModesNoticeDeepLinkUrlsAndLinks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // no remembered mode: the sheet asks; offline without an archive shows the notice
        activity.findViewById<View>(R.id.cardOpenCatalog).performClick()
        // With no mode remembered, opening the catalog shows a BottomSheetDialog. Ticking the
        // remember box before choosing offline is what lets the later button switch modes without
        // the sheet.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(R.id.chkRememberCatalogMode)!!.performClick()
        sheet.findViewById<View>(R.id.btnSheetModeOffline)!!.performClick()
        // The mode is offline and no archive is open yet, so the notice replaces the WebView
        // instead of loading a page.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.catalogNoticeView).visibility)
        assertEquals(View.GONE, activity.catalogWebView.visibility)
        // the remembered mode opens without the sheet; online loads the online base
        activity.findViewById<View>(R.id.btnModeOnline).performClick()
        // In online mode the home page is built from normalizedOnlineBaseUrl plus the same encoded
        // page name the offline host uses.
        assertTrue(activity.isOnlineCatalogMode)
        assertEquals("${activity.normalizedOnlineBaseUrl}/${Uri.encode("الرئيسية.html")}", shadowOf(activity.catalogWebView).lastLoadedUrl)

        // The archive is set and loaded directly, skipping the picker, so that category ids
        // resolve to real pages.
        activity.activeArchive = AlbarknetArchive(writeZip(File(dir, "c.zip"), sampleCatalog))
        AppSession.loadFromArchive(activity.activeArchive!!)
        activity.isOnlineCatalogMode = false
        // onOpenCatalog maps the category id to its page and appends the query as q. Worked
        // example: m1 with "Star Road" gives its encoded folder's list.html with q=Star%20Road, so
        // the space is encoded as %20.
        IncomingIntentCallbacks(false, activity).onOpenCatalog("m1", "Star Road")
        assertEquals("https://barq.local/${Uri.encode("أفلام أجنبية")}/list.html?q=Star%20Road", shadowOf(activity.catalogWebView).lastLoadedUrl)
        activity.isOnlineCatalogMode = true
        // In online mode s1 resolves to series/p1.html under the online base, and an empty query
        // adds no q parameter at all.
        IncomingIntentCallbacks(false, activity).onOpenCatalog("s1", "")
        assertEquals("${activity.normalizedOnlineBaseUrl}/series/p1.html", shadowOf(activity.catalogWebView).lastLoadedUrl)

        // queued cart ops reach the page's localStorage once, then are cleared
        AppSession.pendingCartOps.add(AppSession.CartOp("barq_cart_m1", "101", true))
        // Any finished page load flushes the queue. The evaluated JavaScript names the cart key,
        // and the queue is empty afterwards, so each operation is written only once.
        client(activity).onPageFinished(activity.catalogWebView, "https://barq.local/x")
        assertTrue(shadowOf(activity.catalogWebView).lastEvaluatedJavascript.contains("\"barq_cart_m1\""))
        assertTrue(AppSession.pendingCartOps.isEmpty())

        // a YouTube link opens the trailer dialog; any other link goes to the system
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.catalogWebView, request("https://www.youtube.com/watch?v=abcdefghijk")))
        // A YouTube watch link is handled in the app. The video id is moved into an embed URL with
        // autoplay=1 inside the trailer dialog's WebView.
        val trailer = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("https://www.youtube.com/embed/abcdefghijk?autoplay=1",
            shadowOf(trailer.findViewById<WebView>(R.id.trailerWebView)).lastLoadedUrl)
        // Returning true for other hosts means the WebView does not load them itself; the URL is
        // handed to the system as a started activity with the same data.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.catalogWebView, request("https://example.org/a")))
        assertEquals("https://example.org/a", shadowOf(activity).nextStartedActivity.dataString)
        // A link on the archive's own host returns false, so the WebView keeps loading catalog
        // pages itself.
        assertTrue(!client(activity).shouldOverrideUrlLoading(activity.catalogWebView, request("https://barq.local/a.html")))
    }

    @Test
    fun spotlightListsHitsTogglesCartAndOpensHit() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.drawerBtnSpotlight).performClick()
        var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // With no archive open, the sheet shows only a status asking for the catalog file and
        // offers no search.
        assertEquals("افتح ملف الكتالوج أولاً لتفعيل البحث", sheet.findViewById<TextView>(R.id.spotlightStatus)!!.text.toString())
        sheet.dismiss()

        activity.activeArchive = AlbarknetArchive(writeZip(File(dir, "s.zip"), sampleCatalog))
        AppSession.loadFromArchive(activity.activeArchive!!)
        activity.findViewById<View>(R.id.drawerBtnSpotlight).performClick()
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val input = sheet.findViewById<EditText>(R.id.spotlightInput)!!
        val status = sheet.findViewById<TextView>(R.id.spotlightStatus)!!
        val results = sheet.findViewById<LinearLayout>(R.id.spotlightResults)!!
        // A one-letter query lists no rows, and the status only carries the item total of 4.
        input.setText("s")
        assertEquals(0, results.childCount)
        assertTrue(status.text.contains("4"))
        input.setText("zzz")
        assertEquals("لا توجد نتائج", status.text.toString())
        input.setText("star")
        // Each result row is a LinearLayout. Its first child is a LinearLayout whose first
        // TextView is the title, and its second child is the cart button.
        val titles = (0 until results.childCount).map { ((results.getChildAt(it) as LinearLayout).getChildAt(0) as LinearLayout).getChildAt(0) as TextView }
        assertEquals(listOf("Star Road", "Star Tales", "Road Star"), titles.map { it.text.toString() })

        // cart button of "Star Tales" (part 2 of a two-part category) toggles a pending op
        val cartBtn = (results.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        assertEquals("+ للسلة", cartBtn.text.toString())
        cartBtn.performClick()
        // The cart key combines the category id with the part number, so part 2 of s1 gives
        // barq_cart_s12 for item 201. Each tap appends a new operation rather than replacing the
        // last one, flipping the added flag and the button label.
        assertEquals(AppSession.CartOp("barq_cart_s12", "201", true), AppSession.pendingCartOps.last())
        assertEquals("✓ بالسلة", cartBtn.text.toString())
        cartBtn.performClick()
        assertEquals(AppSession.CartOp("barq_cart_s12", "201", false), AppSession.pendingCartOps.last())

        // tapping a hit opens its category file at the item, offline with an archive
        results.getChildAt(1).performClick()
        // Tapping a hit closes the sheet and loads that item's category page, here series/p2.html,
        // with the title as the q parameter.
        assertTrue(!sheet.isShowing)
        assertEquals(MainActivity.Screen.CATALOG, activity.currentScreen)
        assertEquals("https://barq.local/series/p2.html?q=Star%20Tales", shadowOf(activity.catalogWebView).lastLoadedUrl)
    }
}
