/*
 * Rate-limits learned-recipe list requests per player: one runs immediately, and any that arrive
 * within the next 10 scheduler ticks collapse into a single stored request. A stored request runs
 * on the first tick where the window has passed. Each request is identified by its container id
 * and a numeric request id. State lives in a per-server map keyed by server identity. An entry
 * disappears when its player has nothing waiting, fails to execute, is offline at run time or logs
 * out; a whole server's entry disappears when it is empty or the server stops.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.network.LearnedRecipeListRequestPacket;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LearnedRecipeListRequestScheduler {
    private static final long INTERVAL_TICKS = 10L;
    private static final Map<MinecraftServer, ServerState> SERVER_STATES = new IdentityHashMap<>();

    private LearnedRecipeListRequestScheduler() {
    }

    public static void submit(ServerPlayer player, LearnedRecipeListRequestPacket packet) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Made lazily per server; a failed first execution can remove it straight away.
        ServerState serverState = SERVER_STATES.computeIfAbsent(server, ignored -> new ServerState());
        UUID playerId = player.m_20148_();
        PlayerState playerState = serverState.players.get(playerId);
        PendingRequest request = PendingRequest.from(packet);
        // Example: the last run was at tick 40 and a request arrives at tick 47; since 7 < 10 it
        // is stored, replacing any earlier one, and runs when the counter reaches 50.
        if (playerState != null && serverState.currentTick - playerState.lastExecutionTick < INTERVAL_TICKS) {
            playerState.pending = request;
            return;
        }

        // Runs with false as the final argument; the tick path passes true.
        if (LearnedRecipeListRequestPacket.executeScheduled(server, player, request.containerId(), request.requestId(), false)) {
            // A fresh entry starts the window at the current tick and carries nothing pending.
            serverState.players.put(playerId, new PlayerState(serverState.currentTick));
        } else {
            // Failure leaves no window behind, so a retry is not delayed.
            serverState.players.remove(playerId);
            removeServerStateIfEmpty(server, serverState);
        }
    }

    public static void onServerTick(MinecraftServer server) {
        ServerState serverState = SERVER_STATES.get(server);
        if (serverState == null) {
            return;
        }
        // This is the only place the counter moves, so windows are measured in calls to this
        // method.
        serverState.currentTick++;
        Iterator<Map.Entry<UUID, PlayerState>> iterator = serverState.players.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            PlayerState playerState = entry.getValue();
            if (serverState.currentTick - playerState.lastExecutionTick < INTERVAL_TICKS) {
                continue;
            }
            PendingRequest pending = playerState.pending;
            // Nothing is waiting once the window has passed, so the player is forgotten until they
            // submit again.
            if (pending == null) {
                iterator.remove();
                continue;
            }
            // Cleared first so the request cannot run twice, whatever the execution returns.
            playerState.pending = null;
            // Null for an offline UUID, which drops the entry.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !LearnedRecipeListRequestPacket.executeScheduled(
                    server,
                    player,
                    pending.containerId(),
                    pending.requestId(),
                    true)) {
                iterator.remove();
                continue;
            }
            // A stored request that succeeds opens a new 10-tick window.
            playerState.lastExecutionTick = serverState.currentTick;
        }
        // The server entry is removed only after every player has been visited.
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
     * Stored requests for this server are discarded without running.
     */
    public static void onServerStopping(MinecraftServer server) {
        SERVER_STATES.remove(server);
    }

    private static void removeServerStateIfEmpty(MinecraftServer server, ServerState serverState) {
        if (serverState.players.isEmpty()) {
            SERVER_STATES.remove(server);
        }
    }

    private record PendingRequest(int containerId, long requestId) {
        private static PendingRequest from(LearnedRecipeListRequestPacket packet) {
            return new PendingRequest(packet.containerId(), packet.requestId());
        }
    }

    private static final class ServerState {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        /**
         * Starts at 0 each time the server's state is created.
         */
        private long currentTick;
    }

    private static final class PlayerState {
        private long lastExecutionTick;
        /**
         * The last request received inside the window, or null.
         */
        private PendingRequest pending;

        private PlayerState(long lastExecutionTick) {
            this.lastExecutionTick = lastExecutionTick;
        }
    }
}
