/*
 * Collects a boolean flow of attribution visibility, logs each value and calls show or hide on the
 * AttributionRepository sink. The generic emit unboxes the value and hands it to the static emit.
 * That method returns Unit at once, so collecting never suspends.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class AttributionVisibilityCollector implements FlowCollector {
    public static final AttributionVisibilityCollector instance = new AttributionVisibilityCollector();

    public static Unit emit(boolean visible) {
        DebugLogger logger = (DebugLogger) AttributionRepository.getLogger();
        logger.log("[AttributionManager] visible=" + visible);
        if (visible) {
            AttributionSink sink = (AttributionSink) AttributionRepository.getSink();
            sink.show();
        } else {
            AttributionSink sink = (AttributionSink) AttributionRepository.getSink();
            sink.hide();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit(((Boolean) value).booleanValue());
    }
}
