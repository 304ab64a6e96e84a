/*
 * Carries a container id and a recipe id from the client, and on the server teaches that recipe to
 * the sender through DynamicRecipeTeachingService.teach, but only when the sender's current menu
 * is an AnalogyTeachingMenu with the same id.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.service.DynamicRecipeTeachingService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/** Client request to teach one selected recipe to the sending player. */
public record TeachRecipePacket(int containerId, ResourceLocation recipeId) {
    /**
     * Writes the fields in the order decode reads them: first the int container id, then the
     * recipe id.
     */
    public static void encode(TeachRecipePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.m_130085_(packet.recipeId);
    }

    public static TeachRecipePacket decode(FriendlyByteBuf buffer) {
        return new TeachRecipePacket(buffer.readInt(), buffer.m_130281_());
    }

    /**
     * The packet is marked handled right away. The queued work does nothing if there is no sender
     * or if the open menu's type or f_38840_ does not match.
     */
    public static void handle(TeachRecipePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            AbstractContainerMenu currentMenu = sender.f_36096_;
            if (currentMenu instanceof AnalogyTeachingMenu menu
                    && currentMenu.f_38840_ == packet.containerId()) {
                DynamicRecipeTeachingService.teach(sender, menu, packet.recipeId());
            }
        });
        ctx.setPacketHandled(true);
    }
}
