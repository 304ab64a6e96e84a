/*
 * Throttles learned-recipe detail requests so each player has at most one executed every 10 ticks
 * of this scheduler; a request that arrives inside that window waits, and only the latest one is
 * kept. submit runs a request at once when the player is outside the window and stores it
 * otherwise. onServerTick advances the per-server tick counter and runs any stored request whose
 * window has passed. Player entries are dropped once they have nothing pending, fail to execute or
 * log out. Server entries go when they have no players left or the server stops.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailRequestPacket;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LearnedRecipeDetailRequestScheduler {
    private static final long INTERVAL_TICKS = 10L;
    /**
     * Servers are keyed by reference identity, not by equals.
     */
    private static final Map<MinecraftServer, ServerState> SERVER_STATES = new IdentityHashMap<>();

    private LearnedRecipeDetailRequestScheduler() {
    }

    public static void submit(ServerPlayer player, LearnedRecipeDetailRequestPacket packet) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Created on demand; it can be removed again below if the immediate execution fails.
        ServerState serverState = SERVER_STATES.computeIfAbsent(server, ignored -> new ServerState());
        UUID playerId = player.m_20148_();
        PlayerState playerState = serverState.players.get(playerId);
        PendingRequest request = PendingRequest.from(packet);
        // Example: the last execution was at tick 20 and a request arrives at tick 25; since 5 <
        // 10 it is stored, overwriting any earlier stored request, and onServerTick runs it at
        // tick 30.
        if (playerState != null && serverState.currentTick - playerState.lastExecutionTick < INTERVAL_TICKS) {
            playerState.pending = request;
            return;
        }

        // The final argument is false on this immediate path and true on the tick path.
        if (LearnedRecipeDetailRequestPacket.executeScheduled(server, player, request.containerId(), request.selectorToken(), false)) {
            // Replaces any existing entry, which restarts the player's window at the current tick.
            serverState.players.put(playerId, new PlayerState(serverState.currentTick));
        } else {
            // After a failed execution the player keeps no window, so their next request runs
            // immediately.
            serverState.players.remove(playerId);
            removeServerStateIfEmpty(server, serverState);
        }
    }

    public static void onServerTick(MinecraftServer server) {
        ServerState serverState = SERVER_STATES.get(server);
        if (serverState == null) {
            return;
        }
        // Advances only here, so a window counts calls to onServerTick rather than elapsed time.
        serverState.currentTick++;
        Iterator<Map.Entry<UUID, PlayerState>> iterator = serverState.players.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            PlayerState playerState = entry.getValue();
            if (serverState.currentTick - playerState.lastExecutionTick < INTERVAL_TICKS) {
                continue;
            }
            PendingRequest pending = playerState.pending;
            // The window has passed with nothing stored, so the entry is dropped and the player's
            // next submit runs immediately.
            if (pending == null) {
                iterator.remove();
                continue;
            }
            // Cleared before executing, so a stored request runs at most once even if it fails.
            playerState.pending = null;
            // Looked up by UUID; null when the player is no longer on the server, and the entry is
            // then dropped.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !LearnedRecipeDetailRequestPacket.executeScheduled(
                    server,
                    player,
                    pending.containerId(),
                    pending.selectorToken(),
                    true)) {
                iterator.remove();
                continue;
            }
            // Restarts the window, so a player who keeps sending gets one execution every 10
            // ticks.
            playerState.lastExecutionTick = serverState.currentTick;
        }
        // Checked after the loop, so it sees the result of every removal made in this tick.
        removeServerStateIfEmpty(server, serverState);
    }

    public static void onPlayerLoggedOut(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ServerState serverState = server == null ? null : SERVER_STATES.get(server);
        if (serverState != null) {
            serverState.players.remove(player.m_20148_());
            removeServerStateIfEmpty(server, serverState);
        }
    }

    /**
     * Discards every player entry for the server, including stored requests, without running them.
     */
    public static void onServerStopping(MinecraftServer server) {
        SERVER_STATES.remove(server);
    }

    private static void removeServerStateIfEmpty(MinecraftServer server, ServerState serverState) {
        if (serverState.players.isEmpty()) {
            SERVER_STATES.remove(server);
        }
    }

    private record PendingRequest(int containerId, String selectorToken) {
        private static PendingRequest from(LearnedRecipeDetailRequestPacket packet) {
            return new PendingRequest(packet.containerId(), packet.selectorToken());
        }
    }

    private static final class ServerState {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        /**
         * Ticks counted since this state was created, starting at 0. Removing an empty state
         * resets the count, which does no harm because no windows remain.
         */
        private long currentTick;
    }

    private static final class PlayerState {
        private long lastExecutionTick;
        /**
         * The most recent deferred request, or null when none is waiting.
         */
        private PendingRequest pending;

        private PlayerState(long lastExecutionTick) {
            this.lastExecutionTick = lastExecutionTick;
        }
    }
}
