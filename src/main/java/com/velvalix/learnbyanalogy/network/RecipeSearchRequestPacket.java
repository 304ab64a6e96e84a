/*
 * Handles a client's request for one page of the server's crafting recipes that match a search
 * string. The compact constructor clamps page, page size and search text, and it runs both for
 * packets built locally and for packets rebuilt by decode. handle runs on the server work queue:
 * it checks the sender's open menu and passes matching requests to RecipeSearchRequestScheduler.
 * executeScheduled checks the menu again, runs AnalogyTeachingEntryService validation, then builds
 * a RecipeListResponsePacket and sends it to that player alone. buildResponse sorts the recipes,
 * turns each into an entry, filters by the search text and cuts out the requested page.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;
import com.velvalix.learnbyanalogy.service.RecipeSearchRequestScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sent by the client to request a filtered server-side recipe page.
 *
 * <p>Carries the owning container id, a client-assigned request id,
 * the target page, the requested page size, and a case-insensitive search
 * string. Page and size are normalized defensively on construction.</p>
 */
public record RecipeSearchRequestPacket(int containerId, long requestId, int page, int pageSize, String searchText) {
    /**
     * Tag at the start of the per-search log line written by buildResponse.
     */
    private static final String LOG_PREFIX = "[LearnByAnalogy][RecipeSearch]";
    /**
     * Upper bound on entries per page; clampPageSize turns 50 into 20 and leaves 7 as 7.
     */
    private static final int MAX_PAGE_SIZE = 20;
    /**
     * Used in place of any zero or negative page size, so a request with pageSize 0 or -3 gets 20
     * entries per page.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Caps the search text in three places: the constructor's truncation, the length limit given
     * when writing and the length limit given when reading.
     */
    private static final int MAX_SEARCH_LENGTH = 128;

    /**
     * A page of -5 becomes 0, so later page arithmetic never sees a negative page.
     */
    public RecipeSearchRequestPacket {
        page = Math.max(0, page);
        pageSize = clampPageSize(pageSize);
        searchText = clampSearchText(searchText);
    }

    /**
     * The field order here must match the reads in decode exactly, since the buffer carries no
     * field names.
     */
    public static void encode(RecipeSearchRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.writeLong(packet.requestId);
        buffer.writeInt(packet.page);
        buffer.writeInt(packet.pageSize);
        buffer.m_130072_(packet.searchText, MAX_SEARCH_LENGTH);
    }

    /**
     * Building the result through the constructor applies the page, size and text clamping again
     * on the receiving side.
     */
    public static RecipeSearchRequestPacket decode(FriendlyByteBuf buffer) {
        return new RecipeSearchRequestPacket(buffer.readInt(), buffer.readLong(), buffer.readInt(), buffer.readInt(),
                buffer.m_130136_(MAX_SEARCH_LENGTH));
    }

