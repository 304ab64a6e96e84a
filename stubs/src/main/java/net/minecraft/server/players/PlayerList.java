// Stand-in for Minecraft's PlayerList (net.minecraft.server.players); written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** Host: a player joins. */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Host: a player leaves; PlayerLoggedOutEvent is posted on the Forge bus first, as the game does. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        players.remove(player);
    }

    /** Host: online players. */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }
}
