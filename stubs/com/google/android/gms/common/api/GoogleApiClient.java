// Stand-in for Google Play services' GoogleApiClient: connects on the main thread to the APIs added;
// an API that needs a signed-in account fails with SIGN_IN_REQUIRED (resolution: the system account chooser).
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        /**
         * This stub never calls it, while the real client calls it when its connection to Play
         * services drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            client.apis.add(api);
            return this;
        }

        /**
         * The options are dropped in this stub; only the API itself is recorded.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return addApi(api);
        }

        /**
         * The scope is ignored here, while the real builder adds it to the scopes the connection
         * asks for.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final List<Api<?>> apis = new ArrayList<Api<?>>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected, connecting;
    private int attempt;

    GoogleApiClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        final int thisAttempt = ++attempt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt || !connecting) return;
                connecting = false;
                for (Api<?> api : apis) {
                    if (!api.canConnect()) {
                        PendingIntent chooser = PendingIntent.getActivity(context, 0,
                                AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null),
                                PendingIntent.FLAG_IMMUTABLE);
                        ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
                        for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) l.onConnectionFailed(result);
                        return;
                    }
                }
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
        attempt++;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
