// Stand-in for the push service's client (not the real one): see README.md, "Stand-ins".
// It keeps the tags and whether push is on; no message is ever received.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private static boolean pushEnabled;
    private Set<String> tags = new HashSet<String>();

    public static PushManager shared() {
        return instance;
    }

    public static void enablePush() {
        pushEnabled = true;
    }

    public static void disablePush() {
        pushEnabled = false;
    }

    public void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
    }

    public PushPreferences getPreferences() {
        return new PushPreferences(pushEnabled, tags);
    }

    /** What push is set to: on or off, and the tags. */
    public static class PushPreferences {
        public final boolean pushEnabled;
        public final Set<String> tags;

        PushPreferences(boolean pushEnabled, Set<String> tags) {
            this.pushEnabled = pushEnabled;
            this.tags = new HashSet<String>(tags);
        }
    }
}
