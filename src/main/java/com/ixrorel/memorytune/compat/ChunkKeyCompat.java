/*
 * Finds public no-argument methods by name, once, when the class loads. This lets chunk keys and
 * world ids be read whether ChunkPos offers toLong or pack, and whether ResourceKey offers
 * identifier or location. A lookup that fails leaves its field null. invoke then returns null,
 * after which chunkKey throws and worldId returns "unknown".
 */
package com.ixrorel.memorytune.compat;

import com.ixrorel.memorytune.MemoryTuneMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ChunkKeyCompat {
  private static final Method CHUNK_TO_LONG_METHOD = resolveMethod(ChunkPos.class, "toLong");
  private static final Method CHUNK_KEY_METHOD =
      CHUNK_TO_LONG_METHOD != null ? CHUNK_TO_LONG_METHOD : resolveMethod(ChunkPos.class, "pack");

  private static final Method RESOURCE_KEY_ID_METHOD =
      resolveMethod(ResourceKey.class, "identifier");
  private static final Method RESOURCE_KEY_LOCATION_METHOD =
      RESOURCE_KEY_ID_METHOD != null ? RESOURCE_KEY_ID_METHOD : resolveMethod(ResourceKey.class, "location");

  public static long chunkKey(ChunkPos chunkPos) {
    Object packed = invoke(CHUNK_KEY_METHOD, chunkPos);
    // Accepts any Number result and widens it to long. A null result, from a missing method or a
    // failed call, falls through to the exception.
    if (packed instanceof Number number) {
      return number.longValue();
    }
    throw new IllegalStateException(
        "Unable to resolve a chunk key method for " + chunkPos.getClass().getName());
  }

  public static String worldId(ResourceKey<Level> worldKey) {
    Object identifier = invoke(RESOURCE_KEY_LOCATION_METHOD, worldKey);
    return identifier != null ? identifier.toString() : "unknown";
  }

  private static Method resolveMethod(Class<?> owner, String name) {
    try {
      // getMethod finds only public methods, including inherited ones, and here only the overload
      // with no parameters.
      return owner.getMethod(name);
    } catch (NoSuchMethodException ignored) {
      return null;
    }
  }

  private static Object invoke(Method method, Object target) {
    if (method == null) {
      return null;
    }

    try {
      return method.invoke(target);
    } catch (IllegalAccessException | InvocationTargetException exception) {
      // Call failures are logged at debug level and turned into null, so each caller decides the
      // fallback.
      MemoryTuneMod.LOGGER.debug(
          "[compat] failed to invoke {} on {}",
          method.getName(),
          target.getClass().getName(),
          exception);
      return null;
    }
  }
}
