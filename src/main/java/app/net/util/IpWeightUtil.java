/*
 * Puts IP entries into a random order biased by weight, so heavier entries tend to come first.
 * sortByWeight sums the effective weights. weightedShuffle then draws one of the remaining entries
 * in proportion to its weight, moves it to the next front position and recurses on the rest. The
 * list passed in is changed in place and returned, so it must support remove and add.
 */
package app.net.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;

public final class IpWeightUtil {
    /**
     * Adds the caller's extra for the entry's IP to the entry's own weight and floors the sum at
     * 0, so a negative result never enters the draw.
     */
    private static final int effectiveWeight(@NotNull IpInfo $this$effectiveWeight, Function1<? super String, Integer> extra) {
        return Math.max(0, $this$effectiveWeight.getWeight() + ((Number) extra.invoke($this$effectiveWeight.getIp())).intValue());
    }

    // Moves a weight-picked entry to position start, then orders the rest the same way
    private static final List<IpInfo> weightedShuffle(List<IpInfo> list, int start, int remainingWeight, Function1<? super String, Integer> extra) {
        int count = list.size();
        if (start >= count) {
            return list;
        }
        // The draw is in 1..remainingWeight. With weights 2 and 3, a draw of 1 or 2 picks the
        // first entry and 3 to 5 picks the second. A remaining weight of 0 still draws 1, which
        // zero-weight entries never reach, so those entries keep their order.
        int randomTotal = new Random().nextInt(Math.max(1, remainingWeight)) + 1;
        int partialSum = 0;
        int idx = start;
        while (idx < count) {
            IpInfo item = list.get(idx);
            partialSum += effectiveWeight(item, extra);
            if (partialSum < randomTotal) {
                idx++;
            } else {
                list.remove(idx);
                list.add(start, item);
                // The chosen entry's weight leaves the pool before the next position is drawn.
                // Each placed entry adds one level of recursion.
                return weightedShuffle(list, start + 1, remainingWeight - effectiveWeight(item, extra), extra);
            }
        }
        return list;
    }

    @NotNull
    public static final List<IpInfo> sortByWeight(@NotNull List<IpInfo> ipList, @NotNull Function1<? super String, Integer> extra) {
        Intrinsics.checkParameterIsNotNull(ipList, "ipList");
        Intrinsics.checkParameterIsNotNull(extra, "extra");
        // Empty input returns a new list and a single entry returns the input itself, both without
        // calling extra.
        if (ipList.isEmpty()) {
            return new ArrayList();
        }
        if (ipList.size() == 1) {
            return ipList;
        }
        Iterator<IpInfo> it = ipList.iterator();
        int total = 0;
        while (it.hasNext()) {
            total += effectiveWeight(it.next(), extra);
        }
        return weightedShuffle(ipList, 0, total, extra);
    }

    /**
     * When bit 2 of mask is set, extra becomes ZeroWeightExtra, so every entry keeps its own
     * weight.
     */
    public static List sortByWeight$default(List list, Function1 extra, int mask, Object unused) {
        if ((mask & 2) != 0) {
            extra = ZeroWeightExtra.INSTANCE;
        }
        return sortByWeight(list, extra);
    }
}
