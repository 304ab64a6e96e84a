// Stand-in for Forge's PacketDistributor (net.minecraftforge.network); written from the mod's callers.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input);
    }

    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Supplier<?> input;

        PacketTarget(PacketDistributor<?> distributor, Supplier<?> input) {
            this.distributor = distributor;
            this.input = input;
        }

        /** Host: the player this target addresses (only PLAYER targets exist here). */
        public ServerPlayer player() {
            if (distributor != PLAYER) throw new IllegalStateException("Only PLAYER targets are supported");
            return (ServerPlayer) input.get();
        }
    }
}
