/*
 * Orders catalogue offers by ascending revenue. Ties are broken by priority, then by secondary
 * priority, then by whether an attachment is present.
 */
package pellevan.saykit.ads;

import java.util.Comparator;

public final class RevenueComparator implements Comparator<CatalogueOffer> {

    @Override
    public int compare(CatalogueOffer a, CatalogueOffer b) {
        int result = Double.compare(a.adOffer.getRevenue(), b.adOffer.getRevenue());
        // Boolean.compare puts false before true. With revenues 1.0 and 1.0, an offer a with
        // priority against b without returns 1, so a sorts after b.
        if (result == 0) {
            result = Boolean.compare(a.hasPriority(), b.hasPriority());
            if (result == 0) {
                result = Boolean.compare(a.hasSecondaryPriority(), b.hasSecondaryPriority());
                if (result == 0) {
                    result = Boolean.compare(a.attachment != null, b.attachment != null);
                }
            }
        }
        return result;
    }
}
