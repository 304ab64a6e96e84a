// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api); written from the mod's callers.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** Delivers the event to every listener whose event type accepts it; returns false (nothing is cancelable here). */
    boolean post(Event event);
}
