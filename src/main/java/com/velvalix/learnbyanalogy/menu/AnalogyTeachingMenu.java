/*
 * Carries the context of one teaching session: a colony id, dimension, building position, module
 * runtime id and module key. The menu has no slots. The server writes the context with
 * writeContext, and the client rebuilds the menu through fromNetwork, so both methods must agree
 * on field order and the 256-character limit on the key. The getters expose the context to the
 * screen and to the handlers that act on the menu.
 */
package com.velvalix.learnbyanalogy.menu;

import com.velvalix.learnbyanalogy.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AnalogyTeachingMenu extends AbstractContainerMenu
{
    private final int colonyId;
    private final ResourceLocation dimensionId;
    private final BlockPos buildingPos;
    private final int moduleRuntimeId;
    private final String moduleKey;

    public AnalogyTeachingMenu(
        final int containerId,
        final int colonyId,
        final ResourceLocation dimensionId,
        final BlockPos buildingPos,
        final int moduleRuntimeId,
        final String moduleKey
    )
    {
        super(ModMenus.ANALOGY_TEACHING.get(), containerId);
        this.colonyId = colonyId;
        this.dimensionId = dimensionId;
        this.buildingPos = buildingPos;
        this.moduleRuntimeId = moduleRuntimeId;
        this.moduleKey = moduleKey;
    }

    /**
     * Reads the fields in the order writeContext wrote them: int colony id, resource location,
     * block position, int module id, then a string of at most 256 characters.
     */
    public static AnalogyTeachingMenu fromNetwork(final int containerId, final Inventory inventory, final FriendlyByteBuf buffer)
    {
        return new AnalogyTeachingMenu(
            containerId,
            buffer.readInt(),
            buffer.m_130281_(),
            buffer.m_130135_(),
            buffer.readInt(),
            buffer.m_130136_(256)
        );
    }

    public static void writeContext(
        final FriendlyByteBuf buffer,
        final int colonyId,
        final ResourceLocation dimensionId,
        final BlockPos buildingPos,
        final int moduleRuntimeId,
        final String moduleKey
    )
    {
        buffer.writeInt(colonyId);
        buffer.m_130085_(dimensionId);
        buffer.m_130064_(buildingPos);
        buffer.writeInt(moduleRuntimeId);
        // A key longer than 256 characters breaks the write, because the read side accepts at most
        // that length.
        buffer.m_130072_(moduleKey, 256);
    }

    /**
     * Reports the menu as valid for any player, so distance or block changes never close it.
     */
    @Override
    public boolean m_6875_(final Player player)
    {
        return true;
    }

    /**
     * The menu has no slots, so shift-click transfer moves nothing and returns the empty stack.
     */
    @Override
    public ItemStack m_7648_(final Player player, final int index)
    {
        return ItemStack.f_41583_;
    }

    public int getColonyId()
    {
        return colonyId;
    }

    public ResourceLocation getDimensionId()
    {
        return dimensionId;
    }

    public BlockPos getBuildingPos()
    {
        return buildingPos;
    }

    public int getModuleRuntimeId()
    {
        return moduleRuntimeId;
    }

    public String getModuleKey()
    {
        return moduleKey;
    }
}
