/*
 * Tracks one active key and value under the object's own monitor. attachOrCreate returns the
 * active value for an equal key, or builds a new one with the factory when none is active, and the
 * created flag tells the caller which happened. clear removes the entry only for the same value
 * instance and an equal key, so a caller holding an old value cannot clear a newer one.
 */
package org.fenvedor.android;

/**
 * Keeps at most one active value; a request with a different key is
 * rejected while a value is active.
 */
final class PoketicUpdateSingleFlight<K, V> {
    interface Factory<V> {
        V create();
    }

    interface Attacher<V, A> {
        A attach(V value);
    }

    static final class Result<V> {
        final V value;
        final boolean created;

        Result(V value, boolean created) {
            this.value = value;
            this.created = created;
        }
    }

    static final class AttachedResult<V, A> {
        final V value;
        final A attachment;
        final boolean created;

        AttachedResult(V value, A attachment, boolean created) {
            this.value = value;
            this.attachment = attachment;
            this.created = created;
        }
    }

    private K activeKey;
    private V activeValue;

    /**
     * The factory runs while the lock is held, so concurrent callers wait for it and then get the
     * same value with created false. A null result is rejected before any state changes.
     */
    synchronized Result<V> attachOrCreate(K key, Factory<V> factory) {
        if (key == null || factory == null) {
            throw new IllegalArgumentException("key and factory are required");
        }
        if (activeValue != null) {
            if (!activeKey.equals(key)) {
                throw new IllegalStateException("a different update operation is already active");
            }
            return new Result<>(activeValue, false);
        }
        V created = factory.create();
        if (created == null) {
            throw new IllegalStateException("session factory returned null");
        }
        activeKey = key;
        activeValue = created;
        return new Result<>(created, true);
    }

    /**
     * Creates or attaches and subscribes under the same lock used by
     * {@link #clear}, so a value cannot be cleared between lookup and attach.
     */
    synchronized <A> AttachedResult<V, A> attachOrCreateAndAttach(
            K key, Factory<V> factory, Attacher<V, A> attacher) {
        if (attacher == null) {
            throw new IllegalArgumentException("attacher is required");
        }
        // attachOrCreate re-enters the same monitor, which Java allows, and the attacher also runs
        // under it.
        Result<V> result = attachOrCreate(key, factory);
        return new AttachedResult<>(
            result.value, attacher.attach(result.value), result.created);
    }

    synchronized void clear(K key, V value) {
        // The value is compared by identity and the key by equals.
        if (activeValue == value && activeKey.equals(key)) {
            activeKey = null;
            activeValue = null;
        }
    }

    synchronized V currentValue() {
        return activeValue;
    }
}
