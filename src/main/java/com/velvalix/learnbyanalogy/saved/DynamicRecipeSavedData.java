/*
 * Keeps dynamic recipe records in one positional list and answers lookups through four derived
 * indexes that store positions into that list. load rebuilds the list and the indexes from NBT,
 * tallying problems in a DynamicRecipeSavedDataValidation. m_7176_ writes the list back, leaving
 * out any record whose save throws. putOrUpdate is the only public method here that changes
 * records: it replaces a record in place or appends and indexes a new one, then calls m_77762_.
 * Every lookup relies on index values being valid positions, and putOrUpdate rebuilds all indexes
 * when it finds a stale exact entry.
 */
package com.velvalix.learnbyanalogy.saved;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * In-memory and NBT-persisted index of dynamic recipe records.
 */
public class DynamicRecipeSavedData extends SavedData {
    /**
     * Name that get passes to m_164861_, together with load and the no-argument constructor as the
     * two factories.
     */
    public static final String DATA_NAME = "learnbyanalogy_dynamic_recipes";
    private static final String LOG_PREFIX = "[LearnByAnalogy][SavedData]";
    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String RECORDS = "records";
    /**
     * Static, so each warning is logged at most once per class load across all instances, guarded
     * by compareAndSet.
     */
    private static final AtomicBoolean SERIALIZATION_WARNING_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean INDEX_RECOVERY_WARNING_LOGGED = new AtomicBoolean();

    /**
     * Canonical store that the indexes below point into by position, so entries are only appended
     * or replaced in place and no method here removes or reorders them.
     */
    private final List<DynamicRecipeRecord> records = new ArrayList<>();
    /**
     * Each value is a position, or, once two or more records share the exact key, a negative code
     * from encodeAmbiguousRecordIndex that still holds the first position.
     */
    private final Map<ExactRecordKey, Integer> exactRecordIndexes = new HashMap<>();
    /**
     * The first record indexed under a stable key wins because indexRecord uses putIfAbsent, so
     * later duplicates are not returned by findStable.
     */
    private final Map<StableRecordKey, Integer> stableRecordIndexes = new HashMap<>();
    /**
     * Positions of every record in a module scope, kept in the order they were indexed.
     */
    private final Map<ModuleScopeKey, List<Integer>> moduleScopeIndexes = new HashMap<>();
    /**
     * Module scopes without moduleRuntimeId, which let hasRecordsForModuleContext match records
     * whatever their runtime id.
     */
    private final Set<StableModuleScopeKey> stableModuleScopes = new HashSet<>();

