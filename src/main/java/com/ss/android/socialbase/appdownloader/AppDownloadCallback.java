/*
 * Declares a callback interface with two notification methods that take no arguments and return
 * nothing.
 */
package com.ss.android.socialbase.appdownloader;

public interface AppDownloadCallback {
	public void onStart();
	public void onComplete();
}
