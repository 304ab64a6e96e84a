/*
 * Captures one saved dynamic recipe and converts it to and from NBT. It holds the recipe's
 * location (dimension, colony, building position, module), the recipe token, the primary output,
 * the grid size, the per-slot ingredient groups, and the game times when the recipe was created
 * and last updated. key() joins the locating fields and the token into one pipe-separated string.
 * load rebuilds a record with no checks. loadValidated requires the key strings and ids, positive
 * colony, module and output values, and a grid size of 2 or 3, and it passes groups and candidates
 * to their own loadValidated methods with one shared validation object.
 */
package com.velvalix.learnbyanalogy.saved;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public record DynamicRecipeRecord(int schemaVersion,
                                  ResourceLocation dimensionId,
                                  int colonyId,
                                  BlockPos buildingPos,
                                  int moduleRuntimeId,
                                  String moduleKey,
                                  String minecoloniesRecipeToken,
                                  CompoundTag minecoloniesRecipeTokenNbt,
                                  String minecoloniesRecipeTokenUuid,
                                  ResourceLocation originalRecipeId,
                                  ResourceLocation primaryOutputItemId,
                                  int primaryOutputCount,
                                  String primaryOutputDisplayName,
                                  int gridSize,
                                  List<DynamicIngredientGroup> ingredientGroups,
                                  long createdGameTime,
                                  long updatedGameTime) {
    /**
     * save writes each record's own schemaVersion field, and neither load method compares the
     * loaded value with this constant; the number is carried through as read.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String DIMENSION_ID = "dimensionId";
    private static final String COLONY_ID = "colonyId";
    private static final String BUILDING_X = "buildingX";
    private static final String BUILDING_Y = "buildingY";
    private static final String BUILDING_Z = "buildingZ";
    private static final String MODULE_RUNTIME_ID = "moduleRuntimeId";
    private static final String MODULE_KEY = "moduleKey";
    private static final String TOKEN = "minecoloniesRecipeToken";
    private static final String TOKEN_NBT = "minecoloniesRecipeTokenNbt";
    private static final String TOKEN_UUID = "minecoloniesRecipeTokenUuid";
    private static final String ORIGINAL_RECIPE_ID = "originalRecipeId";
    private static final String PRIMARY_OUTPUT_ITEM_ID = "primaryOutputItemId";
    private static final String PRIMARY_OUTPUT_COUNT = "primaryOutputCount";
    private static final String PRIMARY_OUTPUT_DISPLAY_NAME = "primaryOutputDisplayName";
    private static final String GRID_SIZE = "gridSize";
    private static final String INGREDIENT_GROUPS = "ingredientGroups";
    private static final String CREATED_GAME_TIME = "createdGameTime";
    private static final String UPDATED_GAME_TIME = "updatedGameTime";

    /**
     * A null token compound becomes an empty one, so save can call into it without a null check.
     */
    public DynamicRecipeRecord {
        ingredientGroups = List.copyOf(ingredientGroups);
        minecoloniesRecipeTokenNbt = minecoloniesRecipeTokenNbt == null ? new CompoundTag() : minecoloniesRecipeTokenNbt.m_6426_();
    }

    /**
     * Uses the record's own fields, so a record and a lookup built from the same raw values
     * through the static key produce equal strings.
     */
    public String key() {
        return key(dimensionId, colonyId, buildingPos, moduleRuntimeId, moduleKey, minecoloniesRecipeToken);
    }

    /**
     * Keeps createdGameTime and replaces only the update time; every other field passes through
     * the canonical constructor again.
     */
    public DynamicRecipeRecord withUpdatedGameTime(long updatedGameTime) {
        return withTimes(createdGameTime, updatedGameTime);
    }

    public DynamicRecipeRecord withTimes(long createdGameTime, long updatedGameTime) {
        return new DynamicRecipeRecord(schemaVersion, dimensionId, colonyId, buildingPos, moduleRuntimeId, moduleKey,
                minecoloniesRecipeToken, minecoloniesRecipeTokenNbt, minecoloniesRecipeTokenUuid,
                originalRecipeId, primaryOutputItemId, primaryOutputCount, primaryOutputDisplayName, gridSize,
                ingredientGroups, createdGameTime, updatedGameTime);
    }

    /**
     * The building position is stored as three separate ints, and the ids as strings via toString,
     * under the same keys both load methods read back. dimensionId, originalRecipeId,
     * primaryOutputItemId and buildingPos must be non-null, since methods are called on them here.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(SCHEMA_VERSION, schemaVersion);
        tag.m_128359_(DIMENSION_ID, dimensionId.toString());
        tag.m_128405_(COLONY_ID, colonyId);
        tag.m_128405_(BUILDING_X, buildingPos.m_123341_());
        tag.m_128405_(BUILDING_Y, buildingPos.m_123342_());
        tag.m_128405_(BUILDING_Z, buildingPos.m_123343_());
        tag.m_128405_(MODULE_RUNTIME_ID, moduleRuntimeId);
        tag.m_128359_(MODULE_KEY, moduleKey);
        tag.m_128359_(TOKEN, minecoloniesRecipeToken);
        tag.m_128365_(TOKEN_NBT, minecoloniesRecipeTokenNbt.m_6426_());
        tag.m_128359_(TOKEN_UUID, minecoloniesRecipeTokenUuid);
        tag.m_128359_(ORIGINAL_RECIPE_ID, originalRecipeId.toString());
        tag.m_128359_(PRIMARY_OUTPUT_ITEM_ID, primaryOutputItemId.toString());
        tag.m_128405_(PRIMARY_OUTPUT_COUNT, primaryOutputCount);
        tag.m_128359_(PRIMARY_OUTPUT_DISPLAY_NAME, primaryOutputDisplayName);
        tag.m_128405_(GRID_SIZE, gridSize);
        tag.m_128356_(CREATED_GAME_TIME, createdGameTime);
        tag.m_128356_(UPDATED_GAME_TIME, updatedGameTime);
        // Each group becomes its own compound, added in list order, so slot order survives a round
        // trip.
        ListTag groupsTag = new ListTag();
        for (DynamicIngredientGroup group : ingredientGroups) {
            groupsTag.add(group.save());
        }
        tag.m_128365_(INGREDIENT_GROUPS, groupsTag);
        return tag;
    }

    /**
     * Performs no validation: id strings go straight to the ResourceLocation constructor, which
     * throws on a malformed id, and groups come from the unchecked DynamicIngredientGroup.load.
     */
    public static DynamicRecipeRecord load(CompoundTag tag) {
        List<DynamicIngredientGroup> groups = new ArrayList<>();
        ListTag groupsTag = tag.m_128437_(INGREDIENT_GROUPS, 10);
        for (int i = 0; i < groupsTag.size(); i++) {
            groups.add(DynamicIngredientGroup.load(groupsTag.m_128728_(i)));
        }
        return new DynamicRecipeRecord(tag.m_128451_(SCHEMA_VERSION),
                new ResourceLocation(tag.m_128461_(DIMENSION_ID)),
                tag.m_128451_(COLONY_ID),
                new BlockPos(tag.m_128451_(BUILDING_X), tag.m_128451_(BUILDING_Y), tag.m_128451_(BUILDING_Z)),
                tag.m_128451_(MODULE_RUNTIME_ID),
                tag.m_128461_(MODULE_KEY),
                tag.m_128461_(TOKEN),
                tag.m_128469_(TOKEN_NBT),
                tag.m_128461_(TOKEN_UUID),
                new ResourceLocation(tag.m_128461_(ORIGINAL_RECIPE_ID)),
                new ResourceLocation(tag.m_128461_(PRIMARY_OUTPUT_ITEM_ID)),
                tag.m_128451_(PRIMARY_OUTPUT_COUNT),
                tag.m_128461_(PRIMARY_OUTPUT_DISPLAY_NAME),
                tag.m_128451_(GRID_SIZE),
                groups,
                tag.m_128454_(CREATED_GAME_TIME),
                tag.m_128454_(UPDATED_GAME_TIME));
    }

    /**
     * Returns null for the whole record when any of five required strings is missing or blank,
     * when an id fails to parse, when the numeric checks fail, or when no group survives. Only
     * groups and candidates are tallied on validation; a record-level rejection is not.
     */
    static DynamicRecipeRecord loadValidated(CompoundTag tag, DynamicRecipeSavedDataValidation validation) {
        String dimensionIdText = requiredString(tag, DIMENSION_ID);
        String moduleKey = requiredString(tag, MODULE_KEY);
        String token = requiredString(tag, TOKEN);
        String originalRecipeIdText = requiredString(tag, ORIGINAL_RECIPE_ID);
        String primaryOutputItemIdText = requiredString(tag, PRIMARY_OUTPUT_ITEM_ID);
        if (dimensionIdText == null || moduleKey == null || token == null || originalRecipeIdText == null || primaryOutputItemIdText == null) {
            return null;
        }
        ResourceLocation dimensionId = parseResourceLocation(dimensionIdText);
        ResourceLocation originalRecipeId = parseResourceLocation(originalRecipeIdText);
        ResourceLocation primaryOutputItemId = parseResourceLocation(primaryOutputItemIdText);
        int colonyId = tag.m_128451_(COLONY_ID);
        int moduleRuntimeId = tag.m_128451_(MODULE_RUNTIME_ID);
        int primaryOutputCount = tag.m_128451_(PRIMARY_OUTPUT_COUNT);
        int gridSize = tag.m_128451_(GRID_SIZE);
        // Example: colonyId 12, moduleRuntimeId 5, count 1 and gridSize 3 pass; gridSize 1 or
        // colonyId 0 returns null before any group is read, so none of its groups or candidates
        // are counted.
        if (dimensionId == null
                || originalRecipeId == null
                || primaryOutputItemId == null
                || colonyId <= 0
                || moduleRuntimeId <= 0
                || primaryOutputCount <= 0
                || (gridSize != 2 && gridSize != 3)) {
            return null;
        }
        // Groups with a repeated slot index are all kept and only raise a duplicate warning: two
        // groups for slot 4 give two entries and one warning.
        List<DynamicIngredientGroup> groups = new ArrayList<>();
        ListTag groupsTag = tag.m_128437_(INGREDIENT_GROUPS, 10);
        for (int i = 0; i < groupsTag.size(); i++) {
            DynamicIngredientGroup group = DynamicIngredientGroup.loadValidated(groupsTag.m_128728_(i), validation);
            if (group != null) {
                if (hasSlotIndex(groups, group.slotIndex())) {
                    validation.duplicateWarning();
                }
                groups.add(group);
            }
        }
        // A record with no usable group is dropped even when every other field passed.
        if (groups.isEmpty()) {
            return null;
        }
        // Schema version, building coordinates, token compound and UUID, display name and both
        // game times are taken as read, with no checks.
        return new DynamicRecipeRecord(tag.m_128451_(SCHEMA_VERSION),
                dimensionId,
                colonyId,
                new BlockPos(tag.m_128451_(BUILDING_X), tag.m_128451_(BUILDING_Y), tag.m_128451_(BUILDING_Z)),
                moduleRuntimeId,
                moduleKey,
                token,
                tag.m_128469_(TOKEN_NBT),
                tag.m_128461_(TOKEN_UUID),
                originalRecipeId,
                primaryOutputItemId,
                primaryOutputCount,
                tag.m_128461_(PRIMARY_OUTPUT_DISPLAY_NAME),
                gridSize,
                groups,
                tag.m_128454_(CREATED_GAME_TIME),
                tag.m_128454_(UPDATED_GAME_TIME));
    }

    /**
     * Returns null both when the key fails the presence check and when its value is blank, so
     * callers treat a missing string and a whitespace-only one the same.
     */
    private static String requiredString(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 8)) {
            return null;
        }
        String value = tag.m_128461_(key);
        return value.isBlank() ? null : value;
    }

    /**
     * Turns any RuntimeException from the ResourceLocation constructor into null, so a malformed
     * id rejects one record instead of aborting the whole load.
     */
    private static ResourceLocation parseResourceLocation(String value) {
        try {
            return new ResourceLocation(value);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Linear scan over the groups accepted so far, used only to decide whether to raise a
     * duplicate warning.
     */
    private static boolean hasSlotIndex(List<DynamicIngredientGroup> groups, int slotIndex) {
        for (DynamicIngredientGroup group : groups) {
            if (group.slotIndex() == slotIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts | between fields and commas between coordinates. For example, dimension
     * minecraft:overworld, colony 3, building (10, 64, -5), module 7, key k and token t give
     * minecraft:overworld|3|10,64,-5|7|k|t.
     */
    public static String key(ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId,
                             String moduleKey, String minecoloniesRecipeToken) {
        return dimensionId + "|" + colonyId + "|" + buildingPos.m_123341_() + "," + buildingPos.m_123342_() + ","
                + buildingPos.m_123343_() + "|" + moduleRuntimeId + "|" + moduleKey + "|" + minecoloniesRecipeToken;
    }
}
