/*
 * Puts an "Ad index/total" label at the top center of the activity's content view, replacing any
 * earlier label found by its tag. It then keeps the label below the top inset through the host's
 * insets listener.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import pellevan.saykit.R

class AdCounterOverlayLambda(
    private val activity: Activity,
    private val index: Int,
    private val total: Int,
    private val host: FullScreenOverlayController
) {

  suspend operator fun invoke() {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    // Removing the old tagged label first means repeated calls for the next ad do not stack
    // labels.
    root.findViewWithTag<View>(AdCounterView.TAG)?.let { root.removeView(it) }

    val counterView =
        (LayoutInflater.from(activity).inflate(R.layout.sk_ad_counter, root, false) as TextView)
            .apply {
              text = "Ad $index/$total"
              tag = AdCounterView.TAG
            }

    val topPadding = activity.resources.getDimensionPixelSize(R.dimen.sk_ad_counter_top_padding)
    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
      topMargin = topPadding
    }
    root.addView(counterView, params)

    // Shift the counter down by the top inset reported for the content view
    host.applyInsetsListener(root) { top, _ ->
      (counterView.layoutParams as ViewGroup.MarginLayoutParams).apply {
        // The inset is added to the base padding. For example, a 24 px inset with 8 px padding
        // gives a 32 px margin.
        topMargin = top + topPadding
      }.also { counterView.layoutParams = it }
    }
  }

  companion object {
    private object AdCounterView {
      const val TAG = "AdCounterView"
    }
  }
}
