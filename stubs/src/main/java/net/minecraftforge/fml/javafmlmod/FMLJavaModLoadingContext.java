// Stand-in for Forge's FMLJavaModLoadingContext (net.minecraftforge.fml.javafmlmod); written from the mod's callers.
package net.minecraftforge.fml.javafmlmod;

import java.util.Arrays;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = new EventBus("mod");

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /**
     * Host: what FML does for a class annotated with @Mod.EventBusSubscriber. Registers its static
     * @SubscribeEvent methods on the named bus when the current dist is listed; returns whether it did.
     */
    public static boolean registerEventBusSubscriber(Class<?> type) {
        Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (subscriber == null || !Arrays.asList(subscriber.value()).contains(DistExecutor.dist)) return false;
        subscriber.bus().bus().register(type);
        return true;
    }
}
