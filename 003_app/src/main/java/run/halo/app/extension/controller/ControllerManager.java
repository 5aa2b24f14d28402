/*
 * Runs every Reconciler bean. At start each one is set up through a ControllerBuilder; its
 * controller then syncs the names that syncAllListOptions lists and follows the add, update and
 * delete events of the client that its matchers accept. Requests are queued per name and
 * reconciled one at a time on the controller's own thread, never on the event loop; a Result
 * asking for it, or a failure, queues the name again after a delay.
 */
package run.halo.app.extension.controller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionMatcher;
import run.halo.app.extension.ReactiveExtensionClientImpl;
import run.halo.app.extension.Watcher;
import run.halo.app.infra.InitializationPhase;

/**
 * Spring starts this bean in the CONTROLLERS lifecycle phase. Each reconciler gets one
 * RunningController, which is both its work queue and its watcher on the client.
 */
@Slf4j
@Component
public class ControllerManager implements SmartLifecycle {

    /**
     * This is the cap, in seconds, for the failure backoff computed in reconcile.
     */
    private static final long MAX_RETRY_SECONDS = 60;

    private final ObjectProvider<Reconciler<Reconciler.Request>> reconcilers;

    private final ReactiveExtensionClientImpl reactiveClient;

    private final ExtensionClient client;

    /**
     * The list is only touched inside the synchronized start and stop.
     */
    private final List<RunningController> controllers = new ArrayList<>();

    /**
     * The flag is volatile so isRunning can read it without taking the lock.
     */
    private volatile boolean running;

    public ControllerManager(ObjectProvider<Reconciler<Reconciler.Request>> reconcilers,
        ReactiveExtensionClientImpl reactiveClient, ExtensionClient client) {
        this.reconcilers = reconcilers;
        this.reactiveClient = reactiveClient;
        this.client = client;
    }

    @Override
    public synchronized void start() {
        reconcilers.orderedStream().forEach(reconciler -> {
            var builder = new ControllerBuilder(reconciler);
            var controller = reconciler.setupWith(builder);
            var running = new RunningController(controller.getName(), reconciler, builder);
            controllers.add(running);
            // The controller watches before its initial sync starts, so writes made during the
            // sync are not missed; enqueue merges a name that arrives from both paths.
            reactiveClient.watch(running);
            running.start();
        });
        running = true;
    }

    @Override
    public synchronized void stop() {
        // Each RunningController stays in the client's watcher list after stop, but its stopped
        // flag makes enqueue ignore later events.
        controllers.forEach(RunningController::stop);
        controllers.clear();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        return InitializationPhase.CONTROLLERS.getPhase();
    }

    private class RunningController implements Watcher {

        private final String name;

        private final Reconciler<Reconciler.Request> reconciler;

        private final ControllerBuilder builder;

        /**
         * This is the runtime class of the builder's extension. Every controller hears every
         * write, so events for other classes are filtered out against it.
         */
        private final Class<? extends Extension> type;

        /**
         * A single thread runs all of this controller's work, so its reconciles never overlap. The
         * thread is a daemon, so it does not keep the JVM alive.
         */
        private final ScheduledExecutorService executor;

        /**
         * At most one pending run is held per name. The map is guarded by this object's monitor.
         */
        private final Map<String, ScheduledFuture<?>> queued = new HashMap<>();

        /**
         * This counts consecutive failures per name. It is only touched on the executor thread and
         * is cleared by a successful reconcile.
         */
        private final Map<String, Integer> failures = new HashMap<>();

        private volatile boolean stopped;

        RunningController(String name, Reconciler<Reconciler.Request> reconciler,
            ControllerBuilder builder) {
            this.name = name;
            this.reconciler = reconciler;
            this.builder = builder;
            this.type = builder.getExtension().getClass();
            this.executor = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("controller-" + reconciler.getClass().getSimpleName())
                    .daemon().factory());
        }

