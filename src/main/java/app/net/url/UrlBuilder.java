/*
 * Collects query parameters for a base URL and turns them into a final URL. Callers get a builder
 * from FACTORY.create or the constructor, add pairs through addParam or addParams, then call
 * build. build sorts the pairs by key, joins them as key=value with only the values URL-encoded in
 * UTF-8, and passes the result to Factory, which attaches it to the base with the right separator.
 * The parameter list is the builder's only mutable state, and build reorders it in place.
 */
package app.net.url;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UrlBuilder {

    public static final Factory FACTORY = new Factory(null);
    /**
     * Collections.sort is stable, so pairs with equal keys keep the order in which they were
     * added.
     */
    private static final Comparator<Pair<String, String>> KEY_ORDER = KeyOrderComparator.INSTANCE;
    private final String url;
    /**
     * Holds pairs in insertion order until build sorts them. Duplicates are kept, so the same key
     * can appear several times.
     */
    private final ArrayList<Pair<String, String>> params;

    public UrlBuilder(@NotNull String mUrl) {
        Intrinsics.checkParameterIsNotNull(mUrl, "mUrl");
        this.url = mUrl;
        this.params = new ArrayList();
    }


    @NotNull
    public final UrlBuilder addParam(@Nullable String key, @NotNull String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        // A null or empty key is dropped silently and the builder is still returned for chaining.
        // A non-empty key with an empty value is kept and renders as key=.
        if (key != null && key.length() > 0) {
            this.params.add(new Pair(key, value));
        }
        return this;
    }

    /**
     * Adds every map entry without checking keys, unlike addParam, and a null value renders as
     * key=. Entries arrive in the map's iteration order until build sorts them.
     */
    @NotNull
    public final UrlBuilder addParams(@Nullable Map<String, String> map) {
        if (map != null && map.size() > 0) {
            for (String keyStr : map.keySet()) {
                this.params.add(new Pair(keyStr, map.get(keyStr)));
            }
        }
        return this;
    }

    @NotNull
    public final String build() throws IllegalArgumentException {
        // With no parameters the base URL comes back unchanged, with no '?' appended.
        if (this.params.isEmpty()) {
            return this.url;
        }
        // Parameters are ordered by key before the query string is assembled
        Collections.sort(this.params, KEY_ORDER);
        StringBuilder builder = new StringBuilder();
        try {
            for (Pair<String, String> pair : this.params) {
                // A '&' goes before every pair except the first, so pairs a=1 and b=2 give
                // a=1&b=2.
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // Null and empty values both render as a bare key, so key x with value "" gives
                // x=.
                if (pair.second == null || pair.second.length() <= 0) {
                    builder.append(pair.first);
                    builder.append("=");
                } else {
                    builder.append(pair.first);
                    builder.append("=");
                    // Only the value is encoded and keys are appended raw. URLEncoder
                    // form-encodes, so the value a b&c becomes a+b%26c.
                    builder.append(URLEncoder.encode(pair.second, "UTF-8"));
                }
            }
            return Factory.buildUrl(FACTORY, this.url, builder.toString());
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform is required to support UTF-8, so this turns a checked exception
            // into an unchecked one.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Stateless helper held in FACTORY that creates builders and joins a base URL with a finished
     * query string.
     */
    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridge that lets build reach the private appendQuery through the given Factory.
         */
        public static final String buildUrl(Factory factory, String baseUrl, String query) {
            return factory.appendQuery(baseUrl, query);
        }

        // Joins with '?' when the URL has no query yet, otherwise with '&' unless it already ends with '&'
        private final String appendQuery(String baseUrl, String query) {
            StringBuilder builder;
            if (StringsKt.contains(baseUrl, "?", false)) {
                if (StringsKt.endsWith(baseUrl, "&", false)) {
                    builder = new StringBuilder();
                    builder.append(baseUrl);
                } else {
                    builder = new StringBuilder();
                    builder.append(baseUrl);
                    builder.append('&');
                }
            } else {
                builder = new StringBuilder();
                builder.append(baseUrl);
                builder.append('?');
            }
            builder.append(query);
            return builder.toString();
        }

        /**
         * Same as the constructor; a null url throws from checkParameterIsNotNull.
         */
        @NotNull
        public final UrlBuilder create(@NotNull String url) {
            Intrinsics.checkParameterIsNotNull(url, "url");
            return new UrlBuilder(url);
        }
    }
}
