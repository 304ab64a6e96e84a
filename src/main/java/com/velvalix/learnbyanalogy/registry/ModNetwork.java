/*
 * Defines the mod's single SimpleChannel and registers every request and response packet on it,
 * with numeric ids and a fixed network direction for each. Packet classes use CHANNEL to send
 * replies, as RecipeSearchRequestPacket does with ModNetwork.CHANNEL.send. The ids come from the
 * order of the calls in register. Both sides must also report the same protocol version string.
 */
package com.velvalix.learnbyanalogy.registry;

import com.velvalix.learnbyanalogy.network.ButtonEligibilityRequestPacket;
import com.velvalix.learnbyanalogy.network.ButtonEligibilityResponsePacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailRequestPacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailResponsePacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeListRequestPacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeListResponsePacket;
import com.velvalix.learnbyanalogy.network.OpenAnalogyTeachingFromBuildingPacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewRequestPacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket;
import com.velvalix.learnbyanalogy.network.RecipeListResponsePacket;
import com.velvalix.learnbyanalogy.network.RecipeSearchRequestPacket;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Both acceptance predicates test equality with this string, so a client or server that
     * reports a different version is refused the channel.
     */
    private static final String PROTOCOL_VERSION = "7";

    /**
     * Makes the version string available to other classes without giving access to the field.
     */
    public static String protocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * The first supplier gives the version this side announces. The two predicates check the
     * version announced by the other side, one on the client and one on the server.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("learnbyanalogy", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private ModNetwork() {
    }

    /**
     * Ids start at 0 and rise by one with each call, so the 12 messages here take ids 0 to 11 in
     * the order listed. Inserting or reordering a call shifts every later id, and both sides
     * decode by these ids. The last call passes id without incrementing because nothing is
     * registered after it. Each Optional direction ties a message to one way of travel: requests
     * go client to server and responses go server to client.
     */
    public static void register() {
        int id = 0;
        CHANNEL.registerMessage(id++,
                RecipeSearchRequestPacket.class,
                RecipeSearchRequestPacket::encode,
                RecipeSearchRequestPacket::decode,
                RecipeSearchRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                RecipeListResponsePacket.class,
                RecipeListResponsePacket::encode,
                RecipeListResponsePacket::decode,
                RecipeListResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                TeachRecipePacket.class,
                TeachRecipePacket::encode,
                TeachRecipePacket::decode,
                TeachRecipePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                OpenAnalogyTeachingFromBuildingPacket.class,
                OpenAnalogyTeachingFromBuildingPacket::encode,
                OpenAnalogyTeachingFromBuildingPacket::decode,
                OpenAnalogyTeachingFromBuildingPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LearnedRecipeListRequestPacket.class, LearnedRecipeListRequestPacket::encode,
                LearnedRecipeListRequestPacket::decode, LearnedRecipeListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LearnedRecipeListResponsePacket.class, LearnedRecipeListResponsePacket::encode,
                LearnedRecipeListResponsePacket::decode, LearnedRecipeListResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, LearnedRecipeDetailRequestPacket.class, LearnedRecipeDetailRequestPacket::encode,
                LearnedRecipeDetailRequestPacket::decode, LearnedRecipeDetailRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LearnedRecipeDetailResponsePacket.class, LearnedRecipeDetailResponsePacket::encode,
                LearnedRecipeDetailResponsePacket::decode, LearnedRecipeDetailResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ButtonEligibilityRequestPacket.class, ButtonEligibilityRequestPacket::encode,
                ButtonEligibilityRequestPacket::decode, ButtonEligibilityRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ButtonEligibilityResponsePacket.class, ButtonEligibilityResponsePacket::encode,
                ButtonEligibilityResponsePacket::decode, ButtonEligibilityResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, OriginalRecipeListPreviewRequestPacket.class,
                OriginalRecipeListPreviewRequestPacket::encode, OriginalRecipeListPreviewRequestPacket::decode,
                OriginalRecipeListPreviewRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id, OriginalRecipeListPreviewResponsePacket.class,
                OriginalRecipeListPreviewResponsePacket::encode, OriginalRecipeListPreviewResponsePacket::decode,
                OriginalRecipeListPreviewResponsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
