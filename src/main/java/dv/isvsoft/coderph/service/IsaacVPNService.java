/*
 * Keeps one current TCP link for the activities bound to it. Start intents set the profile, store
 * a config, or ask for a connection. The link goes to the config's endpoint, or to the injector's
 * local proxy when the config names one. connect opens the socket on a background thread, and
 * every change to status, sessions and the socket field is posted back to the main looper, where
 * update tells each listener. The socket field marks the current link, so posts from an older
 * link's thread are dropped.
 */
package dv.isvsoft.coderph.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import dv.isvsoft.coderph.util.StringDecryptor;

/**
 * Keeps one link to the config's endpoint, through the injector's local proxy when the config names
 * one. The OpenVPN protocol over it and the tun device are the engine's and are not here.
 */
public class IsaacVPNService extends VpnService {
    public enum VpnStatus { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Listeners are added through registerCallback. setServiceFlag asks one for the notification's
     * tap intent, and the other two methods are called from main-looper code.
     */
    public interface VpnServiceListener {
        PendingIntent createNotificationIntent(int title);
        void onVpnProfileChanged(VpnSession session);
        void onServiceStatus(ServiceStatus status);
    }

    /**
     * error is non-null only when a link failed before it was established; drops and disconnects
     * report null.
     */
    public static class ServiceStatus {
        public final VpnStatus status;
        public final String error;

        ServiceStatus(VpnStatus status, String error) {
            this.status = status;
            this.error = error;
        }
    }

    public static class VpnSession {
        public final String host;
        public final int port;
        public final long startTime = System.currentTimeMillis();

        VpnSession(InetSocketAddress address) {
            this.host = address.getHostString();
            this.port = address.getPort();
        }
    }

    public static class VpnProfile {
        public final String name;
        private final VpnConfig config;

        VpnProfile(String name, VpnConfig config) {
            this.name = name;
            this.config = config;
        }

        /**
         * True when there is no config, as when a profile intent arrives before any config, or
         * when the config's user is null or empty.
         */
        public boolean requiresCertificate() {
            return config == null || TextUtils.isEmpty(config.user);
        }
    }

    /** The 18 values of startVpnWithConfig, read under the keys the activity wrote them. */
    public static class VpnConfig {
        /**
         * Each string is null when its extra is absent from the intent.
         */
        public final String vpnEndPointString, configType, payload, user, pwd, deviceType, countryCode,
                provider, constLoopType, injectorType, constUsername, constPassword, localProxyMethod,
                localProxyRequest, localProxyHost, localProxyPort;
        /**
         * Both booleans default to false when absent. A config with autoConnect set makes
         * onStartCommand connect right away.
         */
        public final boolean autoConnect, constConnect;

        public VpnConfig(Intent intent) {
            vpnEndPointString = intent.getStringExtra(key(-196696944467166L));
            configType = intent.getStringExtra(key(-196735599172830L));
            payload = intent.getStringExtra(key(-196791433747678L));
            user = intent.getStringExtra(key(-196842973355230L));
            pwd = intent.getStringExtra(key(-196911692831966L));
            autoConnect = intent.getBooleanExtra(key(-196980412308702L), false);
            deviceType = intent.getStringExtra(key(-197092081458398L));
            countryCode = intent.getStringExtra(key(-197126441196766L));
            provider = intent.getStringExtra(key(-197156505967838L));
            constLoopType = intent.getStringExtra(key(-197182275771614L));
            injectorType = intent.getStringExtra(key(-197242405313758L));
            constUsername = intent.getStringExtra(key(-197272470084830L));
            constPassword = intent.getStringExtra(key(-197315419757790L));
            constConnect = intent.getBooleanExtra(key(-197358369430750L), false);
            localProxyMethod = intent.getStringExtra(key(-197427088907486L));
            localProxyRequest = intent.getStringExtra(key(-197482923482334L));
            localProxyHost = intent.getStringExtra(key(-197525873155294L));
            localProxyPort = intent.getStringExtra(key(-197577412762846L));
        }

        /** The shared prefix plus a field's suffix, as the activity writes them. */
        private static String key(long suffix) {
            // Every key is this fixed prefix joined to the field's own suffix, so all extras share
            // one prefix.
            return StringDecryptor.decrypt(-196490786036958L) + StringDecryptor.decrypt(suffix);
        }

        /** host:port, split at the last colon. */
        InetSocketAddress endpoint() {
            int colon = vpnEndPointString.lastIndexOf(':');
            return new InetSocketAddress(vpnEndPointString.substring(0, colon),
                    Integer.parseInt(vpnEndPointString.substring(colon + 1)));
        }

        /** The injector's local proxy, or null when the config names none. */
        InetSocketAddress proxy() {
            // A null or empty host means no proxy. A set host with a non-numeric port throws here.
            return TextUtils.isEmpty(localProxyHost) ? null
                    : new InetSocketAddress(localProxyHost, Integer.parseInt(localProxyPort));
        }
    }

