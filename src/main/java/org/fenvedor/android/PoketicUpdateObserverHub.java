/*
 * Each attach increments a generation counter that also becomes the subscription token, and each
 * publish increments a sequence number. Work goes to the dispatcher as runnables that recheck both
 * values under the lock before calling the observer. A runnable is dropped when its generation is
 * stale, no observer is attached, or an equal or newer sequence was already delivered, so one
 * attachment never sees sequences go backwards. The observer itself is called outside the lock.
 */
package org.fenvedor.android;

/**
 * Delivers the latest snapshot to at most one observer at a time and
 * replays the current snapshot when an observer attaches.
 */
final class PoketicUpdateObserverHub<T> {
    interface Dispatcher {
        void post(Runnable runnable);
    }

    interface Observer<T> {
        void onSnapshot(T snapshot);
    }

    static final class Subscription<T> {
        private final PoketicUpdateObserverHub<T> hub;
        private final long token;

        Subscription(PoketicUpdateObserverHub<T> hub, long token) {
            this.hub = hub;
            this.token = token;
        }

        void detach() {
            hub.detach(token);
        }

        boolean isCurrent() {
            return hub.isCurrent(token);
        }
    }

    private final Dispatcher dispatcher;
    private final Object lock = new Object();
    private long generation;
    private long sequence;
    /**
     * Reset on attach so the replayed snapshot is delivered even if its sequence already went to
     * an earlier observer.
     */
    private long deliveredSequence = Long.MIN_VALUE;
    private Observer<T> observer;
    private T snapshot;

    PoketicUpdateObserverHub(Dispatcher dispatcher, T initialSnapshot) {
        if (dispatcher == null || initialSnapshot == null) {
            throw new IllegalArgumentException("dispatcher and initial snapshot are required");
        }
        this.dispatcher = dispatcher;
        snapshot = initialSnapshot;
    }

    Subscription<T> attach(Observer<T> nextObserver) {
        if (nextObserver == null) {
            throw new IllegalArgumentException("observer is required");
        }
        long token;
        final long initialSequence;
        final T initialSnapshot;
        synchronized (lock) {
            // A new generation makes runnables still queued for the previous observer stale.
            generation++;
            token = generation;
            observer = nextObserver;
            deliveredSequence = Long.MIN_VALUE;
            initialSequence = sequence;
            initialSnapshot = snapshot;
        }
        dispatch(token, initialSequence, initialSnapshot);
        return new Subscription<>(this, token);
    }

    void publish(T nextSnapshot) {
        if (nextSnapshot == null) {
            throw new IllegalArgumentException("snapshot is required");
        }
        final long publishedSequence;
        final long currentGeneration;
        synchronized (lock) {
            // The snapshot is kept even without an observer so a later
            // observer receives it on attach.
            snapshot = nextSnapshot;
            // Example: attached at generation 2, publishes get sequences 5 and 6; if the
            // dispatcher runs 6 first, 5 is then dropped as older.
            publishedSequence = ++sequence;
            currentGeneration = generation;
        }
        dispatch(currentGeneration, publishedSequence, nextSnapshot);
    }

    private void dispatch(final long targetGeneration, final long targetSequence,
            final T targetSnapshot) {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                final Observer<T> target;
                synchronized (lock) {
                    if (generation != targetGeneration || observer == null
                            || targetSequence <= deliveredSequence) {
                        return;
                    }
                    deliveredSequence = targetSequence;
                    target = observer;
                }
                // Called outside the lock, so a slow observer does not hold up publish or attach
                // on other threads.
                target.onSnapshot(targetSnapshot);
            }
        });
    }

    private void detach(long token) {
        synchronized (lock) {
            if (generation != token) {
                return;
            }
            // Detach also moves the generation on, so pending runnables for this token are dropped
            // and a stale Subscription cannot detach a newer observer.
            generation++;
            observer = null;
        }
    }

    private boolean isCurrent(long token) {
        synchronized (lock) {
            return generation == token && observer != null;
        }
    }
}
