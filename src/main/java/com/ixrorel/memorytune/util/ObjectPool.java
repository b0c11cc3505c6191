/*
 * Bounded LIFO pool that hands out the most recently released object first and calls the factory
 * when it is empty.
 */
package com.ixrorel.memorytune.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public final class ObjectPool<T> {
    private final Deque<T> pool = new ArrayDeque<>();
    private final Supplier<T> factory;
    private final int maxRetained;

    public ObjectPool(int maxRetained, Supplier<T> factory) {
        // The retention limit is at least 16, and release() drops objects once the pool holds that
        // many.
        this.maxRetained = Math.max(16, maxRetained);
        this.factory = factory;
    }

    public T acquire() {
        T pooled = this.pool.pollFirst();
        return pooled != null ? pooled : this.factory.get();
    }

    public void release(T value) {
        if (value == null || this.pool.size() >= this.maxRetained) {
            return;
        }
        this.pool.offerFirst(value);
    }

    public void scaleTo(double reserveScale) {
        // Never trims below 8: a limit of 16 at scale 0.25 gives ceil(4) = 4, raised to 8.
        int targetSize = Math.max(8, (int) Math.ceil(this.maxRetained * reserveScale));
        while (this.pool.size() > targetSize) {
            this.pool.pollFirst();
        }
    }

    public int size() {
        return this.pool.size();
    }
}
