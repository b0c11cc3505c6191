/*
 * Registers callbacks on Fabric lifecycle events without referring to the event or callback types
 * at compile time. It loads them by name, reads the static event field, and registers a dynamic
 * Proxy that implements the callback interface. The proxy passes the arguments of each call to a
 * CallbackInvoker lambda, which casts them to the types it expects. For events whose class names
 * differ across Fabric API versions, a primary binding is tried first and then a fallback, and an
 * IllegalStateException is thrown if neither exists. Registration prefers the
 * Event.register(Object) method found at class load, and otherwise scans the event's public
 * methods.
 */
package com.ixrorel.memorytune.compat;

import com.ixrorel.memorytune.MemoryTuneMod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class FabricLifecycleCompat {
  /**
   * Resolved once. It is null when the Fabric Event class or its register method cannot be found,
   * in which case invokeRegister scans the methods instead.
   */
  private static final Method EVENT_REGISTER_METHOD = resolveEventRegisterMethod();

  public static void registerServerChunkLoad(BiConsumer<Level, LevelChunk> callback) {
    registerCallback(
        "net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents",
        "CHUNK_LOAD",
        "net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents$Load",
        arguments ->
            callback.accept((Level) arguments[0], (LevelChunk) arguments[1]));
  }

  public static void registerServerWorldUnload(Consumer<Level> callback) {
    registerFirstMatchingCallback(
        new EventBinding(
            "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents",
            "UNLOAD",
            "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents$Unload"),
        new EventBinding(
            "net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents",
            "UNLOAD",
            "net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents$Unload"),
        arguments -> callback.accept((Level) arguments[arguments.length - 1]));
  }

  public static void registerClientWorldChange(BiConsumer<Minecraft, ClientLevel> callback) {
    registerFirstMatchingCallback(
        new EventBinding(
            "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents",
            "AFTER_CLIENT_LEVEL_CHANGE",
            "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents$AfterClientLevelChange"),
        new EventBinding(
            "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents",
            "AFTER_CLIENT_WORLD_CHANGE",
            "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents$AfterClientWorldChange"),
        arguments -> callback.accept((Minecraft) arguments[0], (ClientLevel) arguments[1]));
  }

  private static void registerFirstMatchingCallback(
      EventBinding primary, EventBinding fallback, CallbackInvoker invoker) {
    // The fallback is tried only when the primary's classes or field are missing. A registration
    // that fails after the event is found throws instead.
    if (tryRegister(primary, invoker)) {
      return;
    }
    if (tryRegister(fallback, invoker)) {
      return;
    }
    throw new IllegalStateException(
        "Unable to register Fabric lifecycle callback for "
            + primary.eventClassName
            + " or "
            + fallback.eventClassName);
  }

  private static void registerCallback(
      String eventClassName,
      String fieldName,
      String callbackInterfaceName,
      CallbackInvoker invoker) {
    if (tryRegister(
        new EventBinding(eventClassName, fieldName, callbackInterfaceName),
        invoker)) {
      return;
    }
    throw new IllegalStateException(
        "Unable to register Fabric lifecycle callback for " + eventClassName + "#" + fieldName);
  }

  /**
   * Returns false only for a missing class or field. Access and invocation failures are wrapped in
   * IllegalStateException, because the event exists but registering on it failed.
   */
  private static boolean tryRegister(EventBinding binding, CallbackInvoker invoker) {
    try {
      Class<?> eventClass = Class.forName(binding.eventClassName);
      Class<?> callbackInterface = Class.forName(binding.callbackInterfaceName);
      Object event = eventClass.getField(binding.fieldName).get(null);
      Object callback =
          Proxy.newProxyInstance(
              callbackInterface.getClassLoader(),
              new Class<?>[] {callbackInterface},
              createHandler(invoker));

      invokeRegister(event, callback);
      return true;
    } catch (ClassNotFoundException | NoSuchFieldException exception) {
      return false;
    } catch (IllegalAccessException | InvocationTargetException exception) {
      throw new IllegalStateException(
          "Failed to register lifecycle callback for " + binding.eventClassName + "#" + binding.fieldName,
          exception);
    }
  }

  private static InvocationHandler createHandler(CallbackInvoker invoker) {
    return (proxy, method, arguments) -> {
      // Handles Object methods locally, giving the proxy identity-based equals and hashCode. Any
      // other Object method returns null.
      if (method.getDeclaringClass() == Object.class) {
        return switch (method.getName()) {
          case "toString" ->
              proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
          case "hashCode" -> System.identityHashCode(proxy);
          case "equals" -> proxy == arguments[0];
          default -> null;
        };
      }

      // A call with no arguments arrives as null and is replaced with an empty array, so the
      // invoker always gets an array.
      invoker.invoke(arguments == null ? new Object[0] : arguments);
      return null;
    };
  }

  private static void invokeRegister(Object event, Object callback)
      throws InvocationTargetException, IllegalAccessException {
    if (EVENT_REGISTER_METHOD != null) {
      EVENT_REGISTER_METHOD.invoke(event, callback);
      return;
    }

    // Takes the first public single-parameter method named register. setAccessible lets invoke
    // succeed even when that method is declared in a non-public class.
    for (Method method : event.getClass().getMethods()) {
      if (method.getName().equals("register") && method.getParameterCount() == 1) {
        method.setAccessible(true);
        method.invoke(event, callback);
        return;
      }
    }

    throw new IllegalStateException(
        "Fabric event " + event.getClass().getName() + " does not expose a usable register method");
  }

  private static Method resolveEventRegisterMethod() {
    try {
      Class<?> eventClass = Class.forName("net.fabricmc.fabric.api.event.Event");
      return eventClass.getMethod("register", Object.class);
    } catch (ClassNotFoundException | NoSuchMethodException exception) {
      MemoryTuneMod.LOGGER.debug(
          "[compat] unable to resolve Fabric Event.register bridge", exception);
      return null;
    }
  }

  @FunctionalInterface
  private interface CallbackInvoker {
    void invoke(Object[] arguments);
  }

  /**
   * Holds the event class name, its static field name, and the callback interface name that
   * tryRegister loads.
   */
  private record EventBinding(String eventClassName, String fieldName, String callbackInterfaceName) {}
}
