package kotlin.z;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface e<T, R> extends f<R>, Function1<T, R> {

    @NotNull
    public a<T, R> b();

    /**
     * One-argument getter, T in and R out.
     */
    public R get(T obj);

    interface a<T, R> extends kotlin.z.a<R>, Function1<T, R> {}
}
