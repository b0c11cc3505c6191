/*
 * Reads heap and non-heap usage, garbage-collector totals and, where the platform offers them,
 * system CPU load and physical memory sizes from the JVM management beans, packing each reading
 * into a RuntimeSnapshot. The beans are looked up once per sampler, and each sample() call queries
 * them again. GC counts and times are cumulative totals since JVM start, summed across every
 * collector.
 */
package com.ixrorel.memorytune.runtime;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

public final class RuntimeMetricsSampler {
    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();
    private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();

    public RuntimeSnapshot sample() {
        long gcCollectionCount = 0L;
        long gcCollectionTimeMs = 0L;
        for (GarbageCollectorMXBean garbageCollector : this.garbageCollectors) {
            long collectionCount = garbageCollector.getCollectionCount();
            // A collector reports -1 when its count or time is undefined, and skipping
            // non-positive values keeps such a collector from lowering the sums.
            if (collectionCount > 0L) {
                gcCollectionCount += collectionCount;
            }

            long collectionTime = garbageCollector.getCollectionTime();
            if (collectionTime > 0L) {
                gcCollectionTimeMs += collectionTime;
            }
        }

        // -1 marks values the platform bean does not expose.
        double systemCpuLoad = -1D;
        long freePhysicalMemoryBytes = -1L;
        long totalPhysicalMemoryBytes = -1L;
        // The CPU and physical memory getters exist only on the com.sun.management subtype, so on
        // other implementations the defaults above stay.
        if (this.operatingSystemBean instanceof com.sun.management.OperatingSystemMXBean sunOperatingSystemBean) {
            systemCpuLoad = normalizeRatio(sunOperatingSystemBean.getSystemCpuLoad());
            freePhysicalMemoryBytes = sunOperatingSystemBean.getFreePhysicalMemorySize();
            totalPhysicalMemoryBytes = sunOperatingSystemBean.getTotalPhysicalMemorySize();
        }

        MemoryUsage heapUsage = this.memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = this.memoryBean.getNonHeapMemoryUsage();
        return new RuntimeSnapshot(
            heapUsage.getUsed(),
            heapUsage.getCommitted(),
            heapUsage.getMax(),
            nonHeapUsage.getUsed(),
            gcCollectionCount,
            gcCollectionTimeMs,
            systemCpuLoad,
            freePhysicalMemoryBytes,
            totalPhysicalMemoryBytes
        );
    }

    /**
     * Maps NaN and negative loads to the unavailable marker and clamps anything above 1, so 1.02
     * becomes 1.0 while 0.4 passes through.
     */
    private static double normalizeRatio(double ratio) {
        if (Double.isNaN(ratio) || ratio < 0D) {
            return -1D;
        }
        if (ratio > 1D) {
            return 1D;
        }
        return ratio;
    }
}
