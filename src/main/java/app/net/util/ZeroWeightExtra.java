package app.net.util;

import kotlin.jvm.d.k;

import org.jetbrains.annotations.NotNull;

/**
 * Default adjustment for sortByWeight: every IP gets 0, so only each entry's own weight counts.
 */
final class ZeroWeightExtra extends kotlin.jvm.d.l implements kotlin.jvm.c.l<String, Integer> {
    public static final ZeroWeightExtra INSTANCE = new ZeroWeightExtra();

    ZeroWeightExtra() {
        super(1);
    }

    public final int weightOf(@NotNull String it) {
        k.c(it, "it");
        return 0;
    }

    @Override
    public Integer invoke(String ip) {
        return weightOf(ip);
    }
}
