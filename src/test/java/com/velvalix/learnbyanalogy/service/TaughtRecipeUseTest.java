/*
 * These tests teach the vanilla chest recipe to the host building's crafting module through the
 * teach packet, then check how the module's recipe search and a crafting resolver's material
 * requests use the taught recipe. Each test starts with a fresh stub host from TestWorlds.start,
 * and the after-each hook stops whichever host is current. The restart test replaces it with hosts
 * that share one run directory. Each test calls teachChest first, which handles the packet, checks
 * that one token was added and fetches its storage. The helpers turn storages and requests into
 * "name xN" strings so that the assertions compare plain lists.
 */
package com.velvalix.learnbyanalogy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.requestsystem.management.StandardRequestManager;
import com.minecolonies.core.colony.requestsystem.resolvers.PublicWorkerCraftingProductionResolver;
import com.velvalix.learnbyanalogy.TestWorlds;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubhost.Host;

/** J9 colonists craft with a taught recipe, J10 its material requests, J11 its record after a restart. */
class TaughtRecipeUseTest {
    /**
     * Not final, because the restart test swaps in new hosts and stop() must end the last one.
     */
    private Host host = TestWorlds.start();

    @AfterEach
    void stop() {
        host.stop();
    }

    /** As a player: the manual opens the teaching screen, then the Teach packet for the chest recipe. */
    private IRecipeStorage teachChest() {
        host.useManual(Host.BUILDING_POS);
        // The packet names the container the manual just opened and the recipe id; the server side
        // handles it only on the following host tick.
        ModNetwork.CHANNEL.sendToServer(new TeachRecipePacket(host.player.f_36096_.f_38840_, new ResourceLocation("minecraft", "chest")));
        host.tick();
        // The failure message lists the chat messages the client received, which explain why
        // nothing was added.
        assertEquals(1, host.module.getRecipes().size(), host.client.messages.toString());
        // The module holds only a token, so the storage is resolved through the colony's recipe
        // manager.
        return IColonyManager.getInstance().getRecipeManager().getRecipe(host.module.getRecipes().get(0));
    }

    private IRecipeStorage chestRecipe(boolean considerReservation) {
        // Asks for the first module recipe that makes a chest for one craft; with
        // considerReservation true, reserved building stock does not count as available (see the
        // second test).
        return host.module.getFirstFulfillableRecipe(stack -> stack.m_41720_() == Host.item("chest"), 1, considerReservation);
    }

    private static String name(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
    }

    private static List<String> inputs(IRecipeStorage storage) {
        // One entry per distinct item with its summed amount, so a chest made of eight birch
        // planks reads "birch_planks x8".
        return storage.getCleanedInput().stream().map(input -> name(input.getItemStack()) + " x" + input.getAmount()).toList();
    }

    /** The requests a crafting resolver makes for 2 crafts, at least 1. */
    private List<String> requests(IRecipeStorage storage) {
        // A fresh manager on each call, so the list holds only the requests from this call.
        StandardRequestManager manager = new StandardRequestManager();
        // For 2 crafts with a minimum of 1, the chest's 8 plank slots give "x16 min 8" when
        // nothing is in stock.
        new PublicWorkerCraftingProductionResolver().createRequestsForRecipe(manager, host.building, 2, 1, storage);
        // Every request created here is for a Stack requestable; any other type would make the
        // cast throw.
        return manager.getRequests().stream().map(request -> (Stack) request.requestable())
            .map(stack -> name(stack.getStack()) + " x" + stack.getCount() + " min " + stack.getMinimumCount()).toList();
    }

    @Test
    void aWorkerCraftsTheTaughtChestFromThePlanksInStock() {
        IRecipeStorage taught = teachChest();
        assertNull(chestRecipe(false), "no planks: the original search finds nothing");

        host.building.getInventory().add(Host.stack("birch_planks", 8));
        IRecipeStorage chest = chestRecipe(false);
        assertEquals(List.of("birch_planks x8"), inputs(chest));
        // The storage the search returns is built for this stock, but it carries the taught token.
        assertEquals(taught.getToken(), chest.getToken());

        host.module.improveRecipe(chest, 10, host.citizen);
        assertEquals(List.of(taught.getToken()), host.module.getRecipes(), "a temporary storage is not improved");
        host.module.improveRecipe(taught, 10, host.citizen);
        // This checks only that the token list changed, not what it became.
        assertNotEquals(List.of(taught.getToken()), host.module.getRecipes(), "the taught storage itself still is");
    }

