/*
 * Compiles the IPv4 and IPv6 literal patterns once, when the class loads, and shares them through
 * one instance.
 */
package app.net.util;

import java.util.regex.Pattern;

/**
 * Precompiled patterns for IP literals.
 */
final class IpPatterns {
    public static final IpPatterns INSTANCE = new IpPatterns();
    /**
     * One octet from 0 to 255, matched as 250-255, 200-249, 100-199, then 0-99 with no leading
     * zero.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");
    private static final String HEX = "[0-9a-fA-F]{1,4}";
    private static final Pattern IPV6 = Pattern.compile("(" + HEX + ":){7}" + HEX
            + "|((" + HEX + ":){0,6}" + HEX + ")?::((" + HEX + ":){0,6}" + HEX + ")?");

    private IpPatterns() {
    }

    public Pattern ipv4Pattern() {
        return IPV4;
    }

    public Pattern ipv6Pattern() {
        return IPV6;
    }
}
