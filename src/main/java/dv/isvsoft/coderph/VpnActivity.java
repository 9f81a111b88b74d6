/*
 * A base activity for VPN screens that binds to InjectorService and IsaacVPNService and keeps
 * their local-binder instances in two fields. Other methods either send intents with startService,
 * which works without a binding, or call the bound instance, which does nothing or returns null
 * until the matching connection callback has run. When the VPN service connects, the activity
 * registers itself as that service's listener and then calls onServiceReady for subclasses.
 * Certificate selection goes from a dialog to the KeyChain chooser, then VpnAliasCallback and
 * AliasPostRunnable, and ends at an AliasListener. Two injector methods are gated on two integer
 * preferences read in onCreate.
 */
package dv.isvsoft.coderph;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import dv.isvsoft.coderph.util.StringDecryptor;
import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoftltd.supernetvip.R;

import net.openvpn.openvpn.u65deu838du7661;
import net.openvpn.openvpn.u705eu915eu8f00u653cu5d5eu6f01u7dacu8ff9;

public abstract class VpnActivity extends AppCompatActivity implements IsaacVPNService.VpnServiceListener {
    static {
        StringDecryptor.decrypt(-202357711363294L);
    }

    /**
     * Assigned in onCreate; startInjectorIfNeeded and startInjector read it, so they must not run
     * before onCreate.
     */
    private SharedPreferences preferences;

    /**
     * Both are null until their connection reports connected, and again after a disconnect.
     * Readers copy the field to a local before the null check, so one read decides the whole call.
     */
    private InjectorService injectorService = null;
    private IsaacVPNService vpnService = null;

