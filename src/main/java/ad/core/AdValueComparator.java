/*
 * Sorts ad slots by loader bid price, highest first; slots without a loader get null, which
 * Kotlin's compareValues ranks below any price, so they sort last.
 */
package ad.core;

import ad.report.AdSlot;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders slots by the bid price of their loader, descending
@SuppressWarnings("unchecked")
public final class AdValueComparator implements Comparator<AdSlot> {
    @Override
    public int compare(AdSlot a, AdSlot b) {
        Double bidPrice1 = b.adLoader != null ? b.adLoader.bidPrice : null;
        Double bidPrice2 = a.adLoader != null ? a.adLoader.bidPrice : null;
        return ComparisonsKt.compareValues(bidPrice1, bidPrice2);
    }
}
