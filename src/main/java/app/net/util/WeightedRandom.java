package app.net.util;

import app.net.WeightedItem;

import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.Nullable;

public final class WeightedRandom {
    public static final WeightedRandom INSTANCE = new WeightedRandom();
    private static final Random random = new Random();

    private WeightedRandom() {
    }

    /**
     * nextFloat is below 1, but the product can round up to size in float arithmetic. The clamp
     * keeps the index within 0..size-1.
     */
    public final int nextIndex(int size) {
        int index = (int) (random.nextFloat() * size);
        return index == size ? size - 1 : index;
    }

    // Picks an item with probability proportional to its weight, using cumulative sums
    @Nullable
    public static <T extends WeightedItem> T pickWeighted(@Nullable List<? extends T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        int size = list.size();
        int[][] arr = new int[size][];
        for (int i = 0; i < size; i++) {
            arr[i] = new int[2];
        }
        int sum = 0;
        for (int i2 = 0; i2 < size; i2++) {
            sum += list.get(i2).weight();
            arr[i2][0] = i2;
            arr[i2][1] = sum;
        }
        // rd lies in 1..sum, and each item owns the range above the previous cumulative sum.
        // Weights 2 and 3 give 1-2 to the first and 3-5 to the second. A total of zero or less
        // picks the first item.
        if (sum <= 0) {
            return (T) list.get(0);
        }
        int rd = new Random().nextInt(sum) + 1;
        for (int i3 = 0; i3 < size; i3++) {
            if (rd <= arr[i3][1]) {
                return (T) list.get(arr[i3][0]);
            }
        }
        return (T) list.get(0);
    }
}