    private ServiceConnection vpnConnection = new ServiceConnection() {
        // Registers this activity as the listener before calling onServiceReady, so the hook runs
        // with callbacks already wired. A rebind after the service restarts repeats both steps.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IsaacVPNService.LocalBinder binder = (IsaacVPNService.LocalBinder) service;
            vpnService = binder.getService();

            Log.d(StringDecryptor.decrypt(-195253835455710L), StringDecryptor.decrypt(-195331144867038L) + vpnService.toString());
            vpnService.registerCallback(VpnActivity.this);
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(StringDecryptor.decrypt(-195459993885918L), StringDecryptor.decrypt(-195537303297246L));
            vpnService = null;
        }
    };

    private ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            InjectorService.LocalBinder binder = (InjectorService.LocalBinder) service;
            injectorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            injectorService = null;
        }
    };

    /**
     * An empty hook for subclasses, called on each VPN service connection.
     */
    protected void onServiceReady() {

    }

    /**
     * Hours are not wrapped at 24. For 3725 seconds: seconds = 3725 % 60 = 5, minutes = 62 % 60 =
     * 2, hours = 3725 / 3600 = 1. Negative input gives negative parts, because Java's % keeps the
     * sign.
     */
    protected static String formatDuration(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format(StringDecryptor.decrypt(-200321896864990L), hours, minutes, seconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        u705eu915eu8f00u653cu5d5eu6f01u7dacu8ff9.刻槒唱镧詴();

        // Must come before any injector method reads preferences.
        preferences =MainApplication.getAppPreferences();
    }

    /**
     * Starts the VPN service with a profile name extra but does not bind, so status getters still
     * need bindServices.
     */
    protected void startVpnService(String profileName) {
        Intent vpnIntent = new Intent(this, IsaacVPNService.class)
                .setAction(StringDecryptor.decrypt(-199647586999518L))
                .putExtra(StringDecryptor.decrypt(-199797910854878L), profileName);
        startService(vpnIntent);
    }

    /**
     * BIND_AUTO_CREATE creates each service if it is not running. The VPN binding also sets
     * BIND_IMPORTANT so that the service is ranked as important as this client. Must be paired
     * with one later unbindServices call.
     */
    protected void bindServices() {
        Intent intent = new Intent(this, InjectorService.class);
        bindService(intent, injectorConnection, BIND_AUTO_CREATE);

        intent = new Intent(this, IsaacVPNService.class)
                .setAction(StringDecryptor.decrypt(-195773526498526L));
        bindService(intent, vpnConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    }

    // Next/Done editor actions, or a fresh key press reported without an action id
    protected boolean isSelectKey(int actionId, KeyEvent event) {
        // The event is only consulted in the IME_NULL branch, so Next or Done returns true even
        // when event is null.
        return (actionId == EditorInfo.IME_ACTION_NEXT)
                || (actionId == EditorInfo.IME_ACTION_DONE)
                || (actionId == EditorInfo.IME_NULL
                && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0);
    }

    /**
     * Uses the same intent as buildVpnIntent, so it works whether or not the service is bound.
     */
    protected void startVpn(boolean autoConnect) {
        Log.d(StringDecryptor.decrypt(-198758528769246L), StringDecryptor.decrypt(-198835838180574L));

        Intent vpnIntent = buildVpnIntent(autoConnect);
        startService(vpnIntent);
    }

    /**
     * The listener gets null at once when there is no profile or no certificate is required.
     * Otherwise it gets an answer only after the dialog. Dismissing the dialog without a button,
     * or cancelling the chooser, never calls the listener.
     */
    protected void chooseCertificate(IsaacVPNService.VpnProfile vpnProfile, final AliasListener listener) {
        // First, look for a certificate if it is enabled
        Handler handler = new Handler();
        KeyChainAliasCallback callback = new VpnAliasCallback(this, handler, listener);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Asks for one key type, with no issuers, host or preselected alias and
                        // port -1. KeyChain may report the choice on another thread, which is why
                        // VpnAliasCallback reposts it through the handler.
                        KeyChain.choosePrivateKeyAlias(VpnActivity.this, callback, new String[]{StringDecryptor.decrypt(-195756346629342L)}, null, null, -1, null);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining passes a fixed decrypted value rather than the null used when
                        // no certificate is needed, so listeners can tell the two cases apart.
                        listener.onAliasSelected(StringDecryptor.decrypt(-195670447283422L));
                        break;
                }
            }
        };

        if (vpnProfile != null && vpnProfile.requiresCertificate()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.h4)
                    .setMessage(R.string.h2)
                    .setPositiveButton(R.string.h5, onClickListener)
                    .setNegativeButton(R.string.h3, onClickListener)
                    .show();
        } else {
            listener.onAliasSelected(null);
        }
    }

    /**
     * Does nothing while unbound; passes this activity to the service along with the flag.
     */
    protected void applyServiceFlag(boolean foreground) {
        IsaacVPNService service = vpnService;
        if (service != null) {
            service.setServiceFlag(foreground, this);
        }
    }

    /**
     * Carries only an action and a boolean auto-connect extra.
     */
    protected Intent buildVpnIntent(boolean autoConnect) {
        return new Intent(this, IsaacVPNService.class)
                    .setAction(StringDecryptor.decrypt(-198518010600670L))
                    .putExtra(StringDecryptor.decrypt(-198651154586846L), autoConnect);
    }

    /**
     * Acts only on the bound instance, so before binding it silently does nothing, unlike
     * startVpn, which goes through startService.
     */
    public void stopVpn() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            service.disconnect();
        }
    }

    /**
     * If the package lookup throws, the error is logged and the default name is formatted with
     * version code 0.
     */
    protected String getAppVersionInfo(String appName) {
        String versionName = StringDecryptor.decrypt(-196241677933790L);
        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.e(StringDecryptor.decrypt(-196258857802974L), StringDecryptor.decrypt(-196336167214302L), e);
        }
        return String.format(StringDecryptor.decrypt(-196452131331294L), appName, versionName, versionCode);
    }

    /**
     * The positive button has an empty listener; AlertDialog dismisses itself on the click anyway.
     */
    protected void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ep, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    /**
     * Skips starting only when the first value is 0 and the second is 6. Missing keys read as 0,
     * so with nothing stored the second test fails and the service starts. Examples: (0,6) skips,
     * (0,0) starts, (1,6) starts.
     */
    protected void startInjectorIfNeeded() {
        int injectorState0 = preferences.getInt(StringDecryptor.decrypt(-196065584274654L), 0);
        int injectorState6 = preferences.getInt(StringDecryptor.decrypt(-196095649045726L), 0);
        if (injectorState0 != 0 || injectorState6 != 6) {
            Intent intent = new Intent(this, InjectorService.class)
                    .setAction(StringDecryptor.decrypt(-196125713816798L));
            startService(intent);
        }
    }

    /**
     * The callback is unregistered and the field cleared by hand, because onServiceDisconnected is
     * not called on a normal unbind. unbindService throws IllegalArgumentException for a
     * connection that is not bound, so this must follow exactly one bindServices call.
     */
    protected void unbindServices() {
        Log.d(StringDecryptor.decrypt(-195880900680926L), StringDecryptor.decrypt(-195958210092254L));
        if (vpnService != null) {
            vpnService.unregisterCallback(this);
            vpnService = null;
        }
        unbindService(vpnConnection);

        if (injectorConnection != null) {
            unbindService(injectorConnection);
        }
    }

    /**
     * This and the getters below return null while the VPN service is unbound, so callers must
     * handle null.
     */
    protected IsaacVPNService.VpnStatus getVpnState() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            return service.getStatus();
        } else {
            return null;
        }
    }

    protected IsaacVPNService.VpnProfile getVpnProfile() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            return service.getProfile();
        } else {
            return null;
        }
    }

    protected IsaacVPNService.VpnSession getInjectorSession() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            return service.getInjectorSession();
        } else {
            return null;
        }
    }

    /**
     * Uses the same gate as startInjectorIfNeeded, but reads keys from different decrypt ids. It
     * calls start() on the bound InjectorService instead of sending an intent, so it does nothing
     * before injectorConnection has connected.
     */
    protected void startInjector() {
        int injectorState0 = preferences.getInt(StringDecryptor.decrypt(-196181548391646L), 0);
        int injectorState6 = preferences.getInt(StringDecryptor.decrypt(-196211613162718L), 0);
        if (injectorState0 != 0 || injectorState6 != 6) {
            InjectorService service = injectorService;
            if (service != null) {
                service.start();
            }
        }
    }

    protected IsaacVPNService.VpnSession getVpnSession() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            return service.getVpnSession();
        } else {
            return null;
        }
    }

    protected IsaacVPNService.VpnConfig getVpnConfig() {
        IsaacVPNService service = vpnService;
        if (service != null) {
            return service.getConfig();
        } else {
            return null;
        }
    }

    /**
     * Sends every argument as an intent extra. When bound, it registers this activity before
     * starting so that updates caused by this start reach it. When unbound, startService still
     * creates the service, but updates reach the activity only after a later binding.
     */
    protected void startVpnWithConfig(String vpnEndPointString, String deviceType, String countryCode, String provider, String constLoopType, String injectorType, String constUsername, String constPassword, boolean constConnect, String localProxyMethod, String localProxyRequest, String localProxyHost, String localProxyPort, String payload, String user, String pwd, boolean autoConnect, String configType) {
        // Each extra key below is this prefix plus its own suffix, so the receiving side must
        // build keys the same way.
        String keyPrefix = StringDecryptor.decrypt(-196490786036958L);
        Intent vpnIntent = new Intent(this, IsaacVPNService.class)
                .setAction(StringDecryptor.decrypt(-196576685382878L))
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196696944467166L), vpnEndPointString)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196735599172830L), configType)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196791433747678L), payload)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196842973355230L), user)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196911692831966L), pwd)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-196980412308702L), autoConnect)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197092081458398L), deviceType)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197126441196766L), countryCode)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197156505967838L), provider)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197182275771614L), constLoopType)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197242405313758L), injectorType)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197272470084830L), constUsername)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197315419757790L), constPassword)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197358369430750L), constConnect)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197427088907486L), localProxyMethod)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197482923482334L), localProxyRequest)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197525873155294L), localProxyHost)
                .putExtra(keyPrefix + StringDecryptor.decrypt(-197577412762846L), localProxyPort);

        if (vpnService != null) {
            vpnService.registerCallback(this);
        }
        startService(vpnIntent);
        Log.d(StringDecryptor.decrypt(-197654722174174L), StringDecryptor.decrypt(-197732031585502L) + vpnEndPointString);
    }

    /**
     * Runs eight checks. Each time the call on one id returns false, a value is set under another
     * id: the first five with string values, the last three with booleans false, false and true.
     * Checks that return true leave the profile unchanged for that entry.
     */
    protected void validateProfile(u65deu838du7661 profile) {
        if (!profile.肌緭(StringDecryptor.decrypt(-200553825098974L))) {
            profile.镐藻(StringDecryptor.decrypt(-200596774771934L), StringDecryptor.decrypt(-200639724444894L));
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-200678379150558L))) {
            profile.镐藻(StringDecryptor.decrypt(-200699853987038L), StringDecryptor.decrypt(-200721328823518L));
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-200755688561886L))) {
            profile.镐藻(StringDecryptor.decrypt(-200811523136734L), StringDecryptor.decrypt(-200867357711582L));
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-200880242613470L))) {
            profile.镐藻(StringDecryptor.decrypt(-200953257057502L), StringDecryptor.decrypt(-201026271501534L));
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-201043451370718L))) {
            profile.镐藻(StringDecryptor.decrypt(-201150825553118L), StringDecryptor.decrypt(-201258199735518L));
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-201292559473886L))) {
            profile.祴嚚橺谋肬鬧舘(StringDecryptor.decrypt(-201352689016030L), false);
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-201412818558174L))) {
            profile.祴嚚橺谋肬鬧舘(StringDecryptor.decrypt(-201498717904094L), false);
        }
        if (!profile.肌緭(StringDecryptor.decrypt(-201584617250014L))) {
            profile.祴嚚橺谋肬鬧舘(StringDecryptor.decrypt(-201704876334302L), true);
        }
    }

    protected boolean isVpnConnected() {
        // Reports false while unbound, even if the service itself is running.
        return vpnService != null && vpnService.isConnected();
    }

    protected String getStringById(int id) {
        return getResources().getString(id);
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    @Override public PendingIntent createNotificationIntent(int title) {
        return null;
    }

    /**
     * Empty listener callbacks, left for subclasses to override.
     */
    @Override public void onVpnProfileChanged(IsaacVPNService.VpnSession session) {}
    @Override public void onServiceStatus(IsaacVPNService.ServiceStatus status) {}

    /**
     * Receives null when no certificate is required, a fixed value when the user declines, or the
     * alias picked in the chooser.
     */
    protected interface AliasListener {
        void onAliasSelected(String alias);
    }
}
