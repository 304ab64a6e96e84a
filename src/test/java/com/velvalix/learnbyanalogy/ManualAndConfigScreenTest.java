/*
 * Drives the stub host through two paths: using the manual on a block, which either opens a
 * teaching screen paired with a server menu or sends a single action-bar message naming the
 * refusal; and the config screen reached through the factory registered on ModLoadingContext,
 * whose toggle writes requireResearchUnlock to the common TOML. Each test gets a fresh host world
 * from TestWorlds in start and stops it in stop, so permission and research changes never carry
 * from one test to the next.
 */
package com.velvalix.learnbyanalogy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.permissions.Action;
import com.velvalix.learnbyanalogy.client.screen.AnalogyTeachingScreen;
import com.velvalix.learnbyanalogy.config.LearnByAnalogyConfig;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.service.MineColoniesIntegration;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubhost.Host;

/** J2: the manual on a building opens the teaching screen or says why not. J13: the config screen switches the research gate. */
class ManualAndConfigScreenTest {
    private Host host;

    @BeforeEach
    void start() {
        host = TestWorlds.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void manualOnCraftingBuildingOpensTeachingScreen() {
        host.client.resize(640, 480); // tall enough for the layout that shows the whole context header
        host.useManual(Host.BUILDING_POS);
        AnalogyTeachingScreen screen = assertInstanceOf(AnalogyTeachingScreen.class, host.client.f_91080_);
        // The client screen must hold its own menu object, not the server's, yet both must share
        // the same f_38840_ value, the value teach packets send back to the server.
        AnalogyTeachingMenu serverMenu = assertInstanceOf(AnalogyTeachingMenu.class, host.player.f_36096_);
        assertNotSame(serverMenu, screen.getMenu());
        assertEquals(serverMenu.f_38840_, screen.getMenu().f_38840_);
        // Rendering into an off-screen image lets the test read every drawn string from
        // graphics.drawnText; the header lines show the colony, building position and module
        // reached the client.
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB), 1);
        screen.m_88315_(graphics, 0, 0, 0f);
        assertTrue(graphics.drawnText.containsAll(List.of("Learn by Analogy", "Colony: 1", "Building at: 10, 64, 10", "Module: crafting")),
                graphics.drawnText::toString);
        // A successful open sends no message at all.
        assertTrue(host.client.messages.isEmpty());
    }

    @Test
    void plainBlockIsNotABuilding() {
        assertRefused(new BlockPos(0, 64, 0), "This is not a colony building.", ChatFormatting.RED);
    }

    @Test
    void missingResearchIsToldBeforeMissingPermission() {
        // Both research and permission are missing here, and the yellow research message must be
        // the one shown, so research is checked before permission.
        removeResearch();
        host.colony.getPermissions().setPermission(host.player.m_20148_(), Action.MANAGE_HUTS, false);
        assertRefused(Host.BUILDING_POS, "Your colony has not researched Learn by Analogy yet.", ChatFormatting.YELLOW);
    }

    @Test
    void missingPermission() {
        host.colony.getPermissions().setPermission(host.player.m_20148_(), Action.MANAGE_HUTS, false);
        assertRefused(Host.BUILDING_POS, "You may not manage huts in this colony.", ChatFormatting.RED);
    }

    @Test
    void buildingWithoutCraftingModule() {
        // The warehouse is a colony building but has no crafting module; this refusal is yellow,
        // while non-buildings and permission refusals are red.
        assertRefused(Host.WAREHOUSE_POS, "This building has no crafting module to teach.", ChatFormatting.YELLOW);
    }

    /**
     * Shared refusal check: no screen in f_91080_, no teaching menu on the server player, and
     * exactly one action-bar message whose text and style colour match.
     */
    private void assertRefused(BlockPos pos, String text, ChatFormatting colour) {
        host.useManual(pos);
        assertNull(host.client.f_91080_);
        assertFalse(host.player.f_36096_ instanceof AnalogyTeachingMenu);
        assertEquals(1, host.client.messages.size());
        Minecraft.ClientMessage message = host.client.messages.get(0);
        assertTrue(message.actionBar());
        assertEquals(text, message.message().getString());
        assertEquals(colour, message.message().m_7532_().color());
    }

    @Test
    void configScreenToggleThenDoneSavesTheGateAndLetsAColonyWithoutResearchIn() throws Exception {
        // A parent screen is set first so that Done has a screen to return to; the assertSame
        // below checks it is the one restored.
        Screen parent = new Screen(Component.m_237113_("Mods")) { };
        host.client.m_91152_(parent);
        host.client.m_91152_(ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow()
                .screenFunction().apply(host.client, parent));
        try {
            click("Research required: ON");
            click("Done");
            assertSame(parent, host.client.f_91080_);
            // Reading the TOML proves Done wrote the change to disk, not only to the in-memory
            // value.
            assertTrue(Files.readString(Host.configDir().resolve("learnbyanalogy-common.toml")).contains("requireResearchUnlock = false"));
            // With the gate off, a colony lacking the research gets the teaching screen instead of
            // the yellow refusal.
            removeResearch();
            host.useManual(Host.BUILDING_POS);
            assertInstanceOf(AnalogyTeachingScreen.class, host.client.f_91080_);
        } finally {
            // The config outlives this host, so the gate is set back to true and saved even when
            // an assertion fails; later tests expect research to be required.
            LearnByAnalogyConfig.REQUIRE_RESEARCH_UNLOCK.set(true);
            LearnByAnalogyConfig.saveCommon();
        }
    }

    /**
     * Takes the first child whose m_6035_ text equals label, throwing if none matches, and clicks
     * one pixel in from its m_252754_ and m_252907_ corner.
     */
    private void click(String label) {
        AbstractWidget button = host.client.f_91080_.children().stream()
                .filter(widget -> widget.m_6035_().getString().equals(label)).findFirst().orElseThrow();
        host.client.click(button.m_252754_() + 1, button.m_252907_() + 1);
    }

    /**
     * Marks the mod's research as not completed in the colony's research tree, so the research
     * gate applies again.
     */
    private void removeResearch() {
        host.colony.getResearchManager().getResearchTree().setCompleted(MineColoniesIntegration.LEARN_BY_ANALOGY_RESEARCH, false);
    }
}
