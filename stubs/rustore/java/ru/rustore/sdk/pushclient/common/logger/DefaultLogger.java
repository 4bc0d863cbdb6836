/*
 * Stand-in of the RuStore push SDK, which is not served here: written from the app's calls
 * (push/Push), own code. The logger the SDK's providers write to, with the tag the app gives:
 * messages go to android.util.Log.
 */
package ru.rustore.sdk.pushclient.common.logger;

import android.util.Log;

public class DefaultLogger {

    private final String tag;

    public DefaultLogger(String tag) {
        this.tag = tag == null || tag.isEmpty() ? "RuStorePush" : tag;
    }

    public void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
