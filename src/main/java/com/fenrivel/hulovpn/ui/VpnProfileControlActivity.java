/*
 * Starts a VPN connection for a server handed over in an intent. onCreate binds VpnStateService.
 * Once the service is bound, or when a new intent arrives while it is bound, the server extra of a
 * START_PROFILE intent is wrapped in a Bundle and passed to prepareVpn. prepareVpn asks the system
 * for VPN permission, and the answer comes back through onActivityResult with request code 0,
 * which records consent, connects through the bound service and finishes. waitingForResult
 * survives recreation so that only one permission request is open at a time, and device or
 * permission failures show NotSupportedDialog.
 */
package com.fenrivel.hulovpn.ui;

import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import org.greenrobot.eventbus.EventBus;

import app.prefs.impl.MmkvSettingsStore;

import app.util.AnalyticsLogger;

import events.VpnNotSupportedEvent;

import app.settings.ServerListManager;

import org.strongswan.android.logic.VpnStateService;

import java.io.Serializable;

/**
 * Connects to the {@link HaloServer} passed in via the
 * "org.strongswan.android.VPN_SERVER" extra of a start-profile intent.
 */
public class VpnProfileControlActivity extends AppCompatActivity {

    /**
     * Bound VPN state service, null while not connected
     */
    private VpnStateService vpnService;
    /**
     * Connection to the VPN service, closed on destruction
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Handling of the start intent waits until this point because connecting needs
            // vpnService.
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            onServiceReady();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now on onNewIntent ignores new intents, and a granted permission still records
            // consent but connects nothing.
            vpnService = null;
        }
    };
    private HaloServer server;
    /**
     * Args for the connection that is waiting on permission. Each prepareVpn call replaces them,
     * so the newest server is the one used.
     */
    private Bundle pendingArgs;
    /**
     * True while the system consent screen is open. It is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private boolean waitingForResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Worked case: the activity is recreated while the consent screen is open, so the flag
        // comes back true. When the service rebinds, the repeated prepareVpn only refreshes
        // pendingArgs from the intent and does not open a second screen.
        if (savedInstanceState != null) {
            waitingForResult = savedInstanceState.getBoolean("WAITING_FOR_RESULT", false);
        }
        bindService(new Intent(this, VpnStateService.class), serviceConnection,
                Service.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handleStartAction read this intent. If the service is not bound yet,
        // onServiceConnected handles the intent later.
        setIntent(intent);
        if (vpnService != null) {
            handleStartAction();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("WAITING_FOR_RESULT", waitingForResult);
    }

    private void onServiceReady() {
        handleStartAction();
    }

    private void handleStartAction() {
        Intent intent = getIntent();
        // An intent with any other action is ignored, and the activity stays open.
        if ("org.strongswan.android.action.START_PROFILE".equals(intent.getAction())) {
            handleStartIntent(intent);
        }
    }

    private void handleStartIntent(Intent intent) {
        // Cleared first so that an older server is never reused when the new intent lacks the
        // extra. A missing server shows a toast and closes the activity.
        server = null;
        if (intent.hasExtra("org.strongswan.android.VPN_SERVER")) {
            server = (HaloServer) intent.getSerializableExtra("org.strongswan.android.VPN_SERVER");
        }

        if (this.server != null) {
            connectServer(server);
        } else {
            Toast.makeText(this, R.string.halo_server_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 0, the code prepareVpn uses, is handled here. Any other code goes to the
        // default handling.
        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cleared on every result so that a later prepareVpn can open the consent screen again.
        waitingForResult = false;
        if (resultCode == RESULT_OK && pendingArgs != null) {
            AnalyticsLogger.logGetReady();
            // Consent is recorded in memory and in the settings store before connecting. finish
            // follows even when vpnService is null.
            ServerListManager.getInstance().allowVpn = true;
            MmkvSettingsStore settingsStore = new MmkvSettingsStore(this);
            settingsStore.putBoolean("settings_allow_use_vpn", true);
            if (vpnService != null) {
                Serializable vpnServer = this.pendingArgs.getSerializable("action_default_vpn_server");
                // VL, VL-X and VL-R all go to v2rayConnectVpn with the server object. Any other
                // protocol, or args without a HaloServer, go to strongswanConnectVpn with the
                // whole bundle.
                if (vpnServer instanceof HaloServer) {
                    HaloServer haloVpnServer = (HaloServer) this.pendingArgs.getSerializable("action_default_vpn_server");
                    if ("VL".equals(haloVpnServer.serverProtocol)) {
                        vpnService.v2rayConnectVpn(this, haloVpnServer, true);
                    } else if ("VL-X".equals(haloVpnServer.serverProtocol)) {
                        vpnService.v2rayConnectVpn(this, haloVpnServer, true);
                    } else if ("VL-R".equals(haloVpnServer.serverProtocol)) {
                        vpnService.v2rayConnectVpn(this, haloVpnServer, true);
                    } else {
                        vpnService.strongswanConnectVpn(pendingArgs, true);
                    }
                } else {
                    vpnService.strongswanConnectVpn(pendingArgs, true);
                }
            }


            finish();
        } else if (!getSupportFragmentManager().isStateSaved()) {
            EventBus.getDefault().post(new VpnNotSupportedEvent());
            NotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported_no_permission);
        }
    }

    /**
     * Prepare the VpnService. If this succeeds the current VPN profile is
     * started.
     *
     * @param args the args to pass to the vpnService
     */
    protected void prepareVpn(Bundle args) {
        // A call made while the consent screen is open only swaps in the new args, which the
        // pending result then uses.
        if (waitingForResult) {
            pendingArgs = args;
            return;
        }
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            NotSupportedDialog.showNotSupported(this,
                    R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException npe) {
            NotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported);
            return;
        }
        // Stored before either branch, so onActivityResult finds the args whether the consent
        // screen opens or no screen is needed.
        pendingArgs = args;
        if (intent != null) {
            try {
                // Set before the launch and reset in the catch, so a device with no consent screen
                // can try again later.
                waitingForResult = true;
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                NotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported);
                waitingForResult = false;
            }
        } else {
            // user already granted permission to use VpnService
            onActivityResult(0, RESULT_OK, null);
        }
    }

    public void connectServer(HaloServer server) {
        Bundle extras = new Bundle();
        extras.putSerializable("action_default_vpn_server", server);
        prepareVpn(extras);
    }

    /**
     * Dialog that is displayed if VPN is not supported on this device.
     */
    public static class NotSupportedDialog extends AppCompatDialogFragment {

        /**
         * The message id travels in the fragment arguments, so it is still there when the fragment
         * manager recreates the dialog.
         */
        public static void showNotSupported(AppCompatActivity activity, int msgId) {
            Bundle args = new Bundle();
            args.putInt("org.strongswan.android.VpnNotSupportedError.MessageId", msgId);
            NotSupportedDialog dialog = new NotSupportedDialog();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "Dialog");
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int msgId = getArguments().getInt("org.strongswan.android.VpnNotSupportedError.MessageId");

            // The dialog cannot be cancelled, so OK is the usual way out, and it finishes the host
            // activity.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(msgId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }).create();
        }
    }
}
