/*
 * Exposes the private moduleView field of AbstractModuleWindow through a getter, so code outside
 * the window can read the building module view it shows.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.core.client.gui.AbstractModuleWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractModuleWindow.class)
public interface AbstractModuleWindowAccessor {
    @Accessor("moduleView")
    IBuildingModuleView learnbyanalogy$getModuleView();
}
