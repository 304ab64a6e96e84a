/*
 * Keeps per-server state for two jobs: it suppresses a player's repeated teach request if it
 * arrives within a short tick window, and it schedules delayed checks that later log whether a
 * recipe token is visible in a crafting module. shouldSuppress and scheduleVisibility create the
 * state for a server on demand. onServerTick advances that state's own tick counter, expires old
 * replays and runs due checks. State for a server is dropped once both maps are empty, or when the
 * server stops.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "learnbyanalogy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeachRequestStateService {
    private static final String VISIBILITY_LOG_PREFIX = "[LearnByAnalogy][TeachVisibility]";
    /**
     * Measured in END-phase server ticks counted by onServerTick, not game time.
     */
    private static final long REPLAY_WINDOW_TICKS = 20L;
    private static final long VISIBILITY_DELAY_TICKS = 20L;
    /**
     * Cap on queued checks per server; scheduleVisibility evicts the oldest insertion to stay
     * under it.
     */
    private static final int MAX_PENDING_VISIBILITY_CHECKS = 256;
    /**
     * Most tokens printed in one log line before the list is cut off with "...".
     */
    private static final int TOKEN_SUMMARY_LIMIT = 8;
    /**
     * Keyed by server instance identity. Entries come and go as activity starts and stops, so each
     * new ServerState restarts its tick count at zero; expiries and due ticks are relative to that
     * count, so this stays consistent.
     */
    private static final Map<MinecraftServer, ServerState> SERVER_STATES =
            new IdentityHashMap<>();

    private TeachRequestStateService() {}

    /**
     * Returns true when the same player sends an identical request (same dimension, colony,
     * building, module and recipe) before the last recorded one expires. Only the latest request
     * per player is kept, so the sequence A, B, A within the window does not suppress the second
     * A.
     */
    public static boolean shouldSuppress(
            ServerPlayer player,
            AnalogyTeachingEntryService.ValidationResult context,
            ResourceLocation recipeId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }

        ServerState serverState =
                SERVER_STATES.computeIfAbsent(server, ignored -> new ServerState());

        ReplayKey replayKey = ReplayKey.from(player, context, recipeId);
        RecentReplay recentReplay = serverState.recentReplays.get(player.m_20148_());
        // Uses a strict comparison: a request recorded at tick 100 expires at 120, so a repeat at
        // tick 119 is suppressed and one at tick 120 is not.
        if (recentReplay != null
                && serverState.currentTick < recentReplay.expiresAtTick()
                && recentReplay.key().equals(replayKey)) {
            // Returns before the put below, so suppressed repeats do not extend the window; it
            // still ends 20 ticks after the first accepted request.
            return true;
        }

        // Overwrites any earlier entry for this player, including an unexpired one with a
        // different key.
        serverState.recentReplays.put(
                player.m_20148_(),
                new RecentReplay(replayKey, serverState.currentTick + REPLAY_WINDOW_TICKS));
        return false;
    }

    /**
     * Queues a check to run 20 ticks from now. The key covers dimension, colony, building, module
     * and token. Scheduling the same key again replaces the pending check and resets its due tick.
     */
    public static void scheduleVisibility(
            MinecraftServer server,
            ResourceLocation dimensionId,
            BlockPos buildingPos,
            int colonyId,
            int moduleRuntimeId,
            String moduleKey,
            ResourceLocation recipeId,
            IToken<?> token,
            int immediateAfterCount) {
        ServerState serverState =
                SERVER_STATES.computeIfAbsent(server, ignored -> new ServerState());

        VisibilityKey key = new VisibilityKey(
                dimensionId,
                colonyId,
                buildingPos.m_7949_(),
                moduleRuntimeId,
                moduleKey,
                token);

        // When the queue is full, drop the oldest pending check to make room.
        PendingVisibilityCheck replaced = serverState.pendingVisibility.remove(key);
        // Removing the key first and putting it back below moves a rescheduled key to the end of
        // insertion order. Eviction applies only when the key is new, so a reschedule never pushes
        // out another entry.
        if (replaced == null && serverState.pendingVisibility.size() >= MAX_PENDING_VISIBILITY_CHECKS) {
            Iterator<VisibilityKey> oldest = serverState.pendingVisibility.keySet().iterator();
            if (oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }

        serverState.pendingVisibility.put(
                key,
                new PendingVisibilityCheck(
                        recipeId,
                        immediateAfterCount,
                        serverState.currentTick + VISIBILITY_DELAY_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks fire in START and END phases. Filtering to END makes the counter advance once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // Uses get, not computeIfAbsent, so a server with no pending work gets no state and keeps
        // no tick count.
        ServerState serverState = SERVER_STATES.get(server);
        if (serverState == null) {
            return;
        }

        serverState.currentTick++;

        // Expires replays with the same boundary shouldSuppress uses, so an entry is gone on the
        // tick it stops suppressing.
        serverState.recentReplays.entrySet().removeIf(
                entry -> serverState.currentTick >= entry.getValue().expiresAtTick());

        Iterator<Map.Entry<VisibilityKey, PendingVisibilityCheck>> iterator =
                serverState.pendingVisibility.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<VisibilityKey, PendingVisibilityCheck> entry = iterator.next();
            PendingVisibilityCheck check = entry.getValue();
            // A check scheduled at tick 50 has dueTick 70. The counter reaches 70 at the start of
            // that tick's handling, so the check runs then.
            if (serverState.currentTick < check.dueTick()) {
                continue;
            }

            // Removes the entry through the iterator before running the check, so the map is not
            // left holding a check that has already run.
            iterator.remove();
            runDelayedVisibilityCheck(server, entry.getKey(), check);
        }

        // Clears the state once nothing is pending, which also resets its tick counter.
        removeServerStateIfEmpty(server, serverState);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players have replay entries to clear.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        ServerState serverState = server == null ? null : SERVER_STATES.get(server);
        if (serverState == null) {
            return;
        }

        // Clears only this player's replay entry; pending visibility checks are not tied to a
        // player and stay queued.
        serverState.recentReplays.remove(player.m_20148_());
        removeServerStateIfEmpty(server, serverState);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops all state for the server, including visibility checks that have not run yet.
        SERVER_STATES.remove(event.getServer());
    }

    /**
     * Re-resolves the level, building, colony and crafting module from the stored key. It logs the
     * first failing step and stops there. If all resolve, it logs whether the module's recipe list
     * contains the token and whether holdsRecipe reports it, next to the count recorded when the
     * check was scheduled.
     */
    private static void runDelayedVisibilityCheck(
            MinecraftServer server,
            VisibilityKey key,
            PendingVisibilityCheck check) {
        try {
            ResourceKey<Level> dimensionKey =
                    ResourceKey.m_135785_(Registries.f_256858_, key.dimensionId());
            ServerLevel level = server.m_129880_(dimensionKey);
            if (level == null) {
                visibilityLog(
                        "delayed recipeId={} token={} dimensionId={} result=level missing publicApiUnavailable=false",
                        check.recipeId(),
                        key.token(),
                        key.dimensionId());
                return;
            }

            IBuilding building =
                    MineColoniesIntegration.resolveBuildingFromClick(level, key.buildingPos());
            if (building == null) {
                visibilityLog(
                        "delayed recipeId={} token={} buildingPos={} result=building missing publicApiUnavailable=false",
                        check.recipeId(),
                        key.token(),
                        key.buildingPos());
                return;
            }

            IColony colony = MineColoniesIntegration.getColonyFromBuilding(building);
            // A building at the same position that now belongs to another colony counts as a
            // mismatch, not a match.
            if (colony == null || colony.getID() != key.colonyId()) {
                visibilityLog(
                        "delayed recipeId={} token={} expectedColonyId={} result=colony mismatch publicApiUnavailable=false",
                        check.recipeId(),
                        key.token(),
                        key.colonyId());
                return;
            }

            ICraftingBuildingModule module = MineColoniesIntegration.findCraftingModule(
                    building,
                    key.moduleRuntimeId(),
                    key.moduleKey());
            if (module == null) {
                visibilityLog(
                        "delayed recipeId={} token={} moduleRuntimeId={} moduleKey={} result=module missing publicApiUnavailable=false",
                        check.recipeId(),
                        key.token(),
                        key.moduleRuntimeId(),
                        key.moduleKey());
                return;
            }

            // One copy feeds the size, contains and summary, so all three in the log describe the
            // same list.
            List<IToken<?>> delayedTokens = List.copyOf(module.getRecipes());
            boolean delayedContainsToken = delayedTokens.contains(key.token());
            boolean delayedHoldsRecipe = module.holdsRecipe(key.token());
            visibilityLog(
                    "delayed recipeId={} token={} immediateAfterCount={} delayedAfterCount={} "
                            + "delayedContainsToken={} delayedHoldsRecipe={} tokens={}",
                    check.recipeId(),
                    key.token(),
                    check.immediateAfterCount(),
                    delayedTokens.size(),
                    delayedContainsToken,
                    delayedHoldsRecipe,
                    summarizeTokens(delayedTokens));
        } catch (RuntimeException exception) {
            // Catching here means one failing check is logged and the tick loop goes on to the
            // remaining due checks, instead of the exception leaving onServerTick.
            visibilityLog(
                    "delayed recipeId={} token={} result=exception type={} message={}",
                    check.recipeId(),
                    key.token(),
                    exception.getClass().getName(),
                    exception.getMessage());
        }
    }

    private static void removeServerStateIfEmpty(MinecraftServer server, ServerState serverState) {
        if (serverState.recentReplays.isEmpty() && serverState.pendingVisibility.isEmpty()) {
            SERVER_STATES.remove(server);
        }
    }

    /**
     * With 10 tokens, it joins the first 8 and ends with ", ...]". With 8 or fewer, it closes with
     * a plain "]".
     */
    private static String summarizeTokens(List<IToken<?>> tokens) {
        return tokens.stream()
                .limit(TOKEN_SUMMARY_LIMIT)
                .map(TeachRequestStateService::shortToken)
                .collect(Collectors.joining(
                        ", ",
                        "[",
                        tokens.size() > TOKEN_SUMMARY_LIMIT ? ", ...]" : "]"));
    }

    /**
     * Truncates each token's string form to 36 characters plus "...", so long tokens do not bloat
     * the log line.
     */
    private static String shortToken(IToken<?> token) {
        if (token == null) {
            return "null";
        }

        String value = String.valueOf(token);
        return value.length() <= 36 ? value : value.substring(0, 36) + "...";
    }

    private static void visibilityLog(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.info(VISIBILITY_LOG_PREFIX + " " + message, arguments);
    }

    /**
     * Record equality covers every field, including playerId, so only a repeat of exactly the same
     * request matches.
     */
    private record ReplayKey(
            UUID playerId,
            ResourceLocation dimensionId,
            int colonyId,
            BlockPos buildingPos,
            int moduleRuntimeId,
            String moduleKey,
            ResourceLocation recipeId) {
        private static ReplayKey from(
                ServerPlayer player,
                AnalogyTeachingEntryService.ValidationResult context,
                ResourceLocation recipeId) {
            return new ReplayKey(
                    player.m_20148_(),
                    context.level().m_46472_().m_135782_(),
                    context.colony().getID(),
                    context.building().getID().m_7949_(),
                    context.module().getProducer().getRuntimeID(),
                    String.valueOf(context.module().getProducer().key),
                    recipeId);
        }
    }

    private record RecentReplay(ReplayKey key, long expiresAtTick) {}

    /**
     * There is no player field, so checks for the same module and token from different players
     * share one queue entry.
     */
    private record VisibilityKey(
            ResourceLocation dimensionId,
            int colonyId,
            BlockPos buildingPos,
            int moduleRuntimeId,
            String moduleKey,
            IToken<?> token) {}

    private record PendingVisibilityCheck(
            ResourceLocation recipeId,
            int immediateAfterCount,
            long dueTick) {}

    /**
     * Held per server. pendingVisibility is a LinkedHashMap so its iteration order is insertion
     * order, which scheduleVisibility relies on to find the oldest entry to evict.
     */
    private static final class ServerState {
        private final Map<UUID, RecentReplay> recentReplays = new HashMap<>();
        private final LinkedHashMap<VisibilityKey, PendingVisibilityCheck> pendingVisibility =
                new LinkedHashMap<>();
        private long currentTick;
    }
}
