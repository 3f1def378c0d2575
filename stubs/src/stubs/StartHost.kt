/*
 * The start command's host (run by ./start): Robolectric stands in for an Android device. It starts
 * the stand-in server, launches the real MainActivity with the launcher intent, or with the
 * notification intent NotificationActionRouter.buildLaunchIntent builds for a screen (or an http
 * url), follows a started LiveTv/Reels activity, then prints the visible texts of what is on the
 * screen (the top dialog, else the activity) and writes a PNG of it. It does nothing for the app.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.startup.InitializationProvider
import com.caldavia.catalog.MainActivity
import com.caldavia.catalog.NotificationActionRouter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartHost {
    @Test
    fun start() {
        StubServer.start()
        // what Android does at process start: the app's manifest providers (androidx.startup -> WorkManager)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caldavia.catalog.androidx-startup")
        val arg = System.getProperty("start.screen").orEmpty().trim()
        val ctx = RuntimeEnvironment.getApplication()
        val intent = when {
            arg.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity::class.java)
            arg.startsWith("http") -> NotificationActionRouter.buildLaunchIntent(ctx, NotificationActionRouter.ActionPayload(url = arg))
            else -> NotificationActionRouter.buildLaunchIntent(ctx, NotificationActionRouter.ActionPayload(screen = arg))
        }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        val started = shadowOf(activity).nextStartedActivity
        if (started?.component?.packageName == ctx.packageName) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(started.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(cls, started).setup().get()
            settle()
        } else if (started != null) {
            println("started outside the app: ${started.action} ${started.dataString}")
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== ${activity.javaClass.simpleName}${if (dialog != null) " + ${dialog.javaClass.simpleName}" else ""}")
        printTexts(root)
        val shot = activity.window.decorView
        val bmp = Bitmap.createBitmap(shot.width.coerceAtLeast(1), shot.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        shot.draw(Canvas(bmp))
        dialog?.window?.decorView?.let { d ->
            val c = Canvas(bmp)
            c.translate(0f, (bmp.height - d.height).toFloat().coerceAtLeast(0f))
            d.draw(c)
        }
        val out = File("target/start-${arg.ifEmpty { "home" }.replace(Regex("[^A-Za-z0-9_]"), "_")}.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    /** Lets background work post back (a few seconds at most). */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text.toString().replace("\n", " / "))
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
