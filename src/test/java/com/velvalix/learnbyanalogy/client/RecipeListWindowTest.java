/*
 * Tests the mod's additions to MineColonies' WindowListRecipes, opened over a CraftingModuleView
 * synced from the host's module, and the client caches behind them. Each test builds its own host
 * in a field initializer; stop skips host.stop when the test has already stopped it. Covered are
 * the entry button that stays hidden until an eligibility answer arrives, taught records cycling
 * their row icons on 20-tick boundaries with a 16-by-16 clip per marked icon, candidate filtering,
 * preview responses checked by nonce, and clearing of the caches when the host stops.
 */
package com.velvalix.learnbyanalogy.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.blockui.BOGuiGraphics;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.views.ScrollingList;
import com.minecolonies.core.client.gui.modules.building.WindowListRecipes;
import com.minecolonies.core.colony.ColonyView;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;
import com.minecolonies.core.colony.buildings.views.BuildingView;
import com.velvalix.learnbyanalogy.TestWorlds;
import com.velvalix.learnbyanalogy.client.screen.AnalogyTeachingScreen;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket.*;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubhost.Host;

/** J3 entry button, J8 candidate preview in MineColonies' recipe list window, J14 logout cleanup. */
class RecipeListWindowTest {
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    private final Host host = TestWorlds.start();
    /**
     * Key under which ClientButtonEligibility stores the answer for this building's crafting
     * module.
     */
    private final String selector = ClientButtonEligibility.selector(OVERWORLD, 1, Host.BUILDING_POS, 1, "crafting");
    /**
     * Set by the logout test after it stops the host itself, so stop does not stop it a second
     * time.
     */
    private boolean stopped;

    @AfterEach
    void stop() {
        if (!stopped) host.stop();
    }

    private WindowListRecipes openWindow() {
        CraftingModuleView view = new CraftingModuleView(new BuildingView(ColonyView.of(host.colony), Host.BUILDING_POS), host.module.getProducer());
        // The view is synced from the module before the window is built, so the window starts with
        // the module's recipes.
        view.syncFrom(host.module);
        WindowListRecipes window = new WindowListRecipes(view);
        window.open();
        return window;
    }

    private void teachChest() {
        host.useManual(Host.BUILDING_POS);
        // Teaches the chest with a raw packet using the open menu's f_38840_, then calls m_91152_
        // with null before the window tests run.
        ModNetwork.CHANNEL.sendToServer(new TeachRecipePacket(host.player.f_36096_.f_38840_, new ResourceLocation("minecraft", "chest")));
        host.tick();
        host.client.m_91152_(null);
    }

    private static ItemIcon icon(WindowListRecipes window, String id) {
        // Takes the first row of the recipes list and the icon with the given id in it; for the
        // taught chest, res1 to res8 all show planks.
        Pane row = window.findPaneOfTypeByID("recipes", ScrollingList.class).getContainer().getChildren().get(0);
        return row.findPaneOfTypeByID(id, ItemIcon.class);
    }

    @Test
    void entryButtonShowsAfterEligibilityAndOpensTeachingScreen() {
        WindowListRecipes window = openWindow();
        ButtonImage button = window.findPaneOfTypeByID("learnbyanalogy_dynamic_recipes", ButtonImage.class);
        // The button is hidden until one tick delivers the server's eligibility answer.
        assertFalse(button.isVisible());
        host.tick();
        assertTrue(button.isVisible());
        assertEquals("Learn by Analogy", button.getTextAsString());
        assertTrue(window.click(button.getAbsoluteX() + 5, button.getAbsoluteY() + 5));
        host.tick();
        assertInstanceOf(AnalogyTeachingScreen.class, host.client.f_91080_);

        // A new player, Visitor, is answered FALSE and sees no button; two ticks let the new
        // request be answered.
        host.client.hostPlayer = host.newPlayer("Visitor", 0);
        ButtonImage visitorButton = openWindow().findPaneOfTypeByID("learnbyanalogy_dynamic_recipes", ButtonImage.class);
        host.tick(2);
        assertEquals(Boolean.FALSE, ClientButtonEligibility.get(selector));
        assertFalse(visitorButton.isVisible());

        // When the module disallows recipe alteration the button is never added, so the lookup
        // returns null.
        host.module.setRecipeAlterationAllowed(false);
        assertNull(openWindow().findPaneOfTypeByID("learnbyanalogy_dynamic_recipes", ButtonImage.class));
    }

