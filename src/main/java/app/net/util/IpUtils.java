/*
 * Tells whether text is an IPv4 or IPv6 address using the regexes held by IpPatterns, and parses
 * dotted IPv4 text into four bytes. isIpAddress tries the IPv4 check first and falls back to IPv6.
 * Both checks return false for null. parseIpv4 reads digits from left to right, stores one byte at
 * each dot, and spreads the final number over all the bytes that remain.
 */
package app.net.util;

import java.util.regex.Matcher;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IpUtils {
    public static final boolean isIpAddress(@Nullable String $this$isIpAddress) {
        return isIpv4($this$isIpAddress) || isIpv6($this$isIpAddress);
    }

    public static final boolean isIpv4(@Nullable String $this$isIpv4) {
        if ($this$isIpv4 == null) {
            return false;
        }
        Matcher matcher = IpPatterns.INSTANCE.ipv4Pattern().matcher(new kotlin.text.Regex("\\s").replace($this$isIpv4, ""));
        return matcher.matches();
    }

    public static final boolean isIpv6(@Nullable String $this$isIpv6) {
        if ($this$isIpv6 == null) {
            return false;
        }
        Matcher matcher = IpPatterns.INSTANCE.ipv6Pattern().matcher($this$isIpv6);
        return matcher.matches();
    }

    // Parses dotted IPv4 text; the last part may fill all remaining bytes
    @Nullable
    public static final byte[] parseIpv4(@NotNull String src) {
        Intrinsics.checkParameterIsNotNull(src, "src");
        byte[] dst = new byte[4];
        int octet = 0;
        int srcLength = src.length();
        // Dotted text longer than 15 characters is rejected. The cap also keeps result well within
        // a long, since at most 15 digits are read.
        if (srcLength == 0 || srcLength > 15) {
            return null;
        }
        long result = 0;
        for (int i = 0; i < srcLength; i++) {
            char ch = src.charAt(i);
            if (ch == '.') {
                // A part above 255, or a fourth dot, rejects the whole input. Otherwise each dot
                // stores the finished part and resets result.
                if (result < 0 || result > 255 || octet == 3) {
                    return null;
                }
                dst[octet] = (byte) ((int) (255 & result));
                result = 0;
                octet++;
            } else {
                int chValue = Character.digit(ch, 10);
                // Any character other than a dot or a decimal digit returns null.
                if (chValue < 0) {
                    return null;
                }
                result = (10 * result) + chValue;
            }
        }
        // The last part must fit in the bytes left: below 2^32 with no dot, 2^24 after one dot,
        // 2^16 after two and 256 after three.
        if (result < 0 || result >= (1L << ((4 - octet) * 8))) {
            return null;
        }
        // Example: "1.2.772" ends with octet 2 and result 772 = 3*256+4, giving 1.2.3.4.
        // "3232235777" on its own gives 192.168.1.1.
        switch (octet) {
            case 0:
                dst[0] = (byte) ((int) ((result >> 24) & 255));
                dst[1] = (byte) ((int) ((result >> 16) & 255));
                dst[2] = (byte) ((int) ((result >> 8) & 255));
                dst[3] = (byte) ((int) ((result >> 0) & 255));
                break;
            case 1:
                dst[1] = (byte) ((int) ((result >> 16) & 255));
                dst[2] = (byte) ((int) ((result >> 8) & 255));
                dst[3] = (byte) ((int) ((result >> 0) & 255));
                break;
            case 2:
                dst[2] = (byte) ((int) ((result >> 8) & 255));
                dst[3] = (byte) ((int) ((result >> 0) & 255));
                break;
            case 3:
                dst[3] = (byte) ((int) ((result >> 0) & 255));
                break;
        }
        return dst;
    }
}
