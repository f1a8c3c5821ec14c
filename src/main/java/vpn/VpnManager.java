/*
 * Wraps the binding to VpnStateService for one screen. bind starts the binding and records whether
 * it was accepted. On connect, the service comes out of the local binder and the listener is told.
 * If the connection is lost, the reference is cleared and the listener is told again. unbind
 * releases only an accepted binding and always clears the reference.
 */
package vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.strongswan.android.logic.VpnStateService;

/**
 * Binds the VPN state service for a screen and tells its listener when it is bound or lost.
 */
public class VpnManager {

    public interface Listener {
        void onServiceBound();

        void onServiceUnbound();
    }

    private final Context context;
    private final Listener listener;
    private VpnStateService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because the binder this service returns is its LocalBinder.
            service = ((VpnStateService.LocalBinder) binder).getService();
            listener.onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            listener.onServiceUnbound();
        }
    };

    public VpnManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bind() {
        // False when the service cannot be bound; unbind then skips unbindService.
        bound = context.bindService(new Intent(context, VpnStateService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // An explicit unbind brings no onServiceDisconnected call, so the reference is cleared
        // here and the listener hears nothing.
        service = null;
    }

    /** Null until the service is bound. */
    public VpnStateService getService() {
        return service;
    }
}
