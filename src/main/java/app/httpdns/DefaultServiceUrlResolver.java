/*
 * Resolves every service class to the same pair, "RetryUrl" with -1.
 */
package app.httpdns;

import app.cloudconfig.adapter.api.ServiceUrlResolver;

import kotlin.Pair;

public final class DefaultServiceUrlResolver implements ServiceUrlResolver {
    DefaultServiceUrlResolver() {
    }

    @Override
    public Pair<String, Integer> resolveServiceUrl(Class<?> service) {
        return new Pair<>("RetryUrl", -1);
    }
}
