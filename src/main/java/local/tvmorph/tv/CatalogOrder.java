/*
 * Returns the indices of the catalog items in the requested order, leaving the input arrays
 * untouched. "az" and "za" sort names with an English collator that ignores case and accents; any
 * other order sorts by date.
 */
package local.tvmorph.tv;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

final class CatalogOrder {
    static int[] indices(String[] names, long[] dates, String order) {
        int count = names.length; Integer[] values = new Integer[count];
        for (int index = 0; index < count; index++) values[index] = index;
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        collator.setStrength(Collator.PRIMARY);
        Arrays.sort(values, (left, right) -> {
            int result; boolean byDate = !order.equals("az") && !order.equals("za");
            if (byDate) {
                long leftDate = Math.max(0, dates[left]), rightDate = Math.max(0, dates[right]);
                // Dates of zero or below sort last in both date orders. For dates [5, 0, 9],
                // "newest" gives [2, 0, 1] and "oldest" gives [0, 2, 1].
                if (leftDate == 0 || rightDate == 0) result = leftDate == rightDate ? 0 : leftDate == 0 ? 1 : -1;
                else result = order.equals("oldest")
                    ? Long.compare(leftDate, rightDate) : Long.compare(rightDate, leftDate);
            } else {
                result = collator.compare(names[left], names[right]);
                if (order.equals("za")) result = -result;
            }
            // Equal keys fall back to the original index, so the result is the same on every run.
            return result != 0 ? result : Integer.compare(left, right);
        });
        int[] sorted = new int[count];
        for (int index = 0; index < count; index++) sorted[index] = values[index];
        return sorted;
    }
}
