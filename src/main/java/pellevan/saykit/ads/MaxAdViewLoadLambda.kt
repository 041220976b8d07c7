/*
 * Flow-builder body that starts an ad load on the wrapped MaxAdView and emits nothing to the
 * collector.
 */
package pellevan.saykit.ads

import com.applovin.mediation.ads.MaxAdView
import kotlinx.coroutines.flow.FlowCollector

class MaxAdViewLoadLambda : suspend (FlowCollector<Any>) -> Unit {
    private val view: MaxAdView

    constructor(view: MaxAdView) {
        this.view = view
    }

    override suspend fun invoke(flowCollector: FlowCollector<Any>) {
        view.loadAd()
    }
}
