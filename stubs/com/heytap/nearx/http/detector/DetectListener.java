// Stand-in for the network detector library (not rebuilt): the app's listener type.
package com.heytap.nearx.http.detector;

public interface DetectListener {
}
