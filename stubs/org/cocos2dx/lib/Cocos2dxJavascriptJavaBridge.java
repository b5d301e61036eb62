// Stand-in for the Cocos2d-x JS bridge (the engine is not rebuilt): records each script it is
// asked to evaluate and prints it.
package org.cocos2dx.lib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Cocos2dxJavascriptJavaBridge {
    public static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

    private Cocos2dxJavascriptJavaBridge() {
    }

    /**
     * Unlike Cocos2d-x, which runs the script in its JavaScript engine, this stub only prints and
     * queues it and always returns 1.
     */
    public static int evalString(String script) {
        System.out.println("[js] " + script + " (on " + Thread.currentThread().getName() + ")");
        SCRIPTS.add(script);
        return 1;
    }
}
