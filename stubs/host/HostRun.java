// Host run: a stand-in for the Fabric loader and the game, not their code. It starts MemoryTune as
// fabric.mod.json names it and plays one short session through the stand-in's events.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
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

public final class HostRun {
    private static final int WAVES = 5;
    private static final int TICKS_PER_STEP = 120;
    private static final int TICK_GARBAGE_BYTES = 64 * 1024;
    private static final List<EntityType<?>> ENTITY_TYPES = List.of(
        new EntityType<>("minecraft:zombie"), new EntityType<>("minecraft:cow"), new EntityType<>("minecraft:bat"));

    private final MinecraftServer server = new MinecraftServer();
    private final Minecraft client = new Minecraft();
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(Level.NETHER);
    // The game holds its loaded chunks, each with the one entity the session puts in it.
    private final List<LoadedChunk> overworldChunks = new ArrayList<>();
    private final List<LoadedChunk> netherChunks = new ArrayList<>();
    private byte[] tickGarbage;

    public static void main(String[] args) throws IOException, ReflectiveOperationException, InterruptedException {
        start();
        new HostRun().play();
    }

    /**
     * Does the loader's part: creates each entrypoint class that fabric.mod.json names and
     * initializes the "main" ones, then the "client" ones.
     */
    public static void start() throws IOException, ReflectiveOperationException {
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(
            HostRun.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Each entry must be a plain class-name string, and both "main" and "client" must be
        // present. The Fabric loader also accepts object entries with an adapter and skips absent
        // keys. It runs "client" entrypoints only on a physical client, while this runs both in
        // one process.
        for (JsonElement className : entrypoints.getAsJsonArray("main")) {
            create(className, ModInitializer.class).onInitialize();
        }
        for (JsonElement className : entrypoints.getAsJsonArray("client")) {
            create(className, ClientModInitializer.class).onInitializeClient();
        }
    }

    private static <T> T create(JsonElement className, Class<T> type) throws ReflectiveOperationException {
        // Only a public-or-declared no-argument constructor is used here. The Fabric loader also
        // accepts a static field or method given as Class::member.
        return type.cast(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
    }

    private void play() throws InterruptedException {
        // The server starts first and ticks half a second before the client joins.
        for (int i = 0; i < 10; i++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this.server);
        }
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this.client, new ClientLevel(Level.OVERWORLD));
        for (int wave = 1; wave <= WAVES; wave++) {
            for (int i = 0; i < 40; i++) {
                load(this.overworld, this.overworldChunks, new ChunkPos(wave * 100 + i, 0), 24);
            }
            for (int i = 0; i < 20; i++) {
                load(this.nether, this.netherChunks, new ChunkPos(wave * 100 + i, 0), 16);
            }
            tick();
            report("after wave " + wave);
        }

        // Half the overworld unloads, then a few of those chunks load again from the warm cache.
        List<LoadedChunk> unloaded = new ArrayList<>(this.overworldChunks.subList(0, this.overworldChunks.size() / 2));
        for (LoadedChunk loaded : unloaded) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(loaded.entity(), this.overworld);
            ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this.overworld, loaded.chunk());
        }
        this.overworldChunks.removeAll(unloaded);
        for (LoadedChunk loaded : unloaded.subList(0, 10)) {
            load(this.overworld, this.overworldChunks, loaded.chunk().getPos(), 24);
        }
        tick();
        report("after unloading half the overworld");

        ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this.server, this.nether);
        this.netherChunks.clear();
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this.client, new ClientLevel(Level.OVERWORLD));
        tick();
        report("after the nether unloaded");

        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this.client);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this.server);
        report("after the stop");
    }

    private void load(ServerLevel level, List<LoadedChunk> chunks, ChunkPos pos, int sections) {
        LoadedChunk loaded = new LoadedChunk(
            new LevelChunk(pos, sections), new Entity(ENTITY_TYPES.get(Math.floorMod(pos.x(), ENTITY_TYPES.size()))));
        chunks.add(loaded);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, loaded.chunk());
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(loaded.entity(), level);
    }

    /**
     * Ticks server and client together, five milliseconds apart rather than the game's fifty. Each
     * tick leaves short-lived garbage as the game's ticks do, so the collector runs and frees what
     * the session dropped.
     */
    private void tick() throws InterruptedException {
        for (int i = 0; i < TICKS_PER_STEP; i++) {
            this.tickGarbage = new byte[TICK_GARBAGE_BYTES];
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this.server);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.client);
            Thread.sleep(5L);
        }
    }

    private void report(String step) {
        System.out.println("render distance " + step + ": " + this.client.options.renderDistance().get());
    }

    private record LoadedChunk(LevelChunk chunk, Entity entity) {
    }
}
