/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/Push, push/FcmService), own code. A push network the universal client can use: it has a name
 * ("rustore", "fcm"), under which its tokens, messages and errors reach the client's listeners, and
 * start, which the client calls once from init so the network can report its current token.
 */
package ru.rustore.sdk.universalpush.providers;

import android.content.Context;

public interface PushServiceProvider {

    /** Name of the push network, handed to the listeners with each token or error. */
    String getName();

    /** Called once by RuStoreUniversalPushClient.init; reports to RuStoreUniversalPushClient.INSTANCE. */
    void start(Context context);
}
