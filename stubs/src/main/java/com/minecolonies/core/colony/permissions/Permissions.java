// Stand-in for MineColonies' Permissions (com.minecolonies.core.colony.permissions); written from the mod's callers.
package com.minecolonies.core.colony.permissions;

import com.minecolonies.api.colony.permissions.Action;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The actions each player may do in the colony. */
public class Permissions {
    private final Map<UUID, Set<Action>> granted = new HashMap<>();

    /** Host: grants or revokes an action for a player. */
    public void setPermission(UUID player, Action action, boolean allowed) {
        Set<Action> actions = granted.computeIfAbsent(player, id -> EnumSet.noneOf(Action.class));
        if (allowed) actions.add(action); else actions.remove(action);
    }

    public boolean hasPermission(UUID player, Action action) {
        return granted.getOrDefault(player, Set.of()).contains(action);
    }

    public boolean hasPermission(Player player, Action action) {
        return player instanceof ServerPlayer serverPlayer && hasPermission(serverPlayer.m_20148_(), action);
    }
}
