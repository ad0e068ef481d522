/*
 * Reads and writes the relay point balance under "relay_point", which defaults to 10 until set.
 */
package com.zalrotro.korea.storage;

public class RelayPointStore {
    private static PrefsStore store = PrefsStore.getInstance();

    public static int getRelayPoint() {
        return store.getInt("relay_point", 10);
    }
    public static void setRelayPoint(int value) {
        store.putValue("relay_point", value);
    }
}