    @Test
    void taughtRecordCyclesRowIconsEveryTwentyTicksAndClipsMarkedIcons() {
        teachChest();
        WindowListRecipes window = openWindow();
        // Ticks up to the next multiple of 20 of m_46467_, so each loop below starts on a bucket
        // boundary; at 47 it ticks 20 - 7 = 13 to reach 60.
        host.tick(20 - (int) (host.level.m_46467_() % 20));
        List<Item> shown = new ArrayList<>();
        // In each of three buckets all eight ingredient icons show the same item, which still
        // holds after 19 ticks; the 20th tick starts the next bucket.
        for (int bucket = 0; bucket < 3; bucket++) {
            for (int i = 2; i <= 8; i++) assertEquals(icon(window, "res1").getItem().m_41720_(), icon(window, "res" + i).getItem().m_41720_());
            shown.add(icon(window, "res1").getItem().m_41720_());
            host.tick(19);
            assertEquals(shown.get(bucket), icon(window, "res1").getItem().m_41720_());
            host.tick();
        }
        // Three buckets showed three distinct planks, so each candidate appeared exactly once.
        assertEquals(Set.of(Host.item("oak_planks"), Host.item("spruce_planks"), Host.item("birch_planks")), Set.copyOf(shown));
        assertEquals(3, shown.size());

        Pane.SCISSORS_LOG.clear();
        ItemIcon marked = icon(window, "res1");
        // Drawing a marked icon logs one 16-by-16 scissor at its absolute position and pops it
        // again, leaving the stack empty.
        marked.drawSelf(new BOGuiGraphics(), 0, 0);
        assertEquals(List.of(new Pane.ScissorsInfo(marked, marked.getAbsoluteX(), marked.getAbsoluteY(), 16, 16)), Pane.SCISSORS_LOG);
        assertTrue(Pane.SCISSORS_STACK.isEmpty());
        // The output icon carries no marker, so drawing it adds no scissor entry.
        icon(window, "output").drawSelf(new BOGuiGraphics(), 0, 0);
        assertEquals(1, Pane.SCISSORS_LOG.size());
    }

    @Test
    void previewCandidatesLeaveOutNullsAndSuppressedIds() {
        // Null entries are dropped and the materials_integration id moves to suppressedItemIds,
        // while "no id", mapped to a null id, is still kept as a candidate.
        DynamicPreviewCandidatePolicy.CandidateView<String> view = DynamicPreviewCandidatePolicy.createPreviewCandidates(
            Arrays.asList("minecraft:stick", null, "materials_integration:log_integration", "no id"), id -> id.equals("no id") ? null : id);
        assertEquals(List.of("minecraft:stick", "no id"), view.candidates());
        assertEquals(List.of("materials_integration:log_integration"), view.suppressedItemIds());
    }

    @Test
    void previewResponseCountsOnlyWithTheRequestNonce() {
        // begin creates the request context, including the nonce a response must echo.
        OriginalRecipeListPreviewClientCache.Context context = OriginalRecipeListPreviewClientCache.begin(OVERWORLD, 1, Host.BUILDING_POS, 1, "crafting");
        List<Entry> entries = List.of(new Entry("t", List.of(new Slot(0, 1, -1, List.of(new Candidate("minecraft:stick", 1))))));
        // The same entries are sent first with a wrong nonce, which must leave nothing cached
        // under t, then with the context's nonce, which stores the entry.
        for (String nonce : List.of("stale", context.nonce())) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player), new OriginalRecipeListPreviewResponsePacket(
                OVERWORLD, 1, Host.BUILDING_POS, 1, "crafting", nonce, true, "ok", 0, 0, entries));
            host.tick();
            assertEquals(nonce.equals("stale") ? null : entries.get(0), OriginalRecipeListPreviewClientCache.get(context, "t"));
        }
    }

    @Test
    void logoutClearsPreviewCacheAndEligibility() {
        // Before logout, eligibility is TRUE and the taught row's res1 icon has a clip marker.
        teachChest();
        WindowListRecipes window = openWindow();
        host.tick();
        assertEquals(Boolean.TRUE, ClientButtonEligibility.get(selector));
        assertNotNull(DynamicPreviewIconClipRegistry.marker(icon(window, "res1")));
        // Stopping the host clears eligibility at once; the marker is gone after the window's next
        // onUpdate, and res1 then shows oak planks rather than a cycled candidate.
        host.stop();
        stopped = true;
        assertNull(ClientButtonEligibility.get(selector));
        window.onUpdate();
        assertNull(DynamicPreviewIconClipRegistry.marker(icon(window, "res1")));
        assertEquals(Host.item("oak_planks"), icon(window, "res1").getItem().m_41720_());
    }
}
