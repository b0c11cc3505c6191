/*
 * Checks the cache's two exit paths: entries it drops itself, through overflow, removeIf,
 * shrinking or clear, go to the callback in least-recently-used order, while remove hands the
 * value back.
 */
package com.ixrorel.memorytune.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdaptiveLruCacheTest {
    private final List<String> evicted = new ArrayList<>();

    @Test
    void evictsTheLeastRecentlyUsedEntryThroughTheCallback() {
        AdaptiveLruCache<Integer, String> cache = new AdaptiveLruCache<>("test", 2, this.evicted::add);
        cache.put(1, "a");
        cache.put(2, "b");
        // Putting key 1 again marks it as recently used, so 2 is the eldest entry when 3 overflows
        // capacity 2.
        cache.put(1, "a");
        cache.put(3, "c");

        assertEquals(List.of("b"), this.evicted);
        assertEquals(2, cache.size());
    }

    @Test
    void removeHandsTheValueBackWithoutTheCallback() {
        AdaptiveLruCache<Integer, String> cache = new AdaptiveLruCache<>("test", 2, this.evicted::add);
        cache.put(1, "a");

        assertEquals("a", cache.remove(1));
        assertEquals(List.of(), this.evicted);
        assertEquals(0, cache.size());
    }

    @Test
    void removeIfShrinkingAndClearHandTheirEntriesToTheCallback() {
        AdaptiveLruCache<Integer, String> cache = new AdaptiveLruCache<>("test", 4, this.evicted::add);
        cache.put(1, "a");
        cache.put(2, "b");
        cache.put(3, "c");
        cache.put(4, "d");

        cache.removeIf((key, value) -> key == 1);
        assertEquals(List.of("a"), this.evicted);
        // The capacity becomes ceil(4 × 0.5) = 2, so of the three left (2, 3, 4) the eldest, "b",
        // is evicted.
        cache.scaleTo(0.5D);
        assertEquals(List.of("a", "b"), this.evicted);
        // The remaining "c" and "d" follow in access order.
        cache.clear();
        assertEquals(List.of("a", "b", "c", "d"), this.evicted);
        assertEquals(0, cache.size());
    }
}
