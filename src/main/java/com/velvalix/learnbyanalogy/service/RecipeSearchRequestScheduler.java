/*
 * Throttles recipe search requests so each player gets at most one executed request per
 * EXECUTION_INTERVAL_TICKS server ticks, keeping only the newest request that arrives too early.
 * submit runs a request at once when the player has no recent run and otherwise stores it as
 * pending. onServerTick advances a per-server counter and runs pending requests that have come
 * due. State is kept per server and removed when its player map empties, a player logs out or the
 * server stops. Every event handler also forwards to the learned-recipe list and detail
 * schedulers.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.network.RecipeSearchRequestPacket;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "learnbyanalogy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecipeSearchRequestScheduler {
    /**
     * A request run at tick 10 holds later ones back until the counter reaches 15.
     */
    private static final long EXECUTION_INTERVAL_TICKS = 5L;
    /**
     * Keys are compared by identity; an entry is created on first submit and removed when empty.
     */
    private static final Map<MinecraftServer, ServerState> SERVER_STATES = new IdentityHashMap<>();

    private RecipeSearchRequestScheduler() {
    }

    public static void submit(final ServerPlayer player, final RecipeSearchRequestPacket packet) {
        final MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        final ServerState serverState = SERVER_STATES.computeIfAbsent(server, ignored -> new ServerState());
        final UUID playerId = player.m_20148_();
        final PlayerState playerState = serverState.players.get(playerId);
        final PendingRequest request = PendingRequest.from(packet);
        // A request arriving inside the interval replaces any earlier pending one, so only the
        // newest throttled request is ever run.
        if (playerState != null && serverState.currentTick - playerState.lastExecutionTick < EXECUTION_INTERVAL_TICKS) {
            playerState.pending = request;
            return;
        }

        // On success the player's interval restarts at the current tick with nothing pending; on
        // failure the player's state, and possibly the server's, is dropped.
        if (RecipeSearchRequestPacket.executeScheduled(player, request.toPacket(), false)) {
            serverState.players.put(playerId, new PlayerState(serverState.currentTick));
        } else {
            serverState.players.remove(playerId);
            removeServerStateIfEmpty(server, serverState);
        }
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = event.getServer();
        LearnedRecipeListRequestScheduler.onServerTick(server);
        LearnedRecipeDetailRequestScheduler.onServerTick(server);
        final ServerState serverState = SERVER_STATES.get(server);
        if (serverState == null) {
            return;
        }
        // The counter advances before the checks, so a request run by submit at tick t makes the
        // next one eligible when the counter reaches t+5.
        serverState.currentTick++;
        final Iterator<Map.Entry<UUID, PlayerState>> iterator = serverState.players.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, PlayerState> entry = iterator.next();
            final PlayerState playerState = entry.getValue();
            if (serverState.currentTick - playerState.lastExecutionTick < EXECUTION_INTERVAL_TICKS) {
                continue;
            }
            final PendingRequest pending = playerState.pending;
            // A player whose interval has passed with nothing pending is forgotten, so their next
            // submit runs at once.
            if (pending == null) {
                iterator.remove();
                continue;
            }
            // Pending is cleared before running, so a request that fails is not retried.
            playerState.pending = null;
            final ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // The player is looked up by UUID; if they are offline or the run fails, their state
            // is dropped.
            if (player != null
                    && RecipeSearchRequestPacket.executeScheduled(player, pending.toPacket(), true)) {
                playerState.lastExecutionTick = serverState.currentTick;
            } else {
                iterator.remove();
            }
        }
        removeServerStateIfEmpty(server, serverState);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Events whose entity is not a ServerPlayer are ignored by all three schedulers.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LearnedRecipeListRequestScheduler.onPlayerLoggedOut(player);
        LearnedRecipeDetailRequestScheduler.onPlayerLoggedOut(player);
        final MinecraftServer server = player.m_20194_();
        final ServerState serverState = server == null ? null : SERVER_STATES.get(server);
        if (serverState != null) {
            serverState.players.remove(player.m_20148_());
            removeServerStateIfEmpty(server, serverState);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        LearnedRecipeListRequestScheduler.onServerStopping(event.getServer());
        LearnedRecipeDetailRequestScheduler.onServerStopping(event.getServer());
        SERVER_STATES.remove(event.getServer());
    }

    private static void removeServerStateIfEmpty(final MinecraftServer server,
                                                 final ServerState serverState) {
        if (serverState.players.isEmpty()) {
            SERVER_STATES.remove(server);
        }
    }

    /**
     * currentTick counts END-phase ticks only since this state was created; a recreated state
     * starts again from 0.
     */
    private static final class ServerState {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private long currentTick;
    }

    private static final class PlayerState {
        private long lastExecutionTick;
        /**
         * Holds at most one waiting request; null means nothing is queued.
         */
        private PendingRequest pending;

        private PlayerState(final long lastExecutionTick) {
            this.lastExecutionTick = lastExecutionTick;
        }
    }

    /**
     * Copies the packet's fields so the stored request can later be rebuilt as a new packet
     * through toPacket.
     */
    private record PendingRequest(int containerId, long requestId, int page, int pageSize, String searchText) {
        private static PendingRequest from(final RecipeSearchRequestPacket packet) {
            return new PendingRequest(packet.containerId(), packet.requestId(), packet.page(),
                    packet.pageSize(), packet.searchText());
        }

        private RecipeSearchRequestPacket toPacket() {
            return new RecipeSearchRequestPacket(containerId, requestId, page, pageSize, searchText);
        }
    }
}
