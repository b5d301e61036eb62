package kotlin.z;

import org.jetbrains.annotations.NotNull;

/**
 * Generic callable taking any number of arguments and returning R.
 */
public interface a<R> {

    public R a(@NotNull Object... args);

}
