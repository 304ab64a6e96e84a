// Stand-in for Forge's FMLClientSetupEvent (net.minecraftforge.fml.event.lifecycle); written from the mod's callers.
package net.minecraftforge.fml.event.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final Map<Runnable, CompletableFuture<Void>> work = new LinkedHashMap<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return work.computeIfAbsent(task, ignored -> new CompletableFuture<>());
    }

    /** Host: runs the work queued by listeners, after the event has been posted. */
    public void runEnqueuedWork() {
        Map<Runnable, CompletableFuture<Void>> queued = new LinkedHashMap<>(work);
        work.clear();
        queued.forEach((task, future) -> {
            task.run();
            future.complete(null);
        });
    }
}