    public class LocalBinder extends Binder {
        public IsaacVPNService getService() {
            return IsaacVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Link threads post their state changes here and never write the fields themselves.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The list is copied before each loop, so a listener may register or unregister during a
     * callback.
     */
    private final List<VpnServiceListener> listeners = new ArrayList<>();

    private VpnStatus status = VpnStatus.DISCONNECTED;
    private VpnProfile profile;
    private VpnConfig config;
    /**
     * Set only by a connect-request intent, and separate from config.autoConnect. It is read when
     * an established link ends, to decide whether to connect again.
     */
    private boolean autoConnect;
    private VpnSession vpnSession;
    private VpnSession injectorSession;
    /** The current link; null when there is none. */
    private Socket socket;

    @Override
    public IBinder onBind(Intent intent) {
        // Only this action gets the local binder; any other action falls through to
        // VpnService.onBind.
        if (StringDecryptor.decrypt(-195773526498526L).equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (StringDecryptor.decrypt(-199647586999518L).equals(action)) {
            // Uses whatever config is current, possibly null, which makes requiresCertificate
            // true.
            profile = new VpnProfile(intent.getStringExtra(StringDecryptor.decrypt(-199797910854878L)), config);
        } else if (StringDecryptor.decrypt(-196576685382878L).equals(action)) {
            config = new VpnConfig(intent);
            profile = new VpnProfile(config.vpnEndPointString, config);
            // The injector is the local proxy the link goes through, so it needs the same config.
            startService(new Intent(intent).setClass(this, InjectorService.class));
            if (config.autoConnect) {
                connect();
            }
        } else if (StringDecryptor.decrypt(-198518010600670L).equals(action)) {
            // The extra decides whether a dropped link reconnects; it defaults to false.
            autoConnect = intent.getBooleanExtra(StringDecryptor.decrypt(-198651154586846L), false);
            connect();
        }
        return START_NOT_STICKY;
    }

    private void connect() {
        // Closes any current link first. That link's final post then finds a different socket and
        // does nothing.
        disconnect();
        final Socket link = new Socket();
        final VpnConfig linkConfig = config;
        // Set before the thread starts, so even an immediate failure's post matches this link.
        socket = link;
        update(VpnStatus.CONNECTING, null);
        new Thread(() -> run(link, linkConfig)).start();
    }

    /** Runs off the main thread; state changes are handed to the main thread. */
    private void run(Socket link, VpnConfig linkConfig) {
        String error = null;
        boolean established = false;
        try {
            InetSocketAddress endpoint = linkConfig.endpoint();
            InetSocketAddress proxy = linkConfig.proxy();
            // Keeps the link's own traffic out of the VPN this service provides.
            protect(link);
            // A refused connect throws here, before established is set, so its message becomes the
            // reported error.
            link.connect(proxy != null ? proxy : endpoint);
            established = true;
            mainHandler.post(() -> {
                // A newer connect or a disconnect has replaced this link, so its success is not
                // announced.
                if (socket != link) {
                    return;
                }
                // vpnSession always names the endpoint, even when the link goes through the proxy;
                // the proxy's address goes into injectorSession.
                vpnSession = new VpnSession(endpoint);
                injectorSession = proxy != null ? new VpnSession(proxy) : null;
                update(VpnStatus.CONNECTED, null);
                for (VpnServiceListener listener : new ArrayList<>(listeners)) {
                    listener.onVpnProfileChanged(vpnSession);
                }
            });
            InputStream in = link.getInputStream();
            byte[] buffer = new byte[8192];
            // Blocks until the far side closes (read returns -1) or disconnect closes the socket,
            // which makes the read throw.
            while (in.read(buffer) >= 0) {
                // The engine would read the tunnel's packets here.
            }
        } catch (Exception e) {
            // Failures after the link was up are not reported, so a drop or a disconnect ends with
            // a null error.
            if (!established) {
                error = String.valueOf(e);
            }
        }
        closeQuietly(link);
        final String linkError = error;
        final boolean dropped = established;
        mainHandler.post(() -> {
            // Skips when a newer link is current. When disconnect has left socket null, it still
            // reports DISCONNECTED but does not reconnect.
            if (socket != link && socket != null) {
                return;
            }
            // Example: the endpoint closes an accepted link and read returns -1. With autoConnect
            // true and the link still current, this posts DISCONNECTED and then connects again, so
            // listeners see CONNECTING, CONNECTED, DISCONNECTED, CONNECTING, CONNECTED.
            boolean again = dropped && autoConnect && socket == link;
            socket = null;
            vpnSession = null;
            injectorSession = null;
            update(VpnStatus.DISCONNECTED, linkError);
            if (again) {
                connect();
            }
        });
    }

    private void update(VpnStatus newStatus, String error) {
        status = newStatus;
        for (VpnServiceListener listener : new ArrayList<>(listeners)) {
            listener.onServiceStatus(new ServiceStatus(newStatus, error));
        }
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public void disconnect() {
        Socket link = socket;
        // Cleared before closing, so the link thread's final post sees no current link and does
        // not reconnect.
        socket = null;
        if (link != null) {
            closeQuietly(link);
        }
    }

    public void registerCallback(VpnServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterCallback(VpnServiceListener listener) {
        listeners.remove(listener);
    }

    public void setServiceFlag(boolean foreground, VpnServiceListener listener) {
        if (!foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        String channel = getPackageName();
        // A low-importance channel named after the package. The listener supplies the tap intent,
        // given the app label's resource id.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(listener.createNotificationIntent(getApplicationInfo().labelRes))
                .build();
        startForeground(1, notification);
    }

    public boolean isConnected() {
        return status == VpnStatus.CONNECTED;
    }

    public VpnStatus getStatus() {
        return status;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public VpnConfig getConfig() {
        return config;
    }

    public VpnSession getVpnSession() {
        return vpnSession;
    }

    public VpnSession getInjectorSession() {
        return injectorSession;
    }
}