    /**
     * The packet is marked handled at once, while the checks and scheduling run later on the
     * queued work.
     */
    public static void handle(RecipeSearchRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // With no sender player there is no menu to check, so the request is dropped.
            if (sender == null) {
                return;
            }

            // Requests pass only when the sender's f_36096_ is an AnalogyTeachingMenu whose
            // f_38840_ equals containerId; any other request is ignored without a reply.
            if (sender.f_36096_ instanceof AnalogyTeachingMenu && sender.f_36096_.f_38840_ == packet.containerId()) {
                RecipeSearchRequestScheduler.submit(sender, packet);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Performs the server-authoritative recipe search immediately.
     *
     * <p>Search requests are accepted only while the sender has an
     * {@link AnalogyTeachingMenu} open for the requested {@code containerId} and
     * the backing context passes {@link AnalogyTeachingEntryService#validateOpenMenuContext}.
     * Rejection feedback is only shown to the player for non-delayed requests.</p>
     */
    public static boolean executeScheduled(ServerPlayer sender, RecipeSearchRequestPacket packet, boolean delayed) {
        // Repeats the menu check from handle, because this method can be reached separately and
        // the player's open menu may have changed since then.
        if (!(sender.f_36096_ instanceof AnalogyTeachingMenu) || sender.f_36096_.f_38840_ != packet.containerId()) {
            return false;
        }

        AnalogyTeachingEntryService.ValidationResult validation = AnalogyTeachingEntryService
                .validateOpenMenuContext(sender, packet.containerId());
        // A failed validation returns false. Only non-delayed requests give any feedback: a log
        // line, which is skipped for the reason "context_unloaded", and a message sent to the
        // player.
        if (!validation.valid()) {
            if (!delayed) {
                if (!"context_unloaded".equals(validation.reason())) {
                    LearnByAnalogyMod.LOGGER.info(
                            "[LearnByAnalogy][ReleaseBoundary] search_context_rejected reason={} page={} pageSize={}",
                            validation.reason(), packet.page(), packet.pageSize());
                }
                sender.m_5661_(
                        Component.m_237110_("message.learnbyanalogy.search_unavailable",
                                localizedReason(validation.reason())),
                        true);
            }
            return false;
        }

        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), buildResponse(sender, packet));
        return true;
    }

    /**
     * Turns a validation reason code into a translatable component. "context_unloaded" uses the
     * same key as "context_invalid", and any unlisted code falls back to the default key with the
     * raw code passed as its argument.
     */
    private static Component localizedReason(String reason) {
        return switch (reason) {
            case "missing_research" ->
                    Component.m_237115_("message.learnbyanalogy.reason.missing_research");
            case "context_invalid" ->
                    Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            case "context_unloaded" ->
                    Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            case "missing_permission" ->
                    Component.m_237115_("message.learnbyanalogy.reason.missing_permission");
            case "module_invalid" ->
                    Component.m_237115_("message.learnbyanalogy.reason.module_invalid");
            default -> Component.m_237110_("message.learnbyanalogy.reason.default", reason);
        };
    }

    /**
     * Sorting by the recipe id string gives the same order on every request, so page boundaries
     * stay put between page changes. Entries are built before filtering because matches reads the
     * entry's id, output id and display name.
     */
    private static RecipeListResponsePacket buildResponse(ServerPlayer sender, RecipeSearchRequestPacket packet) {
        List<RecipeListResponsePacket.Entry> matched = sender.f_8924_.m_129894_()
                .m_44013_(RecipeType.f_44107_)
                .stream()
                .sorted(Comparator.comparing(recipe -> recipe.m_6423_().toString()))
                .map(recipe -> toEntry(sender, recipe))
                .filter(entry -> entry != null && matches(entry, packet.searchText()))
                .toList();

        int total = matched.size();
        // Example: total 45 with pageSize 20 gives maximumPage 2, so a request for page 5 becomes
        // page 2 and covers indices 40 to 45. With total 0 everything is 0 and the page is empty.
        int maximumPage = total == 0 ? 0 : (total - 1) / packet.pageSize();
        int actualPage = Math.min(packet.page(), maximumPage);
        // The product is formed as a long so that large page numbers cannot overflow. After
        // Math.min with total, both indices fit in an int.
        long fromIndexLong = (long) actualPage * packet.pageSize();
        long toIndexLong = Math.min(total, fromIndexLong + packet.pageSize());
        int fromIndex = (int) fromIndexLong;
        int toIndex = (int) toIndexLong;
        // The copy keeps the response from holding a subList view backed by the full matched list.
        List<RecipeListResponsePacket.Entry> pageEntries = new ArrayList<>(matched.subList(fromIndex, toIndex));

        boolean hasPrevious = actualPage > 0;
        // There is a next page only when this page stops short of the last match; for 45 matches,
        // page 1 ends at 40, so hasNext is true.
        boolean hasNext = toIndex < total;
        LearnByAnalogyMod.LOGGER.info("{} query=\"{}\" page={} pageSize={} matchedCount={} returnedCount={}",
                LOG_PREFIX, packet.searchText(), actualPage, packet.pageSize(), total, pageEntries.size());

        // containerId and requestId are passed back unchanged. The page reported is actualPage,
        // which can be lower than the page that was asked for.
        return new RecipeListResponsePacket(packet.containerId(), packet.requestId(), actualPage,
                packet.pageSize(), total, hasPrevious, hasNext, pageEntries);
    }

    /**
     * Returns null to leave a recipe out: when m_5598_ is true, when the output stack fails the
     * m_41619_ or Items.f_41852_ check, or when the output item has no registry key. buildResponse
     * filters these nulls out.
     */
    private static RecipeListResponsePacket.Entry toEntry(ServerPlayer sender, CraftingRecipe recipe) {
        if (recipe.m_5598_()) {
            return null;
        }

        ItemStack output = recipe.m_8043_(sender.m_9236_().m_9598_());
        if (output.m_41619_() || output.m_150930_(Items.f_41852_)) {
            return null;
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        if (itemId == null) {
            return null;
        }

        return new RecipeListResponsePacket.Entry(
                recipe.m_6423_().toString(),
                itemId.toString(),
                output.m_41786_().getString(),
                output.m_41613_());
    }

    /**
     * Blank search text matches every entry. Otherwise the lower-cased text is looked for with
     * Locale.ROOT in the full recipe id, its path, the output item id and the display name, and
     * any one hit is enough.
     */
    private static boolean matches(RecipeListResponsePacket.Entry entry, String searchText) {
        if (searchText.isBlank()) {
            return true;
        }

        String needle = searchText.toLowerCase(Locale.ROOT);
        // recipeId came from a ResourceLocation's toString, so it parses back into one here.
        String recipePath = new ResourceLocation(entry.recipeId()).m_135815_().toLowerCase(Locale.ROOT);
        return entry.recipeId().toLowerCase(Locale.ROOT).contains(needle)
                || recipePath.contains(needle)
                || entry.outputItemId().toLowerCase(Locale.ROOT).contains(needle)
                || entry.outputDisplayName().toLowerCase(Locale.ROOT).contains(needle);
    }

    private static int clampPageSize(int pageSize) {
        if (pageSize <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(pageSize, MAX_PAGE_SIZE);
    }

    /**
     * Null becomes empty text, which matches everything. "  wood  " becomes "wood", and trimmed
     * text longer than 128 characters keeps only its first 128.
     */
    private static String clampSearchText(String searchText) {
        if (searchText == null) {
            return "";
        }
        String trimmed = searchText.trim();
        if (trimmed.length() <= MAX_SEARCH_LENGTH) {
            return trimmed;
        }
        return trimmed.substring(0, MAX_SEARCH_LENGTH);
    }
}
