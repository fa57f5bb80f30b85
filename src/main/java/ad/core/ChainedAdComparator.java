/*
 * Sorts ad slots with loaded slots first, then by bid price, highest first, with null prices last.
 */
package ad.core;

import ad.report.AdSlot;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Uses SortKeyComparator first, then the bid price as tiebreaker
@SuppressWarnings("unchecked")
public final class ChainedAdComparator implements Comparator<AdSlot> {
    public final SortKeyComparator primaryComparator;

    public ChainedAdComparator(SortKeyComparator primary) {
        this.primaryComparator = primary;
    }

    @Override
    public int compare(AdSlot a, AdSlot b) {
        int primary = primaryComparator.compare(a, b);
        // Bid price only breaks ties left by the primary comparator.
        if (primary != 0) return primary;
        // Passing b before a makes higher bids sort first; a missing loader yields null, which is
        // ranked lowest.
        Double bidPrice1 = b.adLoader != null ? b.adLoader.bidPrice : null;
        Double bidPrice2 = a.adLoader != null ? a.adLoader.bidPrice : null;
        return ComparisonsKt.compareValues(bidPrice1, bidPrice2);
    }
}
