/*
 * Reacts to each value emitted on a privacy-click flow. The value itself is ignored: every
 * emission logs, records a gdpr_privacy_click event, then opens through the controller's URL
 * opener the text the localization resolves for gdpr_privacy_url.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class PrivacyClickCollector implements FlowCollector {
    public final ConsentClickContext source;

    public PrivacyClickCollector(ConsentClickContext consentClickContext) {
        this.source = consentClickContext;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        this.source.controller.getLogger().log("[UnityConsentController][onPrivacyClick]");
        EventTrackerDefaults.track(this.source.controller.getEventTracker(), "gdpr_privacy_click", false, false, null, null, null, 0, 0, 0, 0, null, null, null, 8190);
        Object result = ((DefaultUrlOpener) this.source.controller.getUrlOpener()).open(LocalizationText.resolve(this.source.controller.getLocalization(), "gdpr_privacy_url"), continuation);
        // If the opener is suspended, COROUTINE_SUSPENDED passes up and the collecting coroutine
        // waits; any other result becomes Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
