/*
 * Checks the mod from start to finish: each case fires the Fabric events the mod listens to and
 * reads the result back from the log lines the mod writes. All System.err output is gathered in
 * LOG. sample() frees or fills the heap ballast, runs 20 ticks and parses only the text written
 * after its own start offset. The mod and its engine are created once and keep their state from
 * one case to the next, so server cases first call resetServer(). A sample finds a line only when
 * the pressure level actually changed, so an asserted sample has to move the level.
 */
package com.ixrorel.memorytune;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrorel.memorytune.compat.FabricLifecycleCompat;
import com.ixrorel.memorytune.runtime.MemoryPressureLevel;

import host.HostRun;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the mod once, as the host does, and drives it only through the stand-in's events. A
 * ballast held at 93% of the test heap raises the pressure level; dropping it lowers the level, so
 * each sample taken across such a step logs a level change.
 */
class MemoryTuneModTest {
    /**
     * Group 1 is the level name, then chunks, warmChunks, entities and entityTypes in groups 2 to
     * 5; the .* skips whatever the line holds between them.
     */
    private static final Pattern SERVER_LINE = Pattern.compile(
        "\\[server] pressure -> (\\w+) .*chunks=(\\d+), warmChunks=(\\d+), entities=(\\d+), entityTypes=(\\d+)");
    /**
     * Group 1 is the client's new level name.
     */
    private static final Pattern CLIENT_LINE = Pattern.compile("\\[client] memory pressure -> (\\w+)");
    /**
     * Holds every line for the whole run; sample() reads only the bytes added after the size it
     * records at its start.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Static, so the arrays stay reachable through all 20 ticks of a sample and the collector
     * cannot free them.
     */
    private static final List<byte[]> BALLAST = new ArrayList<>();
    /**
     * The same server, levels and entity types are passed to every event, so counts from different
     * cases add up unless reset.
     */
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final Runnable SERVER_TICK = () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(SERVER);
    private static final ServerLevel OVERWORLD = new ServerLevel(Level.OVERWORLD);
    private static final ServerLevel NETHER = new ServerLevel(Level.NETHER);
    /**
     * Two distinct types, so three entities across them count as entityTypes=2.
     */
    private static final EntityType<Entity> ZOMBIE = new EntityType<>("minecraft:zombie");
    private static final EntityType<Entity> COW = new EntityType<>("minecraft:cow");

    /**
     * The redirect has to come before start(), so the initialization line and everything after it
     * land in LOG. start() only runs the entrypoints; it plays no session.
     */
    @BeforeAll
    static void startOnce() throws Exception {
        // The mod's logger writes to System.err.
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
        HostRun.start();
    }

    @Test
    void serverTracksChunksAndEntitiesUnderPressure() {
        // Five chunks are loaded, then overworld (0,0) is unloaded, leaving 4 loaded and 1 warm.
        // Two zombies and a cow give 3 entities of 2 types.
        resetServer();
        LevelChunk unloaded = loadChunk(OVERWORLD, 0, 0);
        loadChunk(OVERWORLD, 1, 0);
        loadChunk(OVERWORLD, 2, 0);
        loadChunk(NETHER, 0, 0);
        loadChunk(NETHER, 1, 0);
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(OVERWORLD, unloaded);
        loadEntity(OVERWORLD, ZOMBIE);
        loadEntity(OVERWORLD, ZOMBIE);
        loadEntity(NETHER, COW);

        MatchResult line = serverSample(true);
        assertNotEquals("STABLE", line.group(1));
        // CRITICAL maintenance clears warm chunks before the line is logged.
        String warmChunks = line.group(1).equals("CRITICAL") ? "0" : "1";
        assertEquals(List.of("4", warmChunks, "3", "2"), List.of(line.group(2), line.group(3), line.group(4), line.group(5)));
        // Drops the ballast so the level falls before the next case; this also asserts that the
        // fall was logged.
        serverSample(false);
    }

    @Test
    void serverForgetsUnloadedLevelsAndEverythingOnStop() {
        // After this, one overworld chunk and entity remain once the nether goes, and the nether's
        // two chunks and its cow must leave no trace.
        resetServer();
        loadChunk(OVERWORLD, 0, 0);
        loadChunk(NETHER, 0, 0);
        loadChunk(NETHER, 1, 0);
        loadEntity(OVERWORLD, ZOMBIE);
        loadEntity(NETHER, COW);
        // The mod reaches this event only through the compat helper, so the counts below also show
        // that the helper's registration took effect. Warm chunks, group 3, are left unchecked
        // here.
        ServerLevelEvents.UNLOAD.invoker().onLevelUnload(SERVER, NETHER);

        MatchResult line = serverSample(true);
        assertEquals(List.of("1", "1", "1"), List.of(line.group(2), line.group(4), line.group(5)));

        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(SERVER);
        // The stop clears everything while the level is still raised, so the falling sample logs a
        // line that shows all four counts at zero.
        line = serverSample(false);
        assertEquals(List.of("0", "0", "0", "0"), List.of(line.group(2), line.group(3), line.group(4), line.group(5)));
    }

