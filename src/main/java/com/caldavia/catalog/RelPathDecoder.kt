package com.caldavia.catalog

import android.net.Uri

/** Decodes a percent-encoded relative path segment */
internal val RelPathDecoder: (String) -> CharSequence = { p -> Uri.decode(p) }
