/*
 * Shows a modal consent dialog and exposes the user's actions as a cold Flow<Unit>. showPopup logs
 * the texts, then builds the dialog on the main thread inside a callbackFlow and keeps it open
 * until the flow's channel closes. Tapping privacy offers a Unit to the collector, ticking accept
 * enables OK, and OK closes the channel, which ends collection and dismisses the dialog. The
 * logger and other ConsentDependencies members are delegated to the object passed in.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import pellevan.saykit.R

class ConsentPopupPresenter(
    parentDependencies: ConsentDependencies
) : ConsentPopup, ConsentDependencies by parentDependencies {

    fun buildDialog(
        scope: ProducerScope<Unit>,
        activity: Activity,
        title: String,
        description: String,
        buttonAccept: String,
        buttonOk: String,
        privacy: String
    ): Dialog =
        LayoutInflater.from(activity).inflate(R.layout.sk_consent_unity, null).let { view ->
            Dialog(activity, R.style.sk_consent_unity).apply {
                // Back presses and outside taps cannot dismiss it, so OK is the only way out.
                setCancelable(false)
                // Must come before the layout-params cast below: the view is inflated with no
                // parent and only gets params once attached here.
                setContentView(view)
                val window = window!!
                WindowStyler.style(window)
                // Lets the dialog lay out behind the system bars instead of being inset by them.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                (view.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.CENTER
                    // Width is the screen width capped by the max dimen. For example, a 1080 px
                    // screen with a 900 px cap gives 900, and a 720 px screen gives 720.
                    width = minOf(
                        activity.resources.displayMetrics.widthPixels,
                        activity.resources.getDimensionPixelSize(R.dimen.sk_consent_unity_width_max)
                    )
                }
                view.findViewById<TextView>(R.id.sk_consent_unity_title)!!.text = title
                view.findViewById<TextView>(R.id.sk_consent_unity_description)!!.text = description
                val iconAccept = view.findViewById<View>(R.id.sk_consent_unity_icon_accept)!!.apply {
                    isSelected = false
                }
                // Accept starts unselected and OK disabled, so OK cannot be pressed until accept
                // is ticked.
                val buttonAcceptView = view.findViewById<TextView>(R.id.sk_consent_unity_button_accept)!!.apply {
                    isSelected = false
                    text = buttonAccept
                }
                val buttonOkView = view.findViewById<TextView>(R.id.sk_consent_unity_button_ok)!!.apply {
                    isEnabled = false
                    text = buttonOk
                    setOnClickListener {
                        onAcceptButtonClick(scope, it)
                    }
                }
                buttonAcceptView.setOnClickListener {
                    toggleAccept(buttonAcceptView, iconAccept, buttonOkView, it)
                }
                view.findViewById<TextView>(R.id.sk_consent_unity_privacy)!!.apply {
                    text = privacy
                    setOnClickListener {
                        onPrivacyButtonClick(scope, it)
                    }
                }
            }
        }

    /**
     * Closing the channel completes the flow for the collector and runs the awaitClose block that
     * dismisses the dialog.
     */
    private fun onAcceptButtonClick(scope: ProducerScope<Unit>, view: View) {
        logger.log("[UnityConsentPopup][onAcceptButtonClick]")
        scope.close()
    }

    /**
     * trySend does not suspend and its result is ignored, so a tap is dropped if the channel
     * cannot take it.
     */
    private fun onPrivacyButtonClick(scope: ProducerScope<Unit>, view: View) {
        logger.log("[UnityConsentPopup][onPrivacyButtonClick]")
        scope.trySend(Unit)
    }

    /**
     * Flips the icon and label selection together and mirrors it into OK's enabled state; a second
     * tap unticks accept and disables OK again.
     */
    private fun toggleAccept(
        buttonAccept: TextView,
        iconAccept: View,
        buttonOk: TextView,
        view: View
    ) {
        val newState = !buttonAccept.isSelected
        iconAccept.isSelected = newState
        buttonAccept.isSelected = newState
        buttonOk.isEnabled = newState
    }

    fun showPopup(
        title: String,
        description: String,
        buttonAccept: String,
        buttonOk: String,
        privacy: String
    ): Flow<Unit> {
        logger.log(
            "[UnityConsentPopup][show] title=" + title +
            ", description=" + description + ", buttonAccept=" +
            buttonAccept + ", buttonOk=" + buttonOk + ", privacy=" + privacy
        )
        return callbackFlow {
            try {
                // Views must be built and shown on the main thread (flowOn below); awaitClose keeps
                // the dialog up until the flow closes or the collector cancels.
                run {
                    // Throws IllegalArgumentException when no activity is in the foreground, and
                    // the catch below wraps it as ConsentPopupException.
                    val activity = requireNotNull(AppLifecycle.foregroundActivity)
                    val dialog = buildDialog(
                        this@callbackFlow,
                        activity,
                        title,
                        description,
                        buttonAccept,
                        buttonOk,
                        privacy
                    )
                    dialog.show()
                    awaitClose {
                        dialog.dismiss()
                    }
                }
            } catch (e: CancellationException) {
                // The collector is done with the flow (OK was tapped): awaitClose has dismissed it.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as inflation or a missing view, reaches the collector as
                // ConsentPopupException.
                throw ConsentPopupException(cause = e)
            }
        }.flowOn(Dispatchers.Main)
    }
}
