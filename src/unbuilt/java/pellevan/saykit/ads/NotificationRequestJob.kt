package pellevan.saykit.ads

import pellevan.saykit.SayKit

internal object NotificationRequestJob {
    suspend fun run() {
        // Does nothing unless the local config enables custom notification requests.
        if (!SayKit.localConfig.getConfig().customNotificationRequest) return
        NotificationRequester.request()
    }
}