    @Test
    void clientLowersRenderDistanceUnderPressureAndGivesItBack() {
        // A fresh client starts with render distance 12, which later assertions compare against.
        Minecraft client = new Minecraft();
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(client, new ClientLevel(Level.OVERWORLD));

        // A raised level must scale 12 by its cacheScale, rounded up and kept at 2 or more; for
        // example 0.5 gives 6.
        MemoryPressureLevel level = MemoryPressureLevel.valueOf(clientSample(client, true).group(1));
        assertNotEquals(MemoryPressureLevel.STABLE, level);
        assertEquals(Math.max(2, (int) Math.ceil(12 * level.cacheScale())), client.options.renderDistance().get());

        // A world change restores 12 at once, before any tick runs.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(client, new ClientLevel(Level.NETHER));
        assertEquals(12, client.options.renderDistance().get());

        // clientSample asserts that a change was logged, so the level is dropped and then raised
        // again to make the scaler shrink the distance a second time.
        clientSample(client, false);
        clientSample(client, true);
        assertNotEquals(12, client.options.renderDistance().get());
        // Stopping the client must restore the user's 12.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        assertEquals(12, client.options.renderDistance().get());
    }

    /**
     * Registers a no-op through the compat helper, reads the event's private listeners list by
     * reflection and takes the entry added last. It expects the default Object.toString form,
     * where '@' separates the class name from the hash code.
     */
    @Test
    void registeredCallbackGivesItsStringForm() throws Exception {
        FabricLifecycleCompat.registerServerChunkLoad((level, chunk) -> { });
        Field listeners = ServerChunkEvents.CHUNK_LOAD.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> registered = (List<?>) listeners.get(ServerChunkEvents.CHUNK_LOAD);
        Object callback = registered.get(registered.size() - 1);
        assertTrue(callback.toString().contains("@"));
    }

    private static LevelChunk loadChunk(ServerLevel level, int x, int z) {
        // Every chunk loaded here has 16 sections.
        LevelChunk chunk = new LevelChunk(new ChunkPos(x, z), 16);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }

    private static void loadEntity(ServerLevel level, EntityType<Entity> type) {
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(new Entity(type), level);
    }

    /**
     * Clears what an earlier test left and takes the level off CRITICAL.
     */
    private static void resetServer() {
        // Stopping first empties the engine. A sample with no ballast then lets the level fall.
        // Its result goes unchecked, because an already low level logs nothing.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(SERVER);
        sample(false, SERVER_LINE, SERVER_TICK);
    }

    private static MatchResult serverSample(boolean underBallast) {
        MatchResult line = sample(underBallast, SERVER_LINE, SERVER_TICK);
        assertNotNull(line, "no [server] level change logged");
        return line;
    }

    private static MatchResult clientSample(Minecraft client, boolean underBallast) {
        MatchResult line = sample(underBallast, CLIENT_LINE, () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
        assertNotNull(line, "no [client] level change logged");
        return line;
    }

    /**
     * Sets the ballast, runs the 20 ticks of one sample and returns the last matching line they
     * logged, or null.
     */
    private static MatchResult sample(boolean underBallast, Pattern pattern, Runnable tick) {
        BALLAST.clear();
        // Frees the previous ballast before the heap is measured; System.gc is only a request, so
        // the reading may still include garbage.
        System.gc();
        if (underBallast) {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Adds 16 KiB arrays until the estimate reaches 93% of the maximum heap. For example,
            // with a 512 MiB maximum and 100 MiB in use, that takes 24,075 arrays. If getMax
            // returns -1, the limit is negative and no ballast is added.
            for (long used = heap.getUsed(); used < 0.93D * heap.getMax(); used += 16_384L) {
                BALLAST.add(new byte[16_384]);
            }
        }
        int logged = LOG.size();
        for (int i = 0; i < 20; i++) {
            tick.run();
        }
        String output = new String(LOG.toByteArray(), logged, LOG.size() - logged, StandardCharsets.UTF_8);
        // Keeps the last match, which is the level the sample ended on, or null when nothing
        // changed.
        return pattern.matcher(output).results().reduce((earlier, later) -> later).orElse(null);
    }
}
