package com.ixrorel.memorytune.cache;

import com.ixrorel.memorytune.MemoryTuneMod;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Least-recently-used cache whose capacity follows a scale of its base capacity. Every value it
 * drops by itself, through eviction, removeIf or clear, goes to the eviction callback; remove hands
 * the value back to the caller instead.
 */
public final class AdaptiveLruCache<K, V> {
    private final String name;
    private final int baseCapacity;
    private final Consumer<V> evictionCallback;
    // Access order puts the least recently used entry first.
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75F, true);
    private int capacity;

    public AdaptiveLruCache(String name, int baseCapacity, Consumer<V> evictionCallback) {
        this.name = name;
        this.baseCapacity = baseCapacity;
        this.evictionCallback = evictionCallback;
        this.capacity = baseCapacity;
    }

    public void put(K key, V value) {
        this.entries.put(key, value);
        evictOverflow();
    }

    public V remove(K key) {
        return this.entries.remove(key);
    }

    public void removeIf(BiPredicate<K, V> filter) {
        Iterator<Map.Entry<K, V>> iterator = this.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            if (filter.test(entry.getKey(), entry.getValue())) {
                iterator.remove();
                this.evictionCallback.accept(entry.getValue());
            }
        }
    }

    public void clear() {
        this.entries.values().forEach(this.evictionCallback);
        this.entries.clear();
    }

    public void scaleTo(double scale) {
        // Rounds up and never goes below one entry. For example, ceil(768 × 0.25) = 192.
        this.capacity = Math.max(1, (int) Math.ceil(this.baseCapacity * scale));
        MemoryTuneMod.LOGGER.debug("[cache] {} capacity -> {}", this.name, this.capacity);
        evictOverflow();
    }

    public int size() {
        return this.entries.size();
    }

    private void evictOverflow() {
        Iterator<V> iterator = this.entries.values().iterator();
        while (this.entries.size() > this.capacity) {
            V eldest = iterator.next();
            iterator.remove();
            this.evictionCallback.accept(eldest);
        }
    }
}
