/*
 * Checks in one test what mod loading leaves behind: the manual item and the teaching menu type in
 * the Forge registries, the network channel's name, protocol and message counts per direction, the
 * common config's default, and which creative tab lists the manual. It also sends one client-bound
 * packet in both directions to show that only the client side applies it. The host is stopped in
 * finally so a failed assertion still shuts it down.
 */
package com.velvalix.learnbyanalogy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvalix.learnbyanalogy.client.ClientButtonEligibility;
import com.velvalix.learnbyanalogy.network.ButtonEligibilityResponsePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import stubhost.Host;

class ModLoadTest {
    @Test
    void modLoadRegistersItemMenuChannelConfigAndTab() throws Exception {
        Path runDir = TestWorlds.newRunDir();
        Host host = Host.start(runDir);
        try {
            Item manual = ForgeRegistries.ITEMS.getValue(new ResourceLocation("learnbyanalogy:analogy_manual"));
            // A max stack size of 1 means the manual never stacks.
            assertEquals(1, manual.getMaxStackSize());
            assertTrue(ForgeRegistries.MENU_TYPES.containsKey(new ResourceLocation("learnbyanalogy:analogy_teaching")));

            SimpleChannel channel = ModNetwork.CHANNEL;
            assertEquals(new ResourceLocation("learnbyanalogy:main"), channel.getName());
            // The protocol is compared as the exact string "7"; changing the channel's version
            // means changing it here too.
            assertEquals("7", channel.getProtocolVersion());
            // Every registered message must declare a direction, since orElseThrow fails the test
            // for one that does not; the expected map totals twelve messages, seven to the server
            // and five to the client.
            Map<NetworkDirection, Long> directions = channel.messages().stream()
                    .collect(Collectors.groupingBy(info -> info.direction().orElseThrow(), Collectors.counting()));
            assertEquals(Map.of(NetworkDirection.PLAY_TO_SERVER, 7L, NetworkDirection.PLAY_TO_CLIENT, 5L), directions);

            // A client-bound packet sent toward the server is refused; sent to the client it applies.
            ButtonEligibilityResponsePacket answer = new ButtonEligibilityResponsePacket(
                    host.level.m_46472_().m_135782_(), 1, Host.BUILDING_POS, 1, "crafting", true, "ok");
            // The selector is the key ClientButtonEligibility stores answers under, built from the
            // same fields the packet carries.
            String selector = ClientButtonEligibility.selector(answer.dimensionId(), 1, Host.BUILDING_POS, 1, "crafting");
            // Sent toward the server, the client-bound answer is refused, so after a tick nothing
            // is cached under the selector.
            channel.sendToServer(answer);
            host.tick();
            assertNull(ClientButtonEligibility.get(selector));
            // Sent to the player, it is applied within one tick and the cached value is the
            // packet's true.
            channel.send(PacketDistributor.PLAYER.with(() -> host.player), answer);
            host.tick();
            assertEquals(Boolean.TRUE, ClientButtonEligibility.get(selector));

            // The common config file exists right after loading, with the research gate on by
            // default.
            String common = Files.readString(Host.configDir().resolve("learnbyanalogy-common.toml"));
            assertTrue(common.contains("requireResearchUnlock = true"), common);

            // Exactly one creative tab lists the manual, compared by the string form of its key
            // against CreativeModeTabs.f_256869_.
            List<String> tabsWithManual = Host.TAB_CONTENTS.entrySet().stream()
                    .filter(tab -> tab.getValue().contains(manual)).map(tab -> tab.getKey().m_135782_().toString()).toList();
            assertEquals(List.of(CreativeModeTabs.f_256869_.m_135782_().toString()), tabsWithManual);
        } finally {
            host.stop();
        }
    }
}
