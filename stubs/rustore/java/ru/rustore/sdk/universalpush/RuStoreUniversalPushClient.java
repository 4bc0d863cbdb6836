/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/Push, push/FcmService), own code. The client that joins several push networks: init keeps
 * the providers it is given under their names and starts each; the providers and their services
 * then report tokens, messages, deleted messages and errors to the on… methods, and the client hands
 * them to the app's listeners with the provider's name. Reports from a provider the app did not
 * pass to init are dropped. A token is passed on once per change; a token or error that arrives
 * before its listener is set (a provider may report from start, inside init) is handed over when the
 * listener comes. A universal message that reaches the app over several networks is passed on
 * once. Listeners are called on the reporting thread.
 */
package ru.rustore.sdk.universalpush;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import ru.rustore.sdk.universalpush.providers.PushServiceProvider;

public final class RuStoreUniversalPushClient {

    public static final RuStoreUniversalPushClient INSTANCE = new RuStoreUniversalPushClient();

    public interface OnNewTokenListener {
        void onNewToken(String provider, String token);
    }

    public interface OnMessageReceiveListener {
        void onMessageReceive(Map<String, String> data);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages(String provider);
    }

    public interface OnPushClientErrorListener {
        void onError(String provider, List<Throwable> errors);
    }

    /** How many universal message ids are remembered to drop repeats. */
    private static final int SEEN_MAX = 200;

    private final Map<String, PushServiceProvider> providers = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Providers whose current token no listener has had yet. */
    private final LinkedHashSet<String> unsent = new LinkedHashSet<>();
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /** Errors reported while no error listener was set, by provider. */
    private final Map<String, List<Throwable>> heldErrors = new LinkedHashMap<>();
    private OnNewTokenListener tokenListener;
    private OnMessageReceiveListener messageListener;
    private OnDeletedMessagesListener deletedListener;
    private OnPushClientErrorListener errorListener;

    private RuStoreUniversalPushClient() {
    }

    /** hms: a third network the app may pass; null ones are left out. */
    public void init(Context context, PushServiceProvider rustore, PushServiceProvider fcm, PushServiceProvider hms) {
        Context app = context.getApplicationContext();
        List<PushServiceProvider> added = new ArrayList<>();
        synchronized (this) {
            for (PushServiceProvider p : new PushServiceProvider[]{rustore, fcm, hms}) {
                if (p != null && !providers.containsKey(p.getName())) {
                    providers.put(p.getName(), p);
                    added.add(p);
                }
            }
        }
        for (PushServiceProvider p : added) p.start(app);
    }

    public void setOnNewTokenListener(OnNewTokenListener l) {
        Map<String, String> held = new LinkedHashMap<>();
        synchronized (this) {
            tokenListener = l;
            if (l == null) return;
            for (String p : unsent) held.put(p, tokens.get(p));
            unsent.clear();
        }
        for (Map.Entry<String, String> e : held.entrySet()) l.onNewToken(e.getKey(), e.getValue());
    }

    public synchronized void setOnMessageReceiveListener(OnMessageReceiveListener l) {
        messageListener = l;
    }

    public synchronized void setOnDeletedMessagesListener(OnDeletedMessagesListener l) {
        deletedListener = l;
    }

    public void setOnPushClientErrorListener(OnPushClientErrorListener l) {
        Map<String, List<Throwable>> held;
        synchronized (this) {
            errorListener = l;
            if (l == null) return;
            held = new LinkedHashMap<>(heldErrors);
            heldErrors.clear();
        }
        for (Map.Entry<String, List<Throwable>> e : held.entrySet()) l.onError(e.getKey(), e.getValue());
    }

    // ─── reports from the providers and their services ───

    public void onNewToken(String provider, String token) {
        OnNewTokenListener l;
        synchronized (this) {
            if (!providers.containsKey(provider) || token == null || token.isEmpty()) return;
            if (token.equals(tokens.get(provider)) && !unsent.contains(provider)) return;
            tokens.put(provider, token);
            l = tokenListener;
            if (l == null) {
                unsent.add(provider);
                return;
            }
        }
        l.onNewToken(provider, token);
    }

    public void onMessageReceived(String provider, Map<String, String> data) {
        OnMessageReceiveListener l;
        synchronized (this) {
            if (!providers.containsKey(provider) || data == null) return;
            String id = RuStoreUniversalPushManager.INSTANCE.messageId(data);
            if (id != null) {
                if (!seen.add(id)) return;
                if (seen.size() > SEEN_MAX) seen.remove(seen.iterator().next());
            }
            l = messageListener;
        }
        if (l != null) l.onMessageReceive(data);
    }

    public void onDeletedMessages(String provider) {
        OnDeletedMessagesListener l;
        synchronized (this) {
            if (!providers.containsKey(provider)) return;
            l = deletedListener;
        }
        if (l != null) l.onDeletedMessages(provider);
    }

    public void onError(String provider, List<Throwable> errors) {
        OnPushClientErrorListener l;
        synchronized (this) {
            if (!providers.containsKey(provider) || errors == null || errors.isEmpty()) return;
            l = errorListener;
            if (l == null) {
                List<Throwable> list = heldErrors.get(provider);
                if (list == null) heldErrors.put(provider, list = new ArrayList<>());
                list.addAll(errors);
                return;
            }
        }
        l.onError(provider, errors);
    }
}
