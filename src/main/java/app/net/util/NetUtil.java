/*
 * Small null-safe helpers: a null number becomes 0, a null string becomes empty, and encode
 * form-encodes text in UTF-8.
 */
package app.net.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NetUtil {
    public static final int intOrZero(@Nullable Integer $this$intOrZero) {
        return $this$intOrZero != null ? $this$intOrZero.intValue() : 0;
    }

    public static final long longOrZero(@Nullable Long $this$longOrZero) {
        return $this$longOrZero != null ? $this$longOrZero.longValue() : 0;
    }

    @NotNull
    public static final String stringOrEmpty(@Nullable String $this$stringOrEmpty) {
        return $this$stringOrEmpty == null ? "" : $this$stringOrEmpty;
    }

    /** Form-encodes the text as UTF-8; null gives the empty string. */
    @NotNull
    public static final String encode(@Nullable String text) {
        // URLEncoder turns a space into + and leaves letters, digits and .-*_ unchanged, so "a
        // b/c" becomes a+b%2Fc.
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
