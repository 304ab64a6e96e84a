// Stand-in for Minecraft's Player (net.minecraft.world.entity.player); written from the mod's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player {
    /** The open menu; null stands for the player's own inventory menu. */
    public AbstractContainerMenu f_36096_;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private Level level;

    public Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public UUID m_20148_() {
        return profile.getId();
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** Host: back to the player's own inventory menu. */
    public void closeContainer() {
        f_36096_ = null;
    }
}
