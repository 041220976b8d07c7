/*
 * Places a dimmed, click-absorbing view over an activity's content area, optionally with an "Ad
 * n/m" counter label at the top centre. The two suspend entry points wait for the first activity
 * from the activity flow, then build the overlay on the main dispatcher. showOverlay instead
 * launches the counter variant in the component scope. Each path first searches the content root
 * for the overlay's tag, so a repeated call leaves the existing overlay in place. A window-insets
 * listener on the content root pads the overlay by the system bar sizes.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Controls the full-screen ad overlay.
 */
internal class FullScreenOverlayController(
    delegate: AppComponent
) : TagHolder,
    ScopeProvider by delegate {

    /**
     * Suspends until the activity flow yields a value; the cast throws if that value is not an
     * Activity.
     */
    suspend fun awaitActivityAndShow() {
        val current = firstValue((activityHolder as ActivityHolderImpl).activityFlow) as Activity
        withContext((coroutineContexts as DispatcherHolder).mainDispatcher) { createAndShowOverlay(current) }
    }

    /**
     * Uses the same wait as awaitActivityAndShow and differs only in routing through
     * showOverlayOnMain.
     */
    suspend fun showOverlayWhenReady() {
        val current = firstValue((activityHolder as ActivityHolderImpl).activityFlow) as Activity
        withContext((coroutineContexts as DispatcherHolder).mainDispatcher) { showOverlayOnMain(current) }
    }

    fun showOverlay(current: Activity, adNumber: Int, adCount: Int) {
        try {
            // This try covers only the launch itself; failures inside the launched work are caught
            // by showAdCounterOverlay.
            scope.launch {
                showAdCounterOverlay(current, adNumber, adCount)
            }
        } catch (e: Throwable) {
            (logger as LoggerImpl).error("[AdFullScreenOverlayController] Error showing overlay: ${e.message}")
        }
    }

    private fun createAndShowOverlay(current: Activity) {
        // Without a content root there is nothing to attach to, so the call returns silently.
        val rootView = current.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The tag check keeps repeated calls from stacking a second overlay on the same root.
        if (rootView.findViewWithTag<View>("AdFullScreenOverlay") != null) return

        val fullScreenOverlay = createOverlayView(current)
        // When insets are applied to the root, the overlay's top and bottom padding are set to the
        // system bar insets in pixels.
        setInsetsListener(rootView) { top, bottom -> fullScreenOverlay.setPadding(0, top, 0, bottom) }
        rootView.addView(fullScreenOverlay)
    }

    private fun showOverlayOnMain(current: Activity) {
        createAndShowOverlay(current)
    }

    private fun showAdCounterOverlay(
        current: Activity,
        adNumber: Int,
        adCount: Int
    ) {
        try {
            // A finishing or destroyed activity gets no overlay because its views are being torn
            // down.
            if (current.isFinishing || current.isDestroyed) return

            val rootView = current.findViewById<ViewGroup>(android.R.id.content) ?: return
            if (rootView.findViewWithTag<View>("AdFullScreenOverlay") != null) return

            val fullScreenOverlay = createOverlayView(current)
            setInsetsListener(rootView) { top, bottom -> fullScreenOverlay.setPadding(0, top, 0, bottom) }
            rootView.addView(fullScreenOverlay)
            // The label is added after the overlay, so it draws above it. Its tag differs from the
            // overlay's tag, so the duplicate check does not match it.
            createAdCounterLabel(adNumber, adCount, current, rootView)
        } catch (e: Throwable) {
            (logger as LoggerImpl).error("[AdFullScreenOverlayController] Error showing overlay: ${e.message}")
        }
    }

    private fun createOverlayView(current: Activity): View = View(current).apply {
        // ARGB hex with alpha E6 out of FF, which is black at about 90% opacity.
        setBackgroundColor(Color.parseColor("#E6000000"))
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Being clickable makes the overlay take touches instead of letting them reach the views
        // beneath it.
        isClickable = true
        // The duplicate checks in both creation paths search for this tag.
        tag = "AdFullScreenOverlay"
    }

    private fun createAdCounterLabel(
        adNumber: Int,
        adCount: Int,
        current: Activity,
        rootView: ViewGroup
    ) {
        val label = "Ad $adNumber/$adCount"
        // Converts 16dp to pixels. For example, a density of 2.0 gives 32 px, and a density of 1.5
        // gives 24 px; toInt truncates any fraction.
        val spacing = (16 * current.resources.displayMetrics.density).toInt()
        val counterLabel = TextView(current).apply {
            text = label
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(spacing, spacing, spacing, spacing)
            tag = "AdFullScreenOverlay_label"
        }
        // The gravity and margin set here take effect only when the content root lays children out
        // as a FrameLayout.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = spacing
        }
        rootView.addView(counterLabel, params)
    }

    companion object {
        /**
         * Setting this listener replaces any insets listener already on the view. The callback
         * receives the top and bottom system-bar insets in pixels.
         */
        private fun setInsetsListener(view: ViewGroup, onInsets: (Int, Int) -> Unit) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                onInsets(systemBars.top, systemBars.bottom)
                // Returning the insets unchanged leaves them unconsumed for the root's children.
                insets
            }
        }
    }
}
