/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/Push), own code. The RuStore push network itself can't be had, so this provider gives no
 * token: start tells the client's error listener that the network is not available, and nothing
 * ever arrives under the name "rustore".
 */
package ru.rustore.sdk.universalpush.rustore.providers;

import android.content.Context;

import java.util.Collections;

import ru.rustore.sdk.pushclient.common.logger.DefaultLogger;
import ru.rustore.sdk.universalpush.RuStoreUniversalPushClient;
import ru.rustore.sdk.universalpush.providers.PushServiceProvider;

public class RuStorePushProvider implements PushServiceProvider {

    public static final String NAME = "rustore";

    private final String projectId;
    private final DefaultLogger log;

    /** clientIdCallback: the app passes none, and without the network there is no client id to ask for. */
    public RuStorePushProvider(Context context, String projectId, DefaultLogger log, Object clientIdCallback) {
        if (projectId == null || projectId.isEmpty()) throw new IllegalArgumentException("project id");
        this.projectId = projectId;
        this.log = log != null ? log : new DefaultLogger(null);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start(Context context) {
        IllegalStateException e = new IllegalStateException(
                "RuStore push network is not available (project " + projectId + ")");
        log.warn("RuStore push: no token", e);
        RuStoreUniversalPushClient.INSTANCE.onError(NAME, Collections.singletonList(e));
    }
}
