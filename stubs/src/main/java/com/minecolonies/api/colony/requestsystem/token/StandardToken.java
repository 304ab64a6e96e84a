// Stand-in for MineColonies' StandardToken (com.minecolonies.api.colony.requestsystem.token); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem.token;

import java.util.UUID;

public final class StandardToken implements IToken<UUID> {
    private final UUID id;

    public StandardToken() { this(UUID.randomUUID()); }
    public StandardToken(UUID id) { this.id = id; }

    @Override public UUID getIdentifier() { return id; }
    @Override public boolean equals(Object o) { return o instanceof StandardToken t && t.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandardToken{id=" + id + "}"; }
}