        void start() {
            if (builder.isSyncAllOnStart()) {
                // The initial listing runs on the controller's thread. The names it queues with
                // zero delay are scheduled behind it, so reconciling starts only after the listing
                // ends. A failed listing is logged, and the controller carries on with events.
                executor.execute(() -> {
                    try {
                        client.listAll(type, builder.getSyncAllListOptions(), Sort.unsorted())
                            .forEach(extension -> enqueue(extension.getMetadata().getName(),
                                Duration.ZERO));
                    } catch (RuntimeException e) {
                        log.error("Controller {} failed to sync on start", name, e);
                    }
                });
            }
        }

        void stop() {
            // stopped is set before shutdownNow interrupts a running reconcile. The failure that
            // interrupt causes then returns quietly instead of scheduling a retry.
            stopped = true;
            executor.shutdownNow();
            try {
                // This waits up to 10 seconds for a reconcile that is already running.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    log.warn("Controller {} did not stop in time", name);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onAdd(Extension extension) {
            onEvent(builder.getOnAddMatcher(), extension);
        }

        @Override
        public void onUpdate(Extension oldExtension, Extension newExtension) {
            // Only the new state is matched and queued; the old state is not used.
            onEvent(builder.getOnUpdateMatcher(), newExtension);
        }

        @Override
        public void onDelete(Extension extension) {
            onEvent(builder.getOnDeleteMatcher(), extension);
        }

        private void onEvent(ExtensionMatcher matcher, Extension extension) {
            // A null matcher accepts every event of the type.
            if (type.isInstance(extension) && (matcher == null || matcher.match(extension))) {
                enqueue(extension.getMetadata().getName(), Duration.ZERO);
            }
        }

        /**
         * A name already queued to run no later than the delay is not queued twice.
         */
        private synchronized void enqueue(String name, Duration delay) {
            if (stopped) {
                return;
            }
            var existing = queued.get(name);
            if (existing != null) {
                // A run that is already due sooner is kept. For example, with a run pending in 5
                // s, a request for 2 s cancels it and reschedules; a request for 10 s is dropped.
                // cancel(false) does not interrupt a run that has already started.
                if (existing.getDelay(TimeUnit.MILLISECONDS) <= delay.toMillis()) {
                    return;
                }
                existing.cancel(false);
            }
            queued.put(name, executor.schedule(() -> reconcile(name), delay.toMillis(),
                TimeUnit.MILLISECONDS));
        }

        private void reconcile(String name) {
            synchronized (this) {
                // The entry is removed before reconciling, so an event that arrives meanwhile
                // queues a fresh run, which the single thread starts after this one.
                queued.remove(name);
            }
            Duration requeueAfter = null;
            try {
                var result = reconciler.reconcile(new Reconciler.Request(name));
                failures.remove(name);
                if (result != null && result.reEnqueue()) {
                    // A Result that asks to re-enqueue without a retryAfter is queued again at
                    // once.
                    requeueAfter = Objects.requireNonNullElse(result.retryAfter(), Duration.ZERO);
                }
            } catch (RuntimeException e) {
                // After stop, a failure is assumed to come from the shutdown interrupt, so it is
                // not retried.
                if (stopped) {
                    return;
                }
                int attempts = failures.merge(name, 1, Integer::sum);
                // The delay doubles per consecutive failure: attempt 1 gives 1 s, 2 gives 2 s, 3
                // gives 4 s, and 6 gives 32 s. From attempt 7 the shift stays at 6, giving 64 s,
                // which is capped to 60 s.
                requeueAfter = Duration.ofSeconds(
                    Math.min(MAX_RETRY_SECONDS, 1L << Math.min(attempts - 1, 6)));
                log.warn("Controller {} failed to reconcile {}, retrying in {}", this.name, name,
                    requeueAfter, e);
            }
            if (requeueAfter != null) {
                // The requeue goes through enqueue, so a sooner run already queued by an event
                // takes precedence.
                enqueue(name, requeueAfter);
            }
        }
    }
}
