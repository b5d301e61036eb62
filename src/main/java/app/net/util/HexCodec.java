/*
 * Converts bytes to a UTF-8 string and hex text to bytes. hexToBytes reads two characters per
 * byte, high nibble first, so "0aFf" gives the bytes 0x0A and 0xFF.
 */
package app.net.util;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HexCodec {
    @NotNull
    public static final String bytesToString(@NotNull byte[] by) {
        Intrinsics.checkParameterIsNotNull(by, "by");
        // new String(byte[], Charset) replaces malformed UTF-8 sequences with the replacement
        // character rather than throwing.
        Charset forName = Charset.forName("utf-8");
        Intrinsics.checkExpressionValueIsNotNull(forName, "Charset.forName(\"utf-8\")");
        return new String(by, forName);
    }

    @Nullable
    public static final byte[] hexToBytes(@NotNull String src) {
        Intrinsics.checkParameterIsNotNull(src, "src");
        // Empty input returns null, not an empty array.
        if (src.length() < 1) {
            return null;
        }
        // With an odd length the last character is ignored, so "abc" yields one byte.
        byte[] bytes = new byte[(src.length() / 2)];
        int size = src.length() / 2;
        for (int i = 0; i < size; i++) {
            String highDigit = src.substring(i * 2, (i * 2) + 1);
            Intrinsics.checkExpressionValueIsNotNull(highDigit, "(this as java.lang.Strin…ing(startIndex, endIndex)");
            String lowDigit = src.substring((i * 2) + 1, (i * 2) + 2);
            Intrinsics.checkExpressionValueIsNotNull(lowDigit, "(this as java.lang.Strin…ing(startIndex, endIndex)");
            // Each digit is parsed on its own, so both cases work and a non-hex character throws
            // NumberFormatException. A sum up to 255 is narrowed to a signed byte, so 255 becomes
            // -1.
            bytes[i] = (byte) ((Integer.parseInt(highDigit, 16) * 16) + Integer.parseInt(lowDigit, 16));
        }
        return bytes;
    }
}
