/*
 * Handles taps and vertical flings on a video surface and shows or hides two sets of controls: one
 * portrait bar and a list of fullscreen views. Taps go either to play/pause or to toggling the
 * control set for the current mode, and flings call the next or previous reel callbacks. Each mode
 * keeps its own visibility flag. A single Runnable posted on mainHandler hides the active set
 * after 3.2 s, but only while playing and not seeking. Bind views before gestures arrive, and call
 * release to cancel the pending hide and drop the view references.
 */
package com.caldavia.catalog

import android.content.Context
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class ReelPlayerGestureController(
    context: Context,
    private val mainHandler: Handler,
    private val isPlayingProvider: () -> Boolean,
    private val isSeekingProvider: () -> Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onNextReel: () -> Unit,
    private val onPrevReel: () -> Unit
) {
    /**
     * Both thresholds scale with density, so a swipe must cover 42 dp at 240 dp per second; at
     * density 2.0 that is 84 px and 480 px/s.
     */
    private val swipeDistancePx = 42f * context.resources.displayMetrics.density
    private val swipeVelocityPx = 240f * context.resources.displayMetrics.density

    private var portraitControls: View? = null
    private var fsViews: List<View> = emptyList()
    /**
     * Portrait controls start shown and fullscreen ones hidden; each flag outlives mode switches,
     * so going back to portrait restores its last state.
     */
    private var portraitControlsVisible = true
    private var fsControlsVisible = false
    private var isFullscreenMode = false

    /**
     * Playback and seeking are checked again when this fires, because either may have changed
     * during the delay; it hides only the set that the current mode owns.
     */
    private val autoHideRunnable = Runnable {
        if (isPlayingProvider() && !isSeekingProvider()) {
            if (isFullscreenMode) setFullscreenControlsVisible(false, animate = true)
            else setPortraitControlsVisible(false, animate = true)
        }
    }

    /**
     * The remembered state is applied without animation, and the hide timer starts if the bar is
     * shown.
     */
    fun bindPortraitControls(controlsBar: View) {
        portraitControls = controlsBar
        applyViewVisibility(controlsBar, portraitControlsVisible, animate = false)
        if (portraitControlsVisible) scheduleAutoHide()
    }

    fun bindFullscreenViews(views: List<View>) {
        fsViews = views
    }

    /**
     * Any pending hide is cancelled and fullscreen controls start hidden; portrait controls are
     * left as they are.
     */
    fun onEnterFullscreen() {
        isFullscreenMode = true
        mainHandler.removeCallbacks(autoHideRunnable)
        setFullscreenControlsVisible(false, animate = false)
    }

    /**
     * Fullscreen views are hidden at once, and the portrait bar is set again from its flag, so the
     * timer restarts if it is visible.
     */
    fun onExitFullscreen() {
        isFullscreenMode = false
        mainHandler.removeCallbacks(autoHideRunnable)
        setFullscreenControlsVisible(false, animate = false)
        applyViewVisibility(portraitControls, portraitControlsVisible, animate = false)
        if (portraitControlsVisible) scheduleAutoHide()
    }

    /**
     * Pausing cancels the pending hide, so controls stay up while paused.
     */
    fun onPlaybackStateChanged(isPlaying: Boolean) {
        if (isPlaying) scheduleAutoHide() else mainHandler.removeCallbacks(autoHideRunnable)
    }

    /**
     * Restarts the full countdown after the user touches a control.
     */
    fun onUserInteractionWithControls() {
        mainHandler.removeCallbacks(autoHideRunnable)
        scheduleAutoHide()
    }

    fun release() {
        mainHandler.removeCallbacks(autoHideRunnable)
        portraitControls = null
        fsViews = emptyList()
    }

    /**
     * Only the active mode's set is flipped; showing it schedules a hide, and hiding it cancels
     * the pending one.
     */
    private fun toggleActiveControls() {
        if (isFullscreenMode) {
            val newState = !fsControlsVisible
            setFullscreenControlsVisible(newState, animate = true)
            if (newState) scheduleAutoHide() else mainHandler.removeCallbacks(autoHideRunnable)
        } else {
            val newState = !portraitControlsVisible
            setPortraitControlsVisible(newState, animate = true)
            if (newState) scheduleAutoHide() else mainHandler.removeCallbacks(autoHideRunnable)
        }
    }

    private fun setPortraitControlsVisible(visible: Boolean, animate: Boolean) {
        portraitControlsVisible = visible
        applyViewVisibility(portraitControls, visible, animate)
    }

    private fun setFullscreenControlsVisible(visible: Boolean, animate: Boolean) {
        fsControlsVisible = visible
        fsViews.forEach { applyViewVisibility(it, visible, animate) }
    }

    /**
     * Removing first keeps at most one hide pending, and nothing is posted while paused.
     */
    private fun scheduleAutoHide() {
        mainHandler.removeCallbacks(autoHideRunnable)
        if (isPlayingProvider()) {
            mainHandler.postDelayed(autoHideRunnable, 3200L)
        }
    }

    private fun applyViewVisibility(v: View?, show: Boolean, animate: Boolean) {
        if (v == null) return
        // Cancelling a running fade first stops an older fade-out's end action from setting GONE
        // after a newer show.
        v.animate().cancel()
        if (show) {
            // A hidden view that fades in starts from alpha 0; an already visible one fades from
            // its current alpha.
            if (v.visibility != View.VISIBLE) {
                v.alpha = if (animate) 0f else 1f
                v.visibility = View.VISIBLE
            }
            if (animate) {
                v.animate().alpha(1f).setDuration(170).start()
            } else {
                v.alpha = 1f
            }
        } else {
            // Only a currently visible view fades out; otherwise it is hidden at once
            if (v.visibility == View.VISIBLE && animate) {
                v.animate()
                    .alpha(0f)
                    .setDuration(170)
                    .withEndAction { v.visibility = View.GONE }
                    .start()
            } else {
                // Resetting alpha leaves the view opaque even if a fade-out was cut short.
                v.visibility = View.GONE
                v.alpha = 1f
            }
        }
    }

    fun attachToSurface(surface: View, allowVerticalSwipe: Boolean) {
        val detector = GestureDetector(
            surface.context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the detector keep tracking the gesture, so it can
                // report flings and taps.
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    if (!allowVerticalSwipe || e1 == null) return false
                    val dy = e2.y - e1.y
                    val dx = e2.x - e1.x
                    // Vertical travel must beat horizontal by more than 15 percent; with dx of 100
                    // px, |dy| must exceed 115 px.
                    if (abs(dy) <= abs(dx) * 1.15f) return false
                    // Both distance and speed must pass, so a short fast flick or a long slow drag
                    // is ignored.
                    if (abs(dy) < swipeDistancePx || abs(velocityY) < swipeVelocityPx) return false
                    // Swiping up moves to the next reel, swiping down to the previous one
                    if (dy < 0f) onNextReel() else onPrevReel()
                    return true
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // Flooring the width at 1 avoids division by zero before layout.
                    val w = surface.width.coerceAtLeast(1)
                    val xRatio = (e.x / w).coerceIn(0f, 1f)
                    // A tap in the middle third toggles playback, taps on the sides toggle the controls
                    if (xRatio in 0.33f..0.67f) {
                        onTogglePlayPause()
                    } else {
                        toggleActiveControls()
                    }
                    return true
                }
            }
        )
        surface.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            // Every event is consumed here, whatever the detector returns.
            true
        }
    }
}
