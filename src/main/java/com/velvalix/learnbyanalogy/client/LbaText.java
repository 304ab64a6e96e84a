/*
 * Wraps one Component factory call so that GUI code builds text from a language key and its
 * arguments in one place.
 */
package com.velvalix.learnbyanalogy.client;

import net.minecraft.network.chat.Component;

public final class LbaText {
    private LbaText() {
    }

    public static Component text(String key, Object... args) {
        return Component.m_237110_(key, args);
    }
}
