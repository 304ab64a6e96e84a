/*
 * Adds a hidden "dynamic recipes" button to a MineColonies crafting module's recipe list window,
 * and drives both the button and the list's icons from server replies. When the window is
 * constructed, the injected code creates or reuses the button. It then sends two requests keyed by
 * dimension, colony id, building position, module runtime id and module key: one asks whether the
 * button may be shown, the other asks for preview data for the listed recipes. On every onUpdate
 * the replies are read back from client caches, which toggles the button's visibility and cycles
 * candidate items through the recipe rows' input icons. Clicking the button asks the server to
 * open the teaching flow for the same building module.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.client.ClientButtonEligibility;
import com.velvalix.learnbyanalogy.client.OriginalRecipeListPreviewClientCache;
import com.velvalix.learnbyanalogy.network.ButtonEligibilityRequestPacket;
import com.velvalix.learnbyanalogy.network.OpenAnalogyTeachingFromBuildingPacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewRequestPacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.views.ScrollingList;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.client.gui.modules.building.WindowListRecipes;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WindowListRecipes.class)
public abstract class WindowListRecipesMixin {

    /**
     * Pane id used both to look for a button already in the window and to tag a new one, so a
     * repeated pass reuses the pane rather than adding a second.
     */
    private static final String BUTTON_ID = "learnbyanalogy_dynamic_recipes";
    /**
     * Position and size in the window's layout; width and height double as the text render box and
     * are echoed in the debug log.
     */
    private static final int BUTTON_X = 30;
    private static final int BUTTON_Y = 219;
    private static final int BUTTON_WIDTH = 129;
    private static final int BUTTON_HEIGHT = 17;
    private static final ResourceLocation BUTTON_TEXTURE =
        new ResourceLocation("minecolonies", "textures/gui/builderhut/builder_button_medium_large.png");
    private static final ResourceLocation BUTTON_DISABLED_TEXTURE =
        new ResourceLocation("minecolonies", "textures/gui/builderhut/builder_button_medium_large_disabled.png");
    /**
     * Caps the shared log set at 16 signatures for the whole client session, since entries are
     * never removed.
     */
    private static final int MAX_NATIVE_BUTTON_LOGS = 16;
    /**
     * Static, so shared by every window instance; every read and write synchronizes on the set
     * itself.
     */
    private static final java.util.Set<String> NATIVE_BUTTON_LOGGED = new java.util.LinkedHashSet<>();

    @Unique
    private ButtonImage learnbyanalogy$entryButton;
    /**
     * Stays empty until requestButtonEligibility has full context; the update hook treats empty as
     * "nothing to apply", so the button then stays hidden.
     */
    @Unique
    private String learnbyanalogy$eligibilitySelector = "";
    @Unique
    private com.velvalix.learnbyanalogy.client.OriginalRecipeListPreviewClientCache.Context learnbyanalogy$listPreviewContext;

    /**
     * Runs after the constructor returns, so the window's panes already exist for
     * findPaneOfTypeByID and addChild. Modules that forbid recipe alteration get no button and
     * send no requests.
     */
    @Inject(method = "<init>(Lcom/minecolonies/core/colony/buildings/moduleviews/CraftingModuleView;)V", at = @At("RETURN"))
    private void learnbyanalogy$addEntryButton(CraftingModuleView moduleView, CallbackInfo callbackInfo) {
        if (moduleView == null) {
            logReject("missing_module_view", null);
            return;
        }
        if (!moduleView.isRecipeAlterationAllowed()) {
            logReject("recipe_alteration_not_allowed", moduleView);
            return;
        }
        final WindowListRecipes window = (WindowListRecipes) (Object) this;
        final ButtonImage existing = window.findPaneOfTypeByID(BUTTON_ID, ButtonImage.class);
        // The pane is already present, so it is adopted and the requests are re-sent, skipping
        // creation so only one pane carries the id.
        if (existing != null) {
            learnbyanalogy$entryButton = existing;
            requestButtonEligibility();
            requestListPreview();
            return;
        }
        final ButtonImage button = new ButtonImage();
        button.setID(BUTTON_ID);
        button.setPosition(BUTTON_X, BUTTON_Y);
        button.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        button.setTextRenderBox(BUTTON_WIDTH, BUTTON_HEIGHT);
        button.setImage(BUTTON_TEXTURE, false);
        button.setImageDisabled(BUTTON_DISABLED_TEXTURE, false);
        button.setColors(0x000000);
        button.setText(Component.m_237115_("gui.learnbyanalogy.dynamic_recipes"));
        button.setHandler(ignored -> sendOpenTeachingPacket());
        // Starts hidden; only a cached eligibility of true makes it visible.
        button.setVisible(false);
        window.addChild(button);
        learnbyanalogy$entryButton = button;
        // Eligibility is passed as null because no reply is known yet.
        logNativeButtonText(button, null);
        requestButtonEligibility();
        requestListPreview();
    }

    @Inject(
        method = "onUpdate",
        at = @At("RETURN"),
        remap = false
    )
    private void learnbyanalogy$applyButtonEligibility(CallbackInfo callbackInfo) {
        if (learnbyanalogy$entryButton == null || learnbyanalogy$eligibilitySelector.isEmpty()) {
            return;
        }
        // Null means no reply is cached yet; visibility is left unchanged and checked again on the
        // next update.
        final Boolean eligible = ClientButtonEligibility.get(learnbyanalogy$eligibilitySelector);
        if (eligible != null) {
            learnbyanalogy$entryButton.setVisible(eligible);
            logNativeButtonText(learnbyanalogy$entryButton, eligible);
        }
    }

    /**
     * With require = 0 the mixin still applies if this target is not found.
     */
    @Inject(method = "onUpdate()V", at = @At("RETURN"), require = 0, remap = false)
    private void learnbyanalogy$applyListPreview(CallbackInfo callbackInfo) {
        // Cleared at the start of every pass, even when no context exists, so marks from an
        // earlier pass never outlive it.
        com.velvalix.learnbyanalogy.client.DynamicPreviewIconClipRegistry.clear();
        if (learnbyanalogy$listPreviewContext == null) return;
        final WindowListRecipes window = (WindowListRecipes) (Object) this;
        final ScrollingList recipeList = window.findPaneOfTypeByID("recipes", ScrollingList.class);
        final IBuildingModuleView rawModuleView = moduleView();
        if (recipeList == null || recipeList.getContainer() == null || !(rawModuleView instanceof CraftingModuleView moduleView)) return;
        // Rows are matched to recipes by list position; any pane whose index falls outside
        // 0..size-1 is skipped.
        final int listSize = moduleView.getRecipes().size();
        // Candidates rotate once per second (20 game ticks).
        final long bucket = net.minecraft.client.Minecraft.m_91087_().f_91073_ == null ? 0L
            : net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46467_() / 20L;
        // The list's container holds the row panes currently built, which are not necessarily
        // every recipe.
        for (final com.ldtteam.blockui.Pane rowPane : recipeList.getContainer().getChildren()) {
            final int index = recipeList.getListElementIndexByPane(rowPane);
            if (index < 0 || index >= listSize) continue;
            final IRecipeStorage storage = moduleView.getRecipes().get(index);
            final OriginalRecipeListPreviewResponsePacket.Entry entry =
                OriginalRecipeListPreviewClientCache.get(learnbyanalogy$listPreviewContext, String.valueOf(storage.getToken()));
            // An entry with more slots than the recipe has inputs is treated as mismatched, and
            // the whole row is left alone.
            if (entry == null || entry.slots().size() > storage.getInput().size()) continue;
            int appliedSlots = 0;
            for (final OriginalRecipeListPreviewResponsePacket.Slot slot : entry.slots()) {
                // Only display slots 0 to 8 are used, and only where the recipe has that many
                // inputs and the slot offers candidates.
                if (slot.displaySlotIndex() < 0 || slot.displaySlotIndex() > 8
                    || slot.displaySlotIndex() >= storage.getInput().size() || slot.candidates().isEmpty()) continue;
                final com.velvalix.learnbyanalogy.client.DynamicPreviewCandidatePolicy.CandidateView<OriginalRecipeListPreviewResponsePacket.Candidate> previewView =
                    com.velvalix.learnbyanalogy.client.DynamicPreviewCandidatePolicy.createPreviewCandidates(
                        slot.candidates(), OriginalRecipeListPreviewResponsePacket.Candidate::itemId);
                if (previewView.candidates().isEmpty()) {
                    com.velvalix.learnbyanalogy.client.DynamicPreviewCandidatePolicy.logOnce(
                        "original_list", String.valueOf(storage.getToken()), slot.displaySlotIndex(),
                        slot.cycleGroupId(), slot.candidates().size(), previewView, "none", slot.requiredCount());
                    continue;
                }
                // Slots in a cycle group share the same phase so they rotate together.
                final int phase = slot.cycleGroupId() >= 0 ? 0 : slot.displaySlotIndex();
                // Example: tick 4850 gives bucket 242; an ungrouped slot at index 3 with 4
                // candidates picks floorMod(245, 4) = 1, while a grouped slot picks floorMod(242,
                // 4) = 2. With no world loaded the bucket is 0. floorMod keeps the index
                // non-negative.
                final int candidateIndex = Math.floorMod(bucket + phase, previewView.candidates().size());
                final OriginalRecipeListPreviewResponsePacket.Candidate candidate = previewView.candidates().get(candidateIndex);
                com.velvalix.learnbyanalogy.client.DynamicPreviewCandidatePolicy.logOnce(
                    "original_list", String.valueOf(storage.getToken()), slot.displaySlotIndex(),
                    slot.cycleGroupId(), slot.candidates().size(), previewView, candidate.itemId(), slot.requiredCount());
                final Item item;
                // A malformed id makes the ResourceLocation constructor throw; that slot is
                // skipped rather than aborting the row.
                try {
                    item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(candidate.itemId()));
                } catch (RuntimeException ignored) {
                    continue;
                }
                // Display slot 0 maps to pane "res1", slot 8 to "res9"; a null item skips the
                // lookup.
                final ItemIcon icon = item == null ? null : rowPane.findPaneOfTypeByID("res" + (slot.displaySlotIndex() + 1), ItemIcon.class);
                if (icon == null) continue;
                final ItemStack stack = new ItemStack(item, slot.requiredCount());
                if (stack.m_41619_()) continue;
                icon.setItem(stack.m_41777_());
                // Records the changed icon in the registry that is cleared at the start of each
                // pass.
                com.velvalix.learnbyanalogy.client.DynamicPreviewIconClipRegistry.mark(
                    icon, candidate.itemId(), String.valueOf(storage.getToken()), slot.displaySlotIndex(), slot.cycleGroupId());
                appliedSlots++;
            }
            // Logs only if at least one slot changed and markApplied returns true for this context
            // and token. The cycle-group count is the number of distinct non-negative group ids in
            // the entry.
            if (appliedSlots > 0 && OriginalRecipeListPreviewClientCache.markApplied(
                learnbyanalogy$listPreviewContext, String.valueOf(storage.getToken()))) {
                LearnByAnalogyMod.LOGGER.debug(
                    "[LBA-ListPreviewApply] token={} rowIndex={} output={} previewSlots={} cycleGroups={}",
                    storage.getToken(), index, storage.getPrimaryOutput().m_41786_().getString(), appliedSlots,
                    entry.slots().stream().map(slot -> slot.cycleGroupId()).filter(id -> id >= 0).distinct().count());
            }
        }
    }

    @Unique
    private void requestListPreview() {
        final IBuildingView buildingView = buildingView();
        final IBuildingModuleView moduleView = moduleView();
        if (buildingView == null || moduleView == null || moduleView.getProducer() == null
            || buildingView.getColony() == null || buildingView.getColony().getDimension() == null) {
            return;
        }
        final BuildingEntry.ModuleProducer<?, ?> producer = moduleView.getProducer();
        learnbyanalogy$listPreviewContext = OriginalRecipeListPreviewClientCache.begin(
            buildingView.getColony().getDimension().m_135782_(), buildingView.getColony().getID(),
            buildingView.getPosition(), producer.getRuntimeID(), String.valueOf(producer.key));
        final OriginalRecipeListPreviewClientCache.Context context = learnbyanalogy$listPreviewContext;
        ModNetwork.CHANNEL.sendToServer(new OriginalRecipeListPreviewRequestPacket(
            context.dimensionId(), context.colonyId(), context.buildingPos(),
            context.moduleRuntimeId(), context.moduleKey(), context.nonce()));
    }

    @Unique
    private void requestButtonEligibility() {
        final IBuildingView buildingView = buildingView();
        final IBuildingModuleView moduleView = moduleView();
        if (buildingView == null || moduleView == null || moduleView.getProducer() == null) {
            return;
        }
        final IColonyView colony = buildingView.getColony();
        if (colony == null || colony.getDimension() == null) {
            return;
        }
        final BuildingEntry.ModuleProducer<?, ?> producer = moduleView.getProducer();
        final net.minecraft.resources.ResourceLocation dimensionId = colony.getDimension().m_135782_();
        final int colonyId = colony.getID();
        final int moduleRuntimeId = producer.getRuntimeID();
        final String moduleKey = String.valueOf(producer.key);
        learnbyanalogy$eligibilitySelector = ClientButtonEligibility.selector(
            dimensionId, colonyId, buildingView.getPosition(), moduleRuntimeId, moduleKey);
        ModNetwork.CHANNEL.sendToServer(new ButtonEligibilityRequestPacket(
            dimensionId, colonyId, buildingView.getPosition(), moduleRuntimeId, moduleKey));
    }

    /**
     * Re-reads the views at click time. When building, module, producer, colony or dimension is
     * missing, it logs the reason at info level and sends nothing.
     */
    private void sendOpenTeachingPacket() {
        final IBuildingView buildingView = buildingView();
        final IBuildingModuleView moduleView = moduleView();
        if (buildingView == null || moduleView == null || moduleView.getProducer() == null) {
            LearnByAnalogyMod.LOGGER.info(
                "[LearnByAnalogy][GuiEntryButtonReject] reason=missing_client_context window=WindowListRecipes moduleClass={}",
                moduleView == null ? "<null>" : moduleView.getClass().getName());
            return;
        }

        final IColonyView colony = buildingView.getColony();
        if (colony == null || colony.getDimension() == null) {
            LearnByAnalogyMod.LOGGER.info(
                "[LearnByAnalogy][GuiEntryButtonReject] reason=missing_client_colony window=WindowListRecipes moduleClass={}",
                moduleView.getClass().getName());
            return;
        }

        final BuildingEntry.ModuleProducer<?, ?> producer = moduleView.getProducer();
        final net.minecraft.resources.ResourceLocation dimensionId = colony.getDimension().m_135782_();
        final int colonyId = colony.getID();
        final int moduleRuntimeId = producer.getRuntimeID();
        final String moduleKey = String.valueOf(producer.key);
        LearnByAnalogyMod.LOGGER.debug(
            "[LearnByAnalogy][GuiEntry] clientClick source=recipe_list_button colonyId={} dimension={} buildingPos={} moduleRuntimeId={} moduleKey={}",
            colonyId, dimensionId, buildingView.getPosition(), moduleRuntimeId, moduleKey);

        ModNetwork.CHANNEL.sendToServer(new OpenAnalogyTeachingFromBuildingPacket(
            dimensionId,
            colonyId,
            buildingView.getPosition(),
            moduleRuntimeId,
            moduleKey
        ));
    }

    private IBuildingView buildingView() {
        // Reads the building view through an accessor interface applied to this same window
        // object.
        return ((AbstractBuildingWindowAccessor) (Object) this).learnbyanalogy$getBuildingView();
    }

    private IBuildingModuleView moduleView() {
        // Reads the module view the same way; it is used both for the producer's ids and for the
        // recipe list.
        return ((AbstractModuleWindowAccessor) (Object) this).learnbyanalogy$getModuleView();
    }

    /**
     * A null module view is logged as "<null>" so the reject line is always written.
     */
    private static void logReject(String reason, IBuildingModuleView moduleView) {
        LearnByAnalogyMod.LOGGER.info(
            "[LearnByAnalogy][GuiEntryButtonReject] reason={} window=WindowListRecipes moduleClass={}",
            reason,
            moduleView == null ? "<null>" : moduleView.getClass().getName()
        );
    }

    @Unique
    private static void logNativeButtonText(ButtonImage button, Boolean eligibility) {
        final String signature = System.identityHashCode(button) + "|" + button.shouldDraw() + "|"
            + button.isEnabled() + "|" + eligibility;
        synchronized (NATIVE_BUTTON_LOGGED) {
            // Size is checked before add, so the set never grows past the cap; the log call itself
            // runs outside the lock.
            if (NATIVE_BUTTON_LOGGED.size() >= MAX_NATIVE_BUTTON_LOGS || !NATIVE_BUTTON_LOGGED.add(signature)) {
                return;
            }
        }
        LearnByAnalogyMod.LOGGER.debug(
            "[LBA-NativeButtonText] class={} id={} label={} x={} y={} width={} height={} textColor=0x{} visible={} enabled={} eligibility={} textConfig=setColors+setTextRenderBox textRenderBox={}x{} protocol={}",
            button.getClass().getName(), button.getID(), button.getTextAsString(),
            button.getX(), button.getY(), button.getWidth(), button.getHeight(),
            Integer.toHexString(button.getTextColor()), button.shouldDraw(), button.isEnabled(), eligibility,
            BUTTON_WIDTH, BUTTON_HEIGHT, ModNetwork.protocolVersion());
    }

}
