// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt): a plain Activity with
// one "GL" thread that runOnGLThread hands work to.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    /**
     * Unlike Cocos2d-x, where the GL thread belongs to the activity's view, this one thread is
     * shared by all activities.
     */
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
