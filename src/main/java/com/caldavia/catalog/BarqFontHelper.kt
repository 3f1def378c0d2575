/*
 * Loads the app fonts once from assets/fonts and applies them recursively to a view tree. init
 * picks a regular file and, if possible, a bold one. If there is no bold file and the regular file
 * looks like a variable font, it builds weights 500 and 700 from that file on API 26 and above.
 * applyToTree reads only the faces that init sets, so it changes nothing until init has run and
 * found at least one font.
 */
package com.caldavia.catalog

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * يحمّل خطوط التطبيق من مجلد assets/fonts: خط عادي وخط عريض منفصل،
 * أو الوزنين 500 / 700 من خط متغيّر.
 */
object BarqFontHelper {
    /**
     * Volatile, with the second check inside synchronized, so concurrent init calls load the fonts
     * only once.
     */
    @Volatile
    private var loaded = false
    private var regular: Typeface? = null
    /** الخط العريض، إن وُجد. */
    private var bold: Typeface? = null
    /** true إذا حُمِّل خط عريض مستقل (ملف منفصل أو وزن 700 من خط متغيّر). */
    private var hasDedicatedBold = false

    fun init(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val am = context.applicationContext.assets
            val names = try {
                am.list("fonts")?.filter { it.endsWith(".ttf", true) || it.endsWith(".otf", true) } ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
            // With no font files, loading is still marked done so it is not retried, and
            // applyToTree returns early because both faces stay null.
            if (names.isEmpty()) {
                loaded = true
                return
            }

            /** أول ملف يطابق أحد المرشحين بالترتيب، دون اعتبار حالة الأحرف. */
            fun findMatch(vararg candidates: String): String? {
                for (c in candidates) {
                    names.firstOrNull { it.equals(c, true) }?.let { return it }
                }
                return null
            }

            // Preferred Cairo names come first, then any file without "bold", then the first file;
            // for [X-Bold.ttf, Y.ttf], Y.ttf is chosen.
            val regFile = findMatch("Cairo-Regular.ttf", "Cairo-Medium.ttf", "Cairo.ttf", "Cairo.otf")
                ?: names.firstOrNull { !it.contains("bold", true) }
                ?: names.first()
            val boldFile = findMatch("Cairo-Bold.ttf", "Cairo-SemiBold.ttf", "Cairo-ExtraBold.ttf")
                ?: names.firstOrNull { it.contains("bold", true) && !it.equals(regFile, true) }

            val regPath = "fonts/$regFile"
            // A file counts as variable only by its name: a bracket, "wght" or "variable" in it.
            val variable = regFile.contains("[") || regFile.contains("wght", true) || regFile.contains("variable", true)
            // Typeface.Builder with variation settings needs API 26; older devices take the else
            // branch and load the file as-is.
            if (boldFile == null && variable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                regular = try {
                    Typeface.Builder(am, regPath).setFontVariationSettings("'wght' 500").build()
                } catch (_: Exception) {
                    try { Typeface.createFromAsset(am, regPath) } catch (_: Exception) { null }
                }
                bold = try {
                    Typeface.Builder(am, regPath).setFontVariationSettings("'wght' 700").build()
                } catch (_: Exception) {
                    null
                }
                hasDedicatedBold = bold != null
            } else {
                regular = try {
                    Typeface.createFromAsset(am, regPath)
                } catch (_: Exception) {
                    null
                }
                // If the bold match is the same file as the regular one, it is not loaded a second
                // time as bold.
                if (boldFile == null || boldFile.equals(regFile, true)) {
                    bold = null
                } else {
                    bold = try {
                        Typeface.createFromAsset(am, "fonts/$boldFile")
                    } catch (_: Exception) {
                        null
                    }
                }
                hasDedicatedBold = bold != null
            }
            loaded = true
        }
    }

    /** الخط العريض، أو العادي إن لم يوجد. */
    fun getBoldTypeface(): Typeface? = bold ?: regular

    fun applyToTree(root: View?) {
        if (root == null || (regular == null && bold == null)) return
        when (root) {
            is TextView -> {
                val old = root.typeface
                // Boldness is read from the view's current typeface, so the choice follows the
                // style set in the layout or in code.
                val wasBold = old != null && old.isBold
                when {
                    // A real bold face is applied with NORMAL style so the platform does not add
                    // synthetic bolding on top of it.
                    wasBold && hasDedicatedBold && bold != null ->
                        root.setTypeface(bold, Typeface.NORMAL)
                    // Without a real bold face, the BOLD style makes the platform embolden the
                    // regular face.
                    wasBold ->
                        root.setTypeface(regular ?: bold, Typeface.BOLD)
                    else ->
                        root.setTypeface(regular ?: bold, Typeface.NORMAL)
                }
            }
            is ViewGroup -> {
                for (i in 0 until root.childCount) applyToTree(root.getChildAt(i))
            }
        }
    }
}
