// Stand-in for Forge's NetworkEvent (net.minecraftforge.network); written from the mod's callers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player on the server side; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Queues the task on the receiving side's main thread (the server's, or the client's). */
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            Runnable run = () -> {
                task.run();
                future.complete(null);
            };
            if (direction == NetworkDirection.PLAY_TO_SERVER) sender.f_8924_.execute(run);
            else Minecraft.m_91087_().execute(run);
            return future;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

    }
}
