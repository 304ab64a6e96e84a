// Stand-in for Forge's DistExecutor (net.minecraftforge.fml); written from the mod's callers.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    /** Host: the distribution this JVM runs as (an integrated server with a client is CLIENT). */
    public static Dist dist = Dist.CLIENT;

    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (side == dist) toRun.get().run();
    }
}
