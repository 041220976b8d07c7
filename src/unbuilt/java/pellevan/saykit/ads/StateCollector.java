/*
 * Collects a flow of Event values, storing each one as the observer's current event and then
 * notifying its listeners.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateCollector implements FlowCollector {
   public final CatalogueObserver observer;

   public StateCollector(CatalogueObserver observer) {
      this.observer = observer;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      // A value that is not an Event makes this cast throw.
      Event event = (Event) value;
      this.observer.event = event;
      CatalogueObserver.notifyListeners(this.observer.listeners);
      return Unit.INSTANCE;
   }
}
