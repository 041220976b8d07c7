/*
 * Supplies coroutine contexts lazily: the immediate main dispatcher, Dispatchers.IO, and a logic
 * dispatcher backed by a single daemon thread named SayKitLogic. Each Lazy builds its value on
 * first access and returns that same instance afterwards. As a result, all logic() work of one
 * holder runs in sequence on one thread. A second holder gets its own thread.
 */
package pellevan.saykit.ads;

import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.MainCoroutineDispatcher;

public class DispatcherHolder implements DispatcherProvider {
    public final Lazy logicContextLazy;
    public final Lazy mainDispatcherLazy;
    public final Lazy ioDispatcherLazy;

    public final MainCoroutineDispatcher getMainDispatcher() {
        return (MainCoroutineDispatcher) this.mainDispatcherLazy.getValue();
    }

    public final CoroutineDispatcher getIoDispatcher() {
        return (CoroutineDispatcher) this.ioDispatcherLazy.getValue();
    }

    public final CoroutineContext getLogicContext() {
        return (CoroutineContext) this.logicContextLazy.getValue();
    }

    @Override
    public CoroutineContext logic() {
        return getLogicContext();
    }

    @Override
    public CoroutineContext io() {
        return getIoDispatcher();
    }

    public DispatcherHolder() {
        // The executor and its thread are created only when logic() or getLogicContext is first
        // called.
        this.logicContextLazy = LazyKt.lazy(() -> createLogicContext(this));
        this.mainDispatcherLazy = LazyKt.lazy(DispatcherHolder::createMainDispatcher);
        this.ioDispatcherLazy = LazyKt.lazy(DispatcherHolder::createIoDispatcher);
    }

    public static final MainCoroutineDispatcher createMainDispatcher() {
        // The immediate main dispatcher runs work in place when the caller is already on the main
        // thread, instead of posting it.
        return Dispatchers.getMain().getImmediate();
    }

    public static final CoroutineDispatcher createIoDispatcher() {
        return Dispatchers.getIO();
    }

    public final ExecutorCoroutineDispatcher createLogicDispatcher() {
        // A single-thread executor keeps logic tasks in order, so they do not need their own
        // locking against each other.
        return ExecutorsKt.from(Executors.newSingleThreadScheduledExecutor(runnable -> createLogicThread(this, runnable)));
    }

    public static final Thread createLogicThread(DispatcherHolder holder, Runnable runnable) {
        Thread thread = new Thread(runnable, "SayKitLogic");
        // A daemon thread does not keep the process alive once the other threads end.
        thread.setDaemon(true);
        return thread;
    }

    public static final CoroutineContext createLogicContext(DispatcherHolder holder) {
        return holder.createLogicDispatcher();
    }
}
