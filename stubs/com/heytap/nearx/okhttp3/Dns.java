// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

/** Resolves host names; the fork's own type, usable wherever okhttp takes a Dns. */
public interface Dns extends okhttp3.Dns {
    Dns SYSTEM = okhttp3.Dns.SYSTEM::lookup;
}
