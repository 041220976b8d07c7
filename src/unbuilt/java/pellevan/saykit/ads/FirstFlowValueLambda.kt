/*
 * Returns the first value UpdatesFlow gives for the primary store's updates, suspending until
 * then.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.first

class FirstFlowValueLambda (
    private val owner: RewardedLoader,
) {
    suspend operator fun invoke(): Any? {
        return UpdatesFlow((owner.services.primaryStore as LiveUpdatesManagerImpl).updates).first()
    }
}
