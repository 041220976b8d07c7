/*
 * Pairs a forwarded context source with a readiness flag held as a MutableStateFlow. Collectors of
 * the flow see its current value first, then each change made by code that holds the field.
 */
package pellevan.saykit.ads;

import android.content.Context;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Forwards getContext to its delegate and holds a readiness flag.
 */
public final class ContextHolder2 implements FacebookState, ContextProvider3 {

    public final ContextProvider3 delegate;

    public final MutableStateFlow<Boolean> readyState;

    public ContextHolder2(ContextProvider3 appComponent) {
        
        this.delegate = appComponent;
        // Starts as not ready.
        this.readyState = StateFlowKt.MutableStateFlow(false);
    }

    @Override
    public Context getContext() {
        return this.delegate.getContext();
    }
}
