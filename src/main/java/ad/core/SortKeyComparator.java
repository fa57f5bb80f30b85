/*
 * Sorts ad slots loaded first: b's flag goes first, and compareValues ranks false below true.
 */
package ad.core;

import ad.report.AdSlot;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders slots by isLoaded, descending
@SuppressWarnings("unchecked")
public final class SortKeyComparator implements Comparator<AdSlot> {
    @Override
    public int compare(AdSlot a, AdSlot b) {
        return ComparisonsKt.compareValues(b.isLoaded(), a.isLoaded());
    }
}
