// Stand-in for Forge's NetworkHooks (net.minecraftforge.network); written from the mod's callers.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    /**
     * Server: builds the menu from the provider with the player's next container id, writes the extra data and
     * sets containerMenu. Client (only when it is logged in as this player): queued on its main thread, builds
     * its own menu through the menu type's factory from that data and opens the registered screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        int windowId = player.nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        ByteBuf extra = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(extra));
        if (extra.readableBytes() > 32600 || extra.readableBytes() < 1) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extra.readableBytes() + " bytes");
        }
        MenuType<?> type = menu.getType();
        Component title = provider.m_5446_();
        player.f_36096_ = menu;
        Minecraft client = Minecraft.m_91087_();
        if (client.hostPlayer != player) return;
        client.execute(() -> {
            if (client.hostPlayer != player) return;
            Inventory inventory = client.hostPlayer.m_150109_();
            AbstractContainerMenu clientMenu = type.create(windowId, inventory, new FriendlyByteBuf(extra));
            MenuScreens.open(type, windowId, clientMenu, inventory, title);
        });
    }
}
