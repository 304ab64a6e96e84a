/*
 * Tallies what happens while load reads stored records: records, ingredient groups and candidates
 * seen or dropped, counts forced positive, duplicate keys and exceptions. load creates a fresh
 * instance, passes it to DynamicRecipeRecord.loadValidated for each tag, and calls logSummary once
 * at the end. Every counter only grows and stops at Integer.MAX_VALUE.
 */
package com.velvalix.learnbyanalogy.saved;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;

final class DynamicRecipeSavedDataValidation {
    private static final String MARKER = "DynamicRecipeSavedDataValidationSummary";

    private int recordsSeen;
    private int recordsAccepted;
    private int recordsSkipped;
    private int groupsSeen;
    private int groupsDropped;
    private int candidatesSeen;
    private int candidatesDropped;
    private int countsNormalized;
    private int duplicateWarnings;
    private int recordExceptions;

    void recordSeen() {
        recordsSeen = increment(recordsSeen);
    }

    void recordAccepted() {
        recordsAccepted = increment(recordsAccepted);
    }

    void recordSkipped() {
        recordsSkipped = increment(recordsSkipped);
    }

    void groupSeen() {
        groupsSeen = increment(groupsSeen);
    }

    void groupDropped() {
        groupsDropped = increment(groupsDropped);
    }

    void candidateSeen() {
        candidatesSeen = increment(candidatesSeen);
    }

    void candidateDropped() {
        candidatesDropped = increment(candidatesDropped);
    }

    /**
     * A positive count is returned unchanged. Zero or a negative count becomes 1 and is tallied,
     * e.g. 0 gives 1 and -3 gives 1.
     */
    int normalizePositiveCount(int count) {
        if (count > 0) {
            return count;
        }
        countsNormalized = increment(countsNormalized);
        return 1;
    }

    void duplicateWarning() {
        duplicateWarnings = increment(duplicateWarnings);
    }

    void recordException() {
        recordExceptions = increment(recordExceptions);
    }

    /**
     * Logs all ten counters in one line. It logs at warn when any anomaly counter is nonzero, and
     * otherwise at debug only when debug is enabled.
     */
    void logSummary() {
        String message = MARKER
                + " recordsSeen={} recordsAccepted={} recordsSkipped={}"
                + " groupsSeen={} groupsDropped={} candidatesSeen={}"
                + " candidatesDropped={} countsNormalized={} duplicateWarnings={}"
                + " recordExceptions={}";
        Object[] arguments = new Object[]{
                recordsSeen, recordsAccepted, recordsSkipped, groupsSeen, groupsDropped, candidatesSeen,
                candidatesDropped, countsNormalized, duplicateWarnings, recordExceptions
        };
        if (hasAnomalies()) {
            LearnByAnalogyMod.LOGGER.warn(message, arguments);
        } else if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
            LearnByAnalogyMod.LOGGER.debug(message, arguments);
        }
    }

    /**
     * The seen and accepted counters are not anomalies; every other counter counts as one when it
     * is nonzero.
     */
    private boolean hasAnomalies() {
        return recordsSkipped != 0
                || groupsDropped != 0
                || candidatesDropped != 0
                || countsNormalized != 0
                || duplicateWarnings != 0
                || recordExceptions != 0;
    }

    // Saturates at Integer.MAX_VALUE instead of overflowing.
    private static int increment(int value) {
        return value == Integer.MAX_VALUE ? value : value + 1;
    }
}
