// Stand-in for BlockUI's ButtonHandler (com.ldtteam.blockui.controls); written from the mod's callers.
package com.ldtteam.blockui.controls;

@FunctionalInterface
public interface ButtonHandler {
    void onButtonClicked(Button button);
}
