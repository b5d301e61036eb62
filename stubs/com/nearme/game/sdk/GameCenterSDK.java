// Stand-in for the game center SDK (not rebuilt): counts and prints the jumps it is asked for.
package com.nearme.game.sdk;

public final class GameCenterSDK {
    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    private int jumps;

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void jumpLeisureSubject() {
        jumps++;
        System.out.println("[game center] jump to the leisure games page");
    }

    public int getJumps() {
        return jumps;
    }
}
