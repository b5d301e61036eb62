// Stand-in for the QUIC transport (not rebuilt): the client registers it when QUIC is enabled;
// calls keep going over TCP.
package com.heytap.nearx.quic;

public final class QuicTransport {
    public QuicTransport() {
        System.out.println("[quic] transport registered; calls go over TCP");
    }
}
