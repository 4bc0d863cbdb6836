/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/FcmService), own code. Tells the SDK's own messages from the app's: the universal push
 * server sends the same message over every network the app uses, stamped with its message id under
 * the key "rustore.universal.id"; the client passes each such id on once.
 */
package ru.rustore.sdk.universalpush;

import java.util.Map;

public final class RuStoreUniversalPushManager {

    public static final RuStoreUniversalPushManager INSTANCE = new RuStoreUniversalPushManager();

    /** Data key of the universal message id. */
    private static final String KEY_ID = "rustore.universal.id";

    private RuStoreUniversalPushManager() {
    }

    public boolean isUniversalPushMessage(Map<String, String> data) {
        return messageId(data) != null;
    }

    /** The universal message id, or null for a message that is not in the SDK's format. */
    String messageId(Map<String, String> data) {
        String id = data == null ? null : data.get(KEY_ID);
        return id == null || id.trim().isEmpty() ? null : id.trim();
    }
}
