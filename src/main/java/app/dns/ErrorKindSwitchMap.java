/*
 * Gives each ErrorKind ordinal a case number: CONNECTION_FAILED maps to 1, and every other kind
 * stays 0.
 */
package app.dns;

import app.net.core.ErrorKind;

final public class ErrorKindSwitchMap {
    public static final int[] $SwitchMap$app$net$core$ErrorKind = new int[ErrorKind.values().length];

    static {
        $SwitchMap$app$net$core$ErrorKind[ErrorKind.CONNECTION_FAILED.ordinal()] = 1;
    }
}
