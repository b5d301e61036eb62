package kotlin.z;

import org.jetbrains.annotations.NotNull;

/**
 * Zero-argument form of f, also usable as a kotlin.jvm.functions.Function0.
 */
public interface d<R> extends f<R>, kotlin.jvm.functions.Function0<R> {

    @NotNull
    public a<R> b();

    public R get();

    interface a<R> extends kotlin.z.a<R>, kotlin.jvm.functions.Function0<R> {}
}
