// Stand-in for the VPN engine: strongSwan's VpnStateService as this app extends it (the charon IKEv2 daemon and
// the v2ray core behind it cannot run here). A bound service with the states, errors and listener the app uses;
// it opens no tunnel. A connect builds the v2ray config for VL/VL-X/VL-R servers and then tries a real TCP
// connection (short timeout, off the main thread) to the server's address and port: CONNECTED when it opens,
// LOOKUP_FAILED when the host does not resolve, UNREACHABLE when nothing answers. Listeners hear on the main thread.
package org.strongswan.android.logic;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.belvetec.ang.dto.ConfigResult;
import com.belvetec.ang.dto.ServerConfig;
import com.belvetec.ang.handler.V2rayConfigManager;
import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.VpnProfileControlActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnStateService extends Service {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    public static AtomicInteger testNetWorkCount = new AtomicInteger(0);
    public static AtomicBoolean swVpnServiceRunning = new AtomicBoolean(false);
    public static AtomicBoolean rayVpnServiceRunning = new AtomicBoolean(false);

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private long connectionID;
    private HaloServer server;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /** String resource describing the current error. */
    public int getErrorText() {
        switch (errorState) {
            case LOOKUP_FAILED:
                return R.string.error_lookup_failed;
            case UNREACHABLE:
                return R.string.error_unreachable;
            default:
                return R.string.error_generic;
        }
    }

    public long getConnectionID() {
        return connectionID;
    }

    /** The server being or last connected. */
    public HaloServer getServer() {
        return server;
    }

    /** Asks for the VPN permission in the app's VpnProfileControlActivity, which then calls back to connect. */
    public void startVpnService(Activity activity, HaloServer server) {
        Intent intent = new Intent(activity, VpnProfileControlActivity.class);
        intent.setAction("org.strongswan.android.action.START_PROFILE");
        intent.putExtra("org.strongswan.android.VPN_SERVER", server);
        activity.startActivity(intent);
    }

    public void v2rayConnectVpn(Context context, HaloServer server, boolean fromUser) {
        String target = null;
        try {
            ServerConfig config = V2rayConfigManager.INSTANCE.createConfig(server);
            ConfigResult result = V2rayConfigManager.INSTANCE.getV2rayConfig(context, server, config);
            if (result.getStatus()) {
                target = config.getProxyOutbound().getServerAddressAndPort();
            }
        } catch (Exception e) {
            // no config can be built for this server (e.g. its password was not decrypted)
        }
        int split = target == null ? -1 : target.lastIndexOf(':');
        if (split < 0) {
            startConnection(server, rayVpnServiceRunning, null, 0);
            return;
        }
        String host = target.substring(0, split).replace("[", "").replace("]", "");
        startConnection(server, rayVpnServiceRunning, host, Integer.parseInt(target.substring(split + 1)));
    }

    public void strongswanConnectVpn(Bundle profile, boolean fromUser) {
        HaloServer server = (HaloServer) profile.getSerializable("action_default_vpn_server");
        String host = TextUtils.isEmpty(server.serverDomain) ? server.serverIp : server.serverDomain;
        startConnection(server, swVpnServiceRunning, host, server.serverPort);
    }

    /** A null host means no connection can be set up at all (GENERIC_ERROR). */
    private void startConnection(HaloServer server, AtomicBoolean running, String host, int port) {
        this.server = server;
        final long id = ++connectionID;
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
        new Thread(() -> {
            ErrorState result = host == null ? ErrorState.GENERIC_ERROR : reach(host, port);
            handler.post(() -> {
                // a disconnect or a newer connection since then makes this outcome stale
                if (id != connectionID || state != State.CONNECTING) {
                    return;
                }
                if (result == ErrorState.NO_ERROR) {
                    running.set(true);
                    setState(State.CONNECTED);
                } else {
                    errorState = result;
                    setState(State.CONNECTING);
                }
            });
        }, "vpn-connect-" + id).start();
    }

    private static ErrorState reach(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return ErrorState.NO_ERROR;
        } catch (UnknownHostException e) {
            return ErrorState.LOOKUP_FAILED;
        } catch (IOException | IllegalArgumentException e) {
            return ErrorState.UNREACHABLE;
        }
    }

    public void startDisconnect() {
        errorState = ErrorState.NO_ERROR;
        if (state == State.DISABLED) {
            return;
        }
        swVpnServiceRunning.set(false);
        rayVpnServiceRunning.set(false);
        final long id = connectionID;
        setState(State.DISCONNECTING);
        handler.post(() -> {
            if (id == connectionID) {
                setState(State.DISABLED);
            }
        });
    }
}
