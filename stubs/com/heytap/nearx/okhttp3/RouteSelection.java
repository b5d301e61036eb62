// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.util.List;

/** The routes chosen for a connection attempt. */
public final class RouteSelection {
    private final List<Route> routes;

    public RouteSelection(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> routes() {
        return routes;
    }
}