    public static DynamicRecipeSavedData get(ServerLevel level) {
        // Data is fetched from the level returned by m_7654_().m_129783_(), not from the level
        // passed in, and the debug log reports both dimensions.
        ServerLevel storageLevel = level.m_7654_().m_129783_();
        DynamicRecipeSavedData data = storageLevel.m_8895_().m_164861_(
                DynamicRecipeSavedData::load,
                DynamicRecipeSavedData::new,
                DATA_NAME);
        if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
            log("get dimension={} storageDimension={} recordsLoadedCount={}",
                    level.m_46472_().m_135782_(), storageLevel.m_46472_().m_135782_(), data.size());
        }
        return data;
    }

    /**
     * Duplicates by exact or stable key are only counted, not dropped, so one record can add two
     * duplicate warnings. Any RuntimeException from a tag counts it as skipped and as an
     * exception, and the loop moves on to the next tag. The summary is logged once after all tags
     * are read.
     */
    public static DynamicRecipeSavedData load(CompoundTag tag) {
        DynamicRecipeSavedData data = new DynamicRecipeSavedData();
        ListTag recordTags = tag.m_128437_(RECORDS, 10);
        DynamicRecipeSavedDataValidation validation = new DynamicRecipeSavedDataValidation();
        for (int index = 0; index < recordTags.size(); index++) {
            validation.recordSeen();
            try {
                DynamicRecipeRecord record = DynamicRecipeRecord.loadValidated(recordTags.m_128728_(index), validation);
                if (record == null) {
                    validation.recordSkipped();
                    continue;
                }
                if (data.exactRecordIndexes.containsKey(ExactRecordKey.from(record))) {
                    validation.duplicateWarning();
                }
                if (data.stableRecordIndexes.containsKey(StableRecordKey.from(record))) {
                    validation.duplicateWarning();
                }
                // Indexed before the append, so records.size() at this point is the new record's
                // position.
                data.indexRecord(record, data.records.size());
                data.records.add(record);
                validation.recordAccepted();
            } catch (RuntimeException exception) {
                validation.recordSkipped();
                validation.recordException();
            }
        }
        validation.logSummary();
        return data;
    }

    public void putOrUpdate(DynamicRecipeRecord record) {
        ExactRecordKey exactKey = ExactRecordKey.from(record);
        Integer encodedRecordIndex = exactRecordIndexes.get(exactKey);
        // Decoding lets an ambiguous entry still yield its first position, e.g. -5 gives 3.
        int recordIndex = encodedRecordIndex == null ? -1 : primaryRecordIndex(encodedRecordIndex);
        // An entry is stale if its position is out of range or the record stored there has a
        // different exact key. In that case every index is rebuilt from records and the lookup is
        // repeated.
        if (encodedRecordIndex != null
                && (recordIndex < 0 || recordIndex >= records.size()
                || !ExactRecordKey.from(records.get(recordIndex)).equals(exactKey))) {
            rebuildIndexes();
            encodedRecordIndex = exactRecordIndexes.get(exactKey);
            recordIndex = encodedRecordIndex == null ? -1 : primaryRecordIndex(encodedRecordIndex);
            if (INDEX_RECOVERY_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn("{} index inconsistency recovered by rebuild", LOG_PREFIX);
            }
        }
        // Replaces in place and keeps the stored createdGameTime. ExactRecordKey contains every
        // field of the other three keys, so the replacement leaves all index entries valid without
        // reindexing. For an ambiguous key only the first matching record is replaced.
        if (encodedRecordIndex != null) {
            DynamicRecipeRecord existing = records.get(recordIndex);
            records.set(recordIndex, record.withTimes(existing.createdGameTime(), record.updatedGameTime()));
            m_77762_();
            if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
                logRecord("updated", record.key(), record);
            }
            return;
        }

        // New exact key: append, then index at the last position.
        records.add(record);
        indexRecord(record, records.size() - 1);
        m_77762_();
        if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
            logRecord("saved", record.key(), record);
        }
    }

    /**
     * Returns the first matching record even for an ambiguous key, and does not check that the
     * stored record still carries the key. findExact distinguishes those cases.
     */
    public Optional<DynamicRecipeRecord> find(ResourceLocation dimensionId,
                                              int colonyId,
                                              BlockPos buildingPos,
                                              int moduleRuntimeId,
                                              String moduleKey,
                                              String minecoloniesRecipeToken) {
        Integer encodedRecordIndex = exactRecordIndexes.get(new ExactRecordKey(
                dimensionId, colonyId, buildingPos.m_121878_(), moduleRuntimeId, moduleKey, minecoloniesRecipeToken));
        if (encodedRecordIndex == null) {
            return Optional.empty();
        }
        int recordIndex = primaryRecordIndex(encodedRecordIndex);
        return recordIndex >= 0 && recordIndex < records.size()
                ? Optional.of(records.get(recordIndex))
                : Optional.empty();
    }

    public ExactLookupResult findExact(ResourceLocation dimensionId,
                                       int colonyId,
                                       BlockPos buildingPos,
                                       int moduleRuntimeId,
                                       String moduleKey,
                                       String minecoloniesRecipeToken) {
        ExactRecordKey key = new ExactRecordKey(
                dimensionId, colonyId, buildingPos.m_121878_(), moduleRuntimeId, moduleKey, minecoloniesRecipeToken);
        Integer recordIndex = exactRecordIndexes.get(key);
        if (recordIndex == null) {
            return ExactLookupResult.notFound();
        }
        // Checked before the range test, because ambiguous codes are negative and would otherwise
        // be reported as CORRUPT.
        if (isAmbiguousRecordIndex(recordIndex)) {
            return ExactLookupResult.ambiguous();
        }
        // An out-of-range position, or a stored record with a different exact key, is reported as
        // CORRUPT without rebuilding, unlike in putOrUpdate.
        if (recordIndex < 0 || recordIndex >= records.size()) {
            return ExactLookupResult.corrupt();
        }
        DynamicRecipeRecord record = records.get(recordIndex);
        return ExactRecordKey.from(record).equals(key)
                ? ExactLookupResult.exact(record)
                : ExactLookupResult.corrupt();
    }

    /**
     * Returns the first record indexed under this key, ignoring moduleRuntimeId.
     */
    public Optional<DynamicRecipeRecord> findStable(ResourceLocation dimensionId,
                                                    int colonyId,
                                                    BlockPos buildingPos,
                                                    String moduleKey,
                                                    String minecoloniesRecipeToken) {
        Integer recordIndex = stableRecordIndexes.get(new StableRecordKey(
                dimensionId, colonyId, buildingPos.m_121878_(), moduleKey, minecoloniesRecipeToken));
        return recordIndex == null ? Optional.empty() : Optional.of(records.get(recordIndex));
    }

    /**
     * Returns an immutable snapshot in indexing order, or an empty list when the scope has no
     * entry.
     */
    public List<DynamicRecipeRecord> listForModule(ResourceLocation dimensionId,
                                                   int colonyId,
                                                   BlockPos buildingPos,
                                                   int moduleRuntimeId,
                                                   String moduleKey) {
        List<Integer> recordIndexes = moduleScopeIndexes.get(new ModuleScopeKey(
                dimensionId, colonyId, buildingPos.m_121878_(), moduleRuntimeId, moduleKey));
        if (recordIndexes == null || recordIndexes.isEmpty()) {
            return List.of();
        }
        List<DynamicRecipeRecord> scopedRecords = new ArrayList<>(recordIndexes.size());
        for (int recordIndex : recordIndexes) {
            scopedRecords.add(records.get(recordIndex));
        }
        return List.copyOf(scopedRecords);
    }

    /**
     * True when a record matches the full scope, or when any record matches dimension, colony,
     * position and moduleKey under any moduleRuntimeId.
     */
    public boolean hasRecordsForModuleContext(ResourceLocation dimensionId,
                                              int colonyId,
                                              BlockPos buildingPos,
                                              int moduleRuntimeId,
                                              String moduleKey) {
        return moduleScopeIndexes.containsKey(new ModuleScopeKey(
                        dimensionId, colonyId, buildingPos.m_121878_(), moduleRuntimeId, moduleKey))
                || stableModuleScopes.contains(new StableModuleScopeKey(
                dimensionId, colonyId, buildingPos.m_121878_(), moduleKey));
    }

    /**
     * Read-only view of the live list, so it reflects later putOrUpdate changes.
     */
    public List<DynamicRecipeRecord> listAll() {
        return Collections.unmodifiableList(records);
    }

    public int size() {
        return records.size();
    }

    /**
     * Writes schemaVersion 1 and the records list, which load does not check. A record whose save
     * throws is left out and counted, and the first failure's key and exception class name go into
     * a warning logged at most once per class load.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(SCHEMA_VERSION, 1);
        ListTag recordTags = new ListTag();
        int skippedRecords = 0;
        String firstRecordKey = "";
        String firstFailureType = "";
        for (DynamicRecipeRecord record : records) {
            try {
                recordTags.add(record.save());
            } catch (RuntimeException exception) {
                skippedRecords++;
                if (firstRecordKey.isEmpty()) {
                    firstRecordKey = record.key();
                    firstFailureType = exception.getClass().getName();
                }
            }
        }
        if (skippedRecords > 0 && SERIALIZATION_WARNING_LOGGED.compareAndSet(false, true)) {
            LearnByAnalogyMod.LOGGER.warn(
                    "{} serialization failures skipped count={} firstRecordKey={} firstType={}",
                    LOG_PREFIX, skippedRecords, firstRecordKey, firstFailureType);
        }
        tag.m_128365_(RECORDS, recordTags);
        return tag;
    }

    /**
     * Clears all four indexes and re-adds every record at its current position, giving the same
     * index state that load builds.
     */
    private void rebuildIndexes() {
        exactRecordIndexes.clear();
        stableRecordIndexes.clear();
        moduleScopeIndexes.clear();
        stableModuleScopes.clear();
        for (int index = 0; index < records.size(); index++) {
            indexRecord(records.get(index), index);
        }
    }

    /**
     * A second record with the same exact key turns the stored position p into -p-2, and further
     * duplicates leave that code unchanged, so the first position is kept. For example, positions
     * 0 then 4 store -2, which primaryRecordIndex maps back to 0.
     */
    private void indexRecord(DynamicRecipeRecord record, int index) {
        exactRecordIndexes.merge(ExactRecordKey.from(record), index,
                (existingIndex, ignoredIndex) -> isAmbiguousRecordIndex(existingIndex)
                        ? existingIndex : encodeAmbiguousRecordIndex(existingIndex));
        stableRecordIndexes.putIfAbsent(StableRecordKey.from(record), index);
        moduleScopeIndexes.computeIfAbsent(ModuleScopeKey.from(record), ignored -> new ArrayList<>()).add(index);
        stableModuleScopes.add(StableModuleScopeKey.from(record));
    }

    /**
     * candidateCount sums the candidates over all ingredient groups, e.g. groups of 2 and 3 give
     * 5.
     */
    private static void logRecord(String action, String key, DynamicRecipeRecord record) {
        int candidateCount = record.ingredientGroups().stream()
                .mapToInt(group -> group.candidates().size())
                .sum();
        log("{} dynamic record key={} recipeId={} tokenShort={} ingredientGroupCount={} candidateCount={}",
                action,
                key,
                record.originalRecipeId(),
                shortToken(record.minecoloniesRecipeToken()),
                record.ingredientGroups().size(),
                candidateCount);
    }

    private static void log(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(LOG_PREFIX + " " + message, arguments);
    }

    /**
     * Null or empty becomes "empty". Tokens longer than 36 characters are cut to their first 36
     * plus "...", so a 40-character token logs as 39 characters.
     */
    public static String shortToken(String token) {
        if (token == null || token.isEmpty()) {
            return "empty";
        }
        return token.length() <= 36 ? token : token.substring(0, 36) + "...";
    }

    /**
     * buildingPos is held as the long from m_121878_, so equality and hashing work on a primitive
     * value.
     */
    private record ExactRecordKey(
            ResourceLocation dimensionId,
            int colonyId,
            long buildingPos,
            int moduleRuntimeId,
            String moduleKey,
            String minecoloniesRecipeToken) {
        private static ExactRecordKey from(DynamicRecipeRecord record) {
            return new ExactRecordKey(record.dimensionId(), record.colonyId(), record.buildingPos().m_121878_(),
                    record.moduleRuntimeId(), record.moduleKey(), record.minecoloniesRecipeToken());
        }
    }

    private record StableRecordKey(
            ResourceLocation dimensionId,
            int colonyId,
            long buildingPos,
            String moduleKey,
            String minecoloniesRecipeToken) {
        private static StableRecordKey from(DynamicRecipeRecord record) {
            return new StableRecordKey(record.dimensionId(), record.colonyId(), record.buildingPos().m_121878_(),
                    record.moduleKey(), record.minecoloniesRecipeToken());
        }
    }

    private record ModuleScopeKey(
            ResourceLocation dimensionId,
            int colonyId,
            long buildingPos,
            int moduleRuntimeId,
            String moduleKey) {
        private static ModuleScopeKey from(DynamicRecipeRecord record) {
            return new ModuleScopeKey(record.dimensionId(), record.colonyId(), record.buildingPos().m_121878_(),
                    record.moduleRuntimeId(), record.moduleKey());
        }
    }

    private record StableModuleScopeKey(
            ResourceLocation dimensionId,
            int colonyId,
            long buildingPos,
            String moduleKey) {
        private static StableModuleScopeKey from(DynamicRecipeRecord record) {
            return new StableModuleScopeKey(record.dimensionId(), record.colonyId(), record.buildingPos().m_121878_(),
                    record.moduleKey());
        }
    }

    public enum ExactLookupStatus {
        NOT_FOUND,
        EXACT,
        AMBIGUOUS,
        CORRUPT
    }

    /**
     * record is null for every status except EXACT.
     */
    public record ExactLookupResult(ExactLookupStatus status, DynamicRecipeRecord record) {
        private static ExactLookupResult notFound() {
            return new ExactLookupResult(ExactLookupStatus.NOT_FOUND, null);
        }

        private static ExactLookupResult exact(DynamicRecipeRecord record) {
            return new ExactLookupResult(ExactLookupStatus.EXACT, record);
        }

        private static ExactLookupResult ambiguous() {
            return new ExactLookupResult(ExactLookupStatus.AMBIGUOUS, null);
        }

        private static ExactLookupResult corrupt() {
            return new ExactLookupResult(ExactLookupStatus.CORRUPT, null);
        }
    }

    /**
     * Non-negative values are plain positions.
     */
    private static boolean isAmbiguousRecordIndex(int encodedRecordIndex) {
        return encodedRecordIndex < 0;
    }

    // Ambiguous entries are stored as negative values that still encode the first matching index.
    private static int encodeAmbiguousRecordIndex(int primaryRecordIndex) {
        return -primaryRecordIndex - 2;
    }

    /**
     * Inverse of encodeAmbiguousRecordIndex, computed as -e-2: -2 gives 0 and -5 gives 3, while
     * plain positions are returned unchanged.
     */
    private static int primaryRecordIndex(int encodedRecordIndex) {
        return isAmbiguousRecordIndex(encodedRecordIndex)
                ? -encodedRecordIndex - 2
                : encodedRecordIndex;
    }
}
