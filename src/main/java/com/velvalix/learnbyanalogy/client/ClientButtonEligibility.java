/*
 * Client-side map of whether a building module's button is eligible, keyed by a pipe-joined
 * selector made of dimension, colony id, building position, module runtime id and module key.
 * apply records a value under that selector and get reads it back. clearSessionState empties the
 * map on disconnect and reports how many entries were dropped.
 */
package com.velvalix.learnbyanalogy.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ClientButtonEligibility {
    private static final Map<String, Boolean> STATES = new ConcurrentHashMap<>();

    private ClientButtonEligibility() {
    }

    public static String selector(ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId, String moduleKey) {
        return dimensionId + "|" + colonyId + "|" + buildingPos.m_121878_() + "|" + moduleRuntimeId + "|" + moduleKey;
    }

    public static void apply(ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId, String moduleKey, boolean eligible) {
        STATES.put(selector(dimensionId, colonyId, buildingPos, moduleRuntimeId, moduleKey), eligible);
    }

    public static int clearSessionState() {
        int clearedEntries = STATES.size();
        STATES.clear();
        return clearedEntries;
    }

    /**
     * A null result means no state was ever applied for this selector, which is distinct from an
     * applied false.
     */
    public static Boolean get(String selector) {
        return STATES.get(selector);
    }
}
