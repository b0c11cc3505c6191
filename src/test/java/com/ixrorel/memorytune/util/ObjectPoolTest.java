/*
 * Checks the pool's release limit, that it ignores null, and its floor of eight when scaled down.
 */
package com.ixrorel.memorytune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {
    @Test
    void ignoresNullsAndDropsReleasesPastTheLimit() {
        // 16 is the pool's limit: 20 releases leave 16 pooled.
        ObjectPool<Object> pool = new ObjectPool<>(16, Object::new);
        pool.release(null);
        assertEquals(0, pool.size());
        for (int i = 0; i < 20; i++) {
            pool.release(new Object());
        }
        assertEquals(16, pool.size());
    }

    @Test
    void scaleToNeverGoesUnderEight() {
        ObjectPool<Object> pool = new ObjectPool<>(16, Object::new);
        for (int i = 0; i < 16; i++) {
            pool.release(new Object());
        }
        // 16 × 0.1 rounds up to 2, but the pool keeps at least 8, so it drops 8 of its 16.
        pool.scaleTo(0.1D);
        assertEquals(8, pool.size());
    }
}
