/*
 * Connects a seek bar to the reels activity. While the user drags, only the holder's time label
 * changes, and the real seek happens once on release. Progress is read as thousandths of the
 * duration, and isUserSeeking is set for the length of the drag.
 */
package com.caldavia.catalog

import android.widget.SeekBar

class ReelSeekBarListener(
    private val activity: ReelsActivity,
    private val holder: ReelsActivity.ReelsAdapter.VH
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser && activity.durationSec > 0.0) {
            // For example, progress 250 with a 120 s duration gives 30 s.
            val target = progress / 1000.0 * activity.durationSec
            holder.timeTv.text = "${activity.fmtTime(target)} / ${activity.fmtTime(activity.durationSec)}"
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar?) {
        activity.isUserSeeking = true
    }

    override fun onStopTrackingTouch(sb: SeekBar?) {
        activity.isUserSeeking = false
        sb?.let {
            if (activity.durationSec > 0.0) {
                activity.seekToSeconds(it.progress / 1000.0 * activity.durationSec)
            }
        }
        // Restarts the controls' auto-hide countdown after the drag.
        activity.gestureController.onUserInteractionWithControls()
    }
}
