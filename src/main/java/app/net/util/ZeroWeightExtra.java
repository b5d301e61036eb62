/*
 * Function that gives 0 for every IP string. IpWeightUtil uses it as the default extra, so each
 * entry keeps its own weight.
 */
package app.net.util;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

final class ZeroWeightExtra extends kotlin.jvm.internal.Lambda<Integer> implements kotlin.jvm.functions.Function1<String, Integer> {
    public static final ZeroWeightExtra INSTANCE = new ZeroWeightExtra();

    ZeroWeightExtra() {
        super(1);
    }

    /**
     * A null argument throws from checkParameterIsNotNull instead of returning 0.
     */
    public final int weightOf(@NotNull String it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return 0;
    }

    @Override
    public Integer invoke(String ip) {
        return weightOf(ip);
    }
}
