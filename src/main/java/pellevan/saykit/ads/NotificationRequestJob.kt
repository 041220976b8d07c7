/*
 * Requests notifications only when the local config enables customNotificationRequest.
 */
package pellevan.saykit.ads

internal object NotificationRequestJob {
    suspend fun run() {
        if (!ServiceLocator2.localConfig.value.getConfig().customNotificationRequest) return
        NotificationBridge.request()
    }
}
