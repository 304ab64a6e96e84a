/*
 * Client config screen with one toggle for the research-unlock requirement and a Done button. The
 * toggle changes only a pending copy that is seeded from config at init. Done writes that copy to
 * the config value, saves the common config and returns to the parent screen. Closing the screen
 * without Done leaves the saved config unchanged.
 */
package com.velvalix.learnbyanalogy.client;

import com.velvalix.learnbyanalogy.config.LearnByAnalogyConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LbaConfigScreen extends Screen {
    private final Screen parent;
    private boolean pendingResearchGate;

    public LbaConfigScreen(Screen parent) {
        super(Component.m_237119_());
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The pending value is seeded from the saved config every time init runs.
        this.pendingResearchGate = LearnByAnalogyConfig.requireResearchUnlock();
        rebuildConfigWidgets();
    }

    private void rebuildConfigWidgets() {
        // Widgets are cleared first so that each rebuild replaces the two buttons instead of
        // stacking them. The toggle calls this again to refresh its label.
        m_169413_();
        m_142416_(Button.m_253074_(researchButtonText(), button -> {
            pendingResearchGate = !pendingResearchGate;
            rebuildConfigWidgets();
        }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ / 2 - 10, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(LbaText.text("gui.learnbyanalogy.config.done"), button -> saveAndReturn())
            .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ / 2 + 22, 200, 20).m_253136_());
    }

    private Component researchButtonText() {
        return LbaText.text(this.pendingResearchGate
            ? "gui.learnbyanalogy.config.research.on"
            : "gui.learnbyanalogy.config.research.off");
    }

    private void saveAndReturn() {
        LearnByAnalogyConfig.REQUIRE_RESEARCH_UNLOCK.set(pendingResearchGate);
        LearnByAnalogyConfig.saveCommon();
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the title 46 pixels above centre, then super draws
        // the widgets on top.
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, LbaText.text("gui.learnbyanalogy.config.title"), this.f_96543_ / 2, this.f_96544_ / 2 - 46, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
