// Stand-in for MineColonies' StandardFactoryController (com.minecolonies.api.colony.requestsystem); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem;

import com.minecolonies.api.colony.requestsystem.token.StandardToken;

import net.minecraft.nbt.CompoundTag;

/** Serializes request-system objects; here only tokens. */
public final class StandardFactoryController {
    private static final StandardFactoryController INSTANCE = new StandardFactoryController();
    private static final String TYPE = "Type", ID = "Id";

    public static StandardFactoryController getInstance() { return INSTANCE; }

    /**
     * Anything but a StandardToken throws here; MineColonies' own controller serializes every type
     * that has a registered factory.
     */
    public CompoundTag serialize(Object object) {
        if (!(object instanceof StandardToken token)) throw new IllegalArgumentException("No factory for " + object);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TYPE, StandardToken.class.getName());
        tag.m_128359_(ID, token.getIdentifier().toString());
        return tag;
    }
}