    @Test
    void theTemporaryStorageMixesVariantsAndHonoursReservationsAndDisabledRecipes() {
        IRecipeStorage taught = teachChest();
        host.building.getInventory().add(Host.stack("birch_planks", 4));
        host.building.getInventory().add(Host.stack("spruce_planks", 4));
        // 4 birch and 4 spruce fill the 8 slots together, giving one storage that mixes both
        // variants.
        assertEquals(List.of("birch_planks x4", "spruce_planks x4"), inputs(chestRecipe(true)));

        host.module.reserve(new ItemStorage(Host.stack("birch_planks", 1)), 1);
        // With one birch plank reserved, 3 birch plus 4 spruce is 7, which is one short of 8.
        assertNull(chestRecipe(true), "one birch plank is kept back");
        assertEquals(List.of("birch_planks x4", "spruce_planks x4"), inputs(chestRecipe(false)));

        host.module.setRecipeEnabled(taught.getToken(), false);
        // The taught recipe is disabled, so the search fails even though all 8 planks are in
        // stock.
        assertNull(chestRecipe(false));
    }

    @Test
    void materialRequestsAskForTheVariantTheWarehouseHolds() {
        IRecipeStorage taught = teachChest();
        host.warehouse.getInventory().add(Host.stack("spruce_planks", 64));
        // No plank is in the building, so the request is for the warehouse variant: 8 planks times
        // 2 crafts, with a minimum of 8.
        assertEquals(List.of("spruce_planks x16 min 8"), requests(taught));
    }

    @Test
    void requestsTakeBuildingStockFirstThenWarehouseStockThenTheFirstCandidate() {
        IRecipeStorage taught = teachChest();
        assertEquals(List.of("birch_planks x16 min 8"), requests(taught), "nothing in stock: the first candidate");

        host.warehouse.getInventory().add(Host.stack("oak_planks", 64));
        host.building.getInventory().add(Host.stack("spruce_planks", 4));
        // 4 spruce planks cover 4 of the 8 slots per craft, so the request is 4 oak times 2
        // crafts, with a minimum of 4.
        assertEquals(List.of("oak_planks x8 min 4"), requests(taught), "the building's spruce fills four slots");

        host.building.getInventory().add(Host.stack("spruce_planks", 4));
        assertEquals(List.of(), requests(taught), "the building holds every plank");

        // A copy of the taught storage with its token cleared, so no module holds it.
        IRecipeStorage untaught = RecipeStorage.builder(taught).withToken(null).build();
        // Without the taught token, the building's spruce does not reduce the request, which asks
        // for the full 16 oak planks.
        assertEquals(List.of("oak_planks x16 min 8"), requests(untaught), "no module holds it: the original requests");
    }

    @Test
    void aTaughtRecordIsStillFoundAfterTheWorldRestarts() {
        // Both restarted hosts use this run directory, so anything saved by the first host is
        // loaded by the second.
        Path runDir = TestWorlds.newRunDir();
        host.stop();
        host = Host.start(runDir);
        IRecipeStorage taught = teachChest();
        host.stop();
        host = Host.start(runDir);

        // The record shows the recipe, the hut position, the module and the token in its shortened
        // form.
        assertEquals(List.of("learnbyanalogy dynamic records: 1", "minecraft:chest pos=10, 64, 10 module=crafting token="
            + DynamicRecipeSavedData.shortToken(String.valueOf(taught.getToken()))), host.console("learnbyanalogy records", 4));
        // MineColonies restores the colony's recipes from its own save; the host's fresh colony gets the token back here.
        IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(taught);
        // The token must be back in the module before the search can find the taught recipe.
        host.module.addRecipe(taught.getToken());
        host.building.getInventory().add(Host.stack("birch_planks", 8));
        // This is the same result as in the first test, now found on the restarted host.
        assertEquals(List.of("birch_planks x8"), inputs(chestRecipe(false)));
    }
}
