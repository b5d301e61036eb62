package kotlin.z;

import kotlin.jvm.c.l;

import org.jetbrains.annotations.NotNull;

public interface e<T, R> extends f<R>, l<T, R> {

    @NotNull
    public a<T, R> b();

    /**
     * One-argument getter, T in and R out.
     */
    public R get(T obj);

    interface a<T, R> extends kotlin.z.a<R>, l<T, R> {}
}
