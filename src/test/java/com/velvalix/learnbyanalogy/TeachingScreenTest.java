/*
 * Exercises the teaching screen from the client: a search box whose Enter sends a query that the
 * server answers a few ticks later, paged results with Teach buttons, a learned-recipe list with a
 * per-recipe detail view, and the JEI transfer handler. open uses the manual on the crafting
 * building and ticks once, so every test starts with the screen showing its first unfiltered
 * result page. The private helpers find widgets by label, click two pixels inside them and read
 * rendered strings; teaching in these tests goes through search followed by a click on the first
 * Teach button.
 */
package com.velvalix.learnbyanalogy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.api.colony.permissions.Action;
import com.velvalix.learnbyanalogy.client.screen.AnalogyTeachingScreen;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.host.TransferError;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubhost.Host;

/** J4 search, J5 teach, J6 learned list and detail on the teaching screen, J7 JEI's "+". */
class TeachingScreenTest {
    /**
     * The three plank ids every ingredient group of the taught chest is expected to accept.
     */
    private static final Set<String> PLANKS = Set.of("minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks");
    private Host host;

    @BeforeEach
    void open() {
        host = TestWorlds.start();
        host.useManual(Host.BUILDING_POS);
        // One tick lets the first, unfiltered result page arrive before any test reads the screen.
        host.tick();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void searchForChestAnswersWithTheChestAndATeachButton() {
        // "chest" holds E, the inventory key: the focused search box takes it and the screen stays open.
        search("chest");
        assertTrue(host.client.f_91080_ instanceof AnalogyTeachingScreen);
        // The header counts matches and echoes the query; Chest x1 is the output item with its
        // count.
        assertTrue(text().containsAll(List.of("Page 1/1, 1 matches for chest", "Chest x1")), text().toString());
        // A single match yields exactly one Teach button.
        assertEquals(1, widgets(w -> label(w).equals("Teach")).size());
    }

    @Test
    void emptyQueryPagesAndAStaleAnswerIsIgnored() {
        // The empty query shows as <all> and its six matches span two pages; the names fall in
        // alphabetical order across pages one and two.
        assertTrue(text().containsAll(List.of("Page 1/2, 6 matches for <all>", "Birch Planks x4", "Chest x1", "Crafting Table x1")), text().toString());
        // The page arrow sends a new request; six ticks outlast the five-tick search throttle, so
        // page two's answer is shown.
        click(widgets(w -> label(w).equals(">")).get(0));
        host.tick(6);
        assertTrue(text().containsAll(List.of("Page 2/2, 6 matches for <all>", "Oak Planks x4", "Spruce Planks x4", "Stick x4")), text().toString());

        // The server runs one search per player every 5 ticks. After a pause it answers "chest" at once,
        // and before that answer reaches the screen the player searches "stick".
        host.tick(5);
        submitSearch("chest");
        // The chest answer is produced here but reaches the client only on the next tick, by which
        // time stick is the screen's current query.
        host.server.runQueuedTasks();
        submitSearch("stick");
        host.tick();
        // The stale chest answer is dropped, so page two of the unfiltered list stays on screen.
        assertTrue(text().contains("Oak Planks x4") && !text().contains("Chest x1"), text().toString());
        // Six more ticks let the throttled stick query be answered and shown.
        host.tick(6);
        assertTrue(text().containsAll(List.of("Page 1/1, 1 matches for stick", "Stick x4")), text().toString());
    }

    @Test
    void teachingTheChestAddsATokenSavesItsFamilyAndReportsSuccessOnce() {
        teachChest();
        // Teaching adds one recipe to the module and one saved record whose token is that module
        // recipe's toString.
        assertEquals(1, host.module.getRecipes().size());
        List<DynamicRecipeRecord> records = DynamicRecipeSavedData.get(host.level).listAll();
        assertEquals(1, records.size());
        assertEquals(host.module.getRecipes().get(0).toString(), records.get(0).minecoloniesRecipeToken());
        // The chest recipe's eight plank slots give eight ingredient groups, each listing the same
        // three planks.
        assertEquals(8, records.get(0).ingredientGroups().size());
        for (DynamicIngredientGroup group : records.get(0).ingredientGroups()) {
            assertEquals(PLANKS, group.candidates().stream().map(c -> c.itemId().toString()).collect(Collectors.toSet()));
        }
        MutableComponent message = onlyMessage();
        // Exactly one green message names the taught item and its token.
        assertTrue(message.getString().startsWith("Taught minecraft:chest (Chest), token "), message.getString());
        assertEquals(ChatFormatting.GREEN, message.color());

        // A repeat click is ignored within 20 ticks. Counting from the first teach's tick: this
        // click's tick is 1, then 18 more make 19, and the next click's tick reaches 20, so that
        // one is answered.
        clickTeach();
        host.tick(18);
        assertEquals(1, host.client.messages.size(), "a repeat within 20 ticks is suppressed");
        clickTeach();
        assertEquals(2, host.client.messages.size(), "after 20 ticks the same request is answered again");
        // The answered repeat still leaves one recipe in the module, so a repeated teach adds no
        // duplicate.
        assertEquals(1, host.module.getRecipes().size());
    }

    @Test
    void aShapedVariantDifferingInOneSlotWidensThatSlotsGroup() {
        // Builds a shaped chest variant from the chest's first ingredient in all nine slots,
        // empties slot 4 and widens slot 0 to oak planks or oak log.
        NonNullList<Ingredient> slots = NonNullList.withSize(9, recipe("chest").m_7527_().get(0));
        slots.set(4, Ingredient.EMPTY);
        slots.set(0, Ingredient.of(Host.item("oak_planks"), Host.item("oak_log")));
        host.server.m_129894_().add(new ShapedRecipe(new ResourceLocation("minecraft", "chest_from_log"), 3, 3, slots, Host.stack("chest", 1)));
        teachChest();
        List<DynamicIngredientGroup> groups = DynamicRecipeSavedData.get(host.level).listAll().get(0).ingredientGroups();
        assertEquals(8, groups.size());
        for (DynamicIngredientGroup group : groups) {
            Set<String> ids = group.candidates().stream().map(c -> c.itemId().toString()).collect(Collectors.toSet());
            // remove returns true only when oak_log was present, which must hold for the slot-0
            // group alone; every group's remaining ids must equal the planks set.
            assertEquals(group.slotIndex() == 0, ids.remove("minecraft:oak_log"), ids.toString());
            assertEquals(PLANKS, ids);
        }
    }

    @Test
    void refusalsShowTheirReason() {
        // A teach packet for a special recipe, sent without any Teach button, is answered with one
        // red message carrying the server's reason text.
        ModNetwork.CHANNEL.sendToServer(new TeachRecipePacket(menu().f_38840_, new ResourceLocation("minecraft", "map_cloning")));
        host.tick();
        assertEquals("Could not teach minecraft:map_cloning: unexpected reason unsupported recipe", onlyMessage().getString());
        assertEquals(ChatFormatting.RED, onlyMessage().color());

        host.client.messages.clear();
        // A recipe limit of zero refuses the chest with its own reason and leaves the module
        // empty.
        host.module.setMaxRecipes(0);
        teachChest();
        assertEquals("Could not teach minecraft:chest: the module cannot hold any more recipes", onlyMessage().getString());
        assertTrue(host.module.getRecipes().isEmpty());

        host.client.messages.clear();
        host.module.setMaxRecipes(10);
        // With room restored but MANAGE_HUTS revoked, the permission refusal is shown and neither
        // a module recipe nor a saved record is written; clickTeach reuses the chest result still
        // on the page.
        host.colony.getPermissions().setPermission(host.player.m_20148_(), Action.MANAGE_HUTS, false);
        clickTeach();
        assertEquals("Could not teach minecraft:chest: you may not manage huts in this colony", onlyMessage().getString());
        assertTrue(host.module.getRecipes().isEmpty());
        assertTrue(DynamicRecipeSavedData.get(host.level).listAll().isEmpty());
    }

    @Test
    void learnedListViewShowsCyclingCandidatesAndBackReturns() {
        teachChest();
        // After a key press and a fresh use of the manual, the screen shows the learned list with
        // its single entry and its eight groups.
        host.client.pressKey(256);
        host.useManual(Host.BUILDING_POS);
        host.tick();
        assertTrue(text().containsAll(List.of("Learned recipes (1)", "Chest x1", "Ingredient groups: 8")), text().toString());

        // View asks the server for the detail, which arrives one tick later.
        click(widgets(w -> label(w).equals("View")).get(0));
        host.tick();
        AbstractWidget back = widgets(w -> label(w).equals("Back")).get(0);
        // The mouse over the first group's icon: x 12 like Back (y 6), and y 112 in this 360-pixel-high layout.
        int iconX = back.m_252754_() + 2, iconY = back.m_252907_() - 6 + 112 + 4;
        // Rendering with the mouse over the icon adds the lines for the hovered candidate, such as
        // its id and required count.
        List<String> detail = GuiGraphics.renderText(host.client.f_91080_, iconX, iconY);
        assertTrue(detail.containsAll(List.of("Chest x1", "Group 1 x1, candidate 1/3", "Birch Planks",
                "Id: minecraft:birch_planks", "Required: 1", "Candidate 1 of 3")), detail.toString());

        // The detail arrived in the tick after View, whose screen tick counted 1; candidates move on at 20.
        host.tick(18);
        assertTrue(text().contains("Group 1 x1, candidate 1/3"), text().toString());
        host.tick();
        assertTrue(text().containsAll(List.of("Group 1 x1, candidate 2/3", "Oak Planks")), text().toString());

        // Back returns to the list view, which again has exactly one View button.
        click(back);
        assertTrue(text().containsAll(List.of("Learned recipes (1)", "Chest x1")), text().toString());
        assertEquals(1, widgets(w -> label(w).equals("View")).size());
    }

    @Test
    void jeiPlusSimulatesRefusesSpecialRecipesAndTeaches() {
        // Exactly one JEI transfer handler is registered, and it is for crafting recipes.
        assertEquals(1, Host.JEI.handlers().size());
        assertEquals(RecipeTypes.CRAFTING, Host.JEI.handlers().get(0).recipeType());
        CraftingRecipe chest = recipe("chest"), special = recipe("map_cloning");

        // In JEI's transfer API a null result means no error; with false as the last argument the
        // press is only simulated.
        assertNull(Host.JEI.pressPlus(menu(), chest, host.player, false));
        // A special recipe is refused with a user-facing error whose tooltip gives the reason.
        IRecipeTransferError refused = Host.JEI.pressPlus(menu(), special, host.player, false);
        assertEquals(IRecipeTransferError.Type.USER_FACING, refused.getType());
        assertEquals("Special recipes cannot be taught.", ((TransferError) refused).tooltip().getString());
        host.tick();
        // Neither simulated press taught a recipe or sent a message.
        assertTrue(host.module.getRecipes().isEmpty() && host.client.messages.isEmpty());

        // With true as the last argument the press goes through, and after a tick the chest is
        // taught.
        assertNull(Host.JEI.pressPlus(menu(), chest, host.player, true));
        host.tick();
        assertEquals(1, host.module.getRecipes().size());
        assertTrue(onlyMessage().getString().startsWith("Taught minecraft:chest (Chest)"));
    }

    /**
     * The search ticks ensure the chest row and its Teach button exist before the click.
     */
    private void teachChest() {
        search("chest");
        clickTeach();
    }

    private void clickTeach() {
        click(widgets(w -> label(w).equals("Teach")).get(0));
        // One tick lets the teach request reach the server and its answer come back.
        host.tick();
    }

    private void search(String query) {
        submitSearch(query);
        // Six ticks cover the server's five-tick search throttle, so the results are on screen
        // when search returns.
        host.tick(6);
    }

    /** Clicks the search box, replaces its text and presses Enter. */
    private void submitSearch(String query) {
        // The first EditBox child is the search box; key 259 is pressed until m_94155_ is empty,
        // clearing any earlier query.
        EditBox box = (EditBox) widgets(w -> w instanceof EditBox).get(0);
        click(box);
        while (!box.m_94155_().isEmpty()) host.client.pressKey(259);
        host.client.typeText(query);
        host.client.pressKey(257);
    }

    private AnalogyTeachingMenu menu() {
        // Returns null when the current screen's menu is not a teaching menu; the cast throws if
        // the current screen is not a container screen.
        return ((AbstractContainerScreen<?>) host.client.f_91080_).getMenu() instanceof AnalogyTeachingMenu menu ? menu : null;
    }

    private List<AbstractWidget> widgets(Predicate<AbstractWidget> test) {
        return host.client.f_91080_.children().stream().filter(test).toList();
    }

    private static String label(AbstractWidget widget) {
        return widget.m_6035_().getString();
    }

    /**
     * Clicks two pixels in from the widget's m_252754_ and m_252907_ corner.
     */
    private void click(AbstractWidget widget) {
        host.client.click(widget.m_252754_() + 2, widget.m_252907_() + 2);
    }

    private List<String> text() {
        // All strings the current screen draws with the mouse at 0, 0.
        return GuiGraphics.renderText(host.client.f_91080_, 0, 0);
    }

    private MutableComponent onlyMessage() {
        // Fails with every message listed unless there is exactly one, then returns it.
        assertEquals(1, host.client.messages.size(), host.client.messages.toString());
        return (MutableComponent) host.client.messages.get(0).message();
    }

    private CraftingRecipe recipe(String path) {
        // Looks a vanilla recipe up by id through the server's m_129894_ manager and throws if it
        // is absent.
        return (CraftingRecipe) host.server.m_129894_().m_44043_(new ResourceLocation("minecraft", path)).orElseThrow();
    }
}
