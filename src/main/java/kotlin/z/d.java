package kotlin.z;

import org.jetbrains.annotations.NotNull;

/**
 * Zero-argument form of f, also usable as a kotlin.jvm.c.a.
 */
public interface d<R> extends f<R>, kotlin.jvm.c.a<R> {

    @NotNull
    public a<R> b();

    public R get();

    interface a<R> extends kotlin.z.a<R>, kotlin.jvm.c.a<R> {}
}
