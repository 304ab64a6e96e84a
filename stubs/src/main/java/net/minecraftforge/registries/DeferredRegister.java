// Stand-in for Forge's DeferredRegister (net.minecraftforge.registries); written from the mod's callers.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    /** Entries are created and put in the registry when the host posts RegisterEvent on this bus. */
    public void register(IEventBus bus) {
        // Any RegisterEvent fills every entry at once, whereas Forge fills a DeferredRegister only
        // on the event for its own registry.
        bus.addListener((RegisterEvent event) -> addEntries());
    }

    private void addEntries() {
        if (seenRegisterEvent) return;
        seenRegisterEvent = true;
        for (Entry<T, ?> entry : entries) entry.fill(registry);
    }

    private record Entry<T, I extends T>(RegistryObject<I> object, Supplier<? extends I> supplier) {
        void fill(IForgeRegistry<T> registry) {
            object.value = registry.register(object.getId(), supplier.get());
        }
    }
}
