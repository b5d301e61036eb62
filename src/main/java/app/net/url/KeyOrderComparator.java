/*
 * Orders string pairs by their first element with String.compareTo, which is case-sensitive, so
 * keys b, B, a sort as B, a, b. UrlBuilder uses the shared INSTANCE to order query parameters.
 */
package app.net.url;

import android.util.Pair;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class KeyOrderComparator<T> implements Comparator {
    public static final KeyOrderComparator INSTANCE = new KeyOrderComparator();

    public final int compareFirst(Pair<String, String> left, Pair<String, String> right) {
        // A null pair or a null key throws here instead of sorting first or last.
        if (left == null) {
            Intrinsics.throwNpe();
            throw null;
        } else if (right == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            String leftFirst = left.first;
            String rightFirst = right.first;
            if (leftFirst != null) {
                leftFirst.length();
            }
            if (rightFirst != null) {
                rightFirst.length();
            }
            Intrinsics.checkExpressionValueIsNotNull(rightFirst, "right");
            return leftFirst.compareTo(rightFirst);
        }
    }

    @Override
    public int compare(Object left, Object right) {
        // Raw entry point for Comparator; an argument that is not a Pair throws
        // ClassCastException.
        return compareFirst((Pair) left, (Pair) right);
    }
}
