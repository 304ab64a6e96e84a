/*
 * Attaches a marker (expected item id, token, slot index, cycle group) to preview ItemIcon
 * widgets, holding at most MAX_MARKED_ICONS icons. Keys are weak, so an icon no longer referenced
 * elsewhere can drop out without an explicit remove. clear empties the whole registry.
 */
package com.velvalix.learnbyanalogy.client;

import com.ldtteam.blockui.controls.ItemIcon;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class DynamicPreviewIconClipRegistry {
    public static final int MAX_MARKED_ICONS = 64;
    private static final Map<ItemIcon, Marker> MARKED = Collections.synchronizedMap(new WeakHashMap<>());

    public record Marker(String expectedItemId, String token, int displaySlotIndex, int cycleGroupId) {
    }

    private DynamicPreviewIconClipRegistry() {
    }

    public static void clear() {
        MARKED.clear();
    }

    public static boolean mark(ItemIcon icon, String expectedItemId, String token, int displaySlotIndex, int cycleGroupId) {
        if (icon == null) return false;
        // The check and the put must happen as one step, so the map's own lock is held across
        // both; synchronizedMap alone makes only single calls atomic.
        synchronized (MARKED) {
            // Replacing the marker of an already-marked icon always succeeds, even at the cap.
            // Only a new icon is refused once 64 icons are held.
            if (MARKED.containsKey(icon)) {
                MARKED.put(icon, new Marker(expectedItemId, token, displaySlotIndex, cycleGroupId));
                return true;
            }
            if (MARKED.size() >= MAX_MARKED_ICONS) return false;
            MARKED.put(icon, new Marker(expectedItemId, token, displaySlotIndex, cycleGroupId));
            return true;
        }
    }

    public static Marker marker(ItemIcon icon) {
        return icon == null ? null : MARKED.get(icon);
    }
}
