/*
 * Flow helpers that drop repeats of the same object and suspend until the first value a
 * FirstValuePredicate accepts.
 */
package pellevan.saykit.ads;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public abstract class FlowUtils {
   public static final boolean isSameInstance(Object a, Object b) {
      return b == a;
   }

   public static final Flow distinctByIdentity(Flow flow) {
      // Compares by identity, so equal but distinct objects still pass through.
      return FlowKt.distinctUntilChanged(flow, FlowUtils::isSameInstance);
   }

   public static final Object firstValue(Flow flow, Continuation completion) {
      return FlowKt.first(flow, new FirstValuePredicate(null), completion);
   }

}
