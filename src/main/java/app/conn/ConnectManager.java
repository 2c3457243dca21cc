/*
 * Keeps one shared connection manager, created lazily by getInstance, plus a static Android
 * Context that setContext has to supply before refresh is called. Both refresh and isConnected
 * delegate to AppUtils, and the flag fields only hold state for other code to read or set.
 */
package app.conn;

import android.content.Context;

import gimbal.AppUtils;

public class ConnectManager implements ConnectListener {
    public static volatile boolean initialized;
    public String tag = getClass().getSimpleName();
    public static ConnectManager instance;
    public static Context context;
    public ConnectListener listener = null;

    public boolean connectedFlag = false;
    public boolean retryFlag = false;

    public ConnectManager() {
        initialized = true;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the constructor also
     * sets the static initialized flag.
     */
    public synchronized static ConnectManager getInstance() {
        if (instance == null) {
            instance = new ConnectManager();
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ConnectManager.context = context;
    }

    public void refresh() {
        AppUtils.start(context);
    }

    public boolean enabled = true;
    public boolean pending = false;
    public boolean failed = false;

    public boolean isConnected() {
        return AppUtils.getInstance().isConnected();
    }
}
