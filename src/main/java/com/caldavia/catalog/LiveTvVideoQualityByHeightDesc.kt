/*
 * Sorts options tallest first by passing o2 before o1 to compareValues, so 1080 comes before 720.
 */
package com.caldavia.catalog

/** أعلى دقة في الأعلى (ارتفاع أكبر أولاً). */
internal class LiveTvVideoQualityByHeightDesc : Comparator<LiveTvActivity.VideoQualityOption> {
    override fun compare(
        o1: LiveTvActivity.VideoQualityOption,
        o2: LiveTvActivity.VideoQualityOption,
    ): Int = compareValues(o2.height, o1.height)
}
