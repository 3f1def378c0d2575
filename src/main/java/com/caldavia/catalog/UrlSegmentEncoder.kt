package com.caldavia.catalog

import android.net.Uri

/**
 * ترميز مكوّن مسار: Uri.encode يحوّل كل رمز غير مسموح
 * إلى %XX (UTF-8).
 */
internal fun urlEncodeSegment(segment: String): String = Uri.encode(segment)
