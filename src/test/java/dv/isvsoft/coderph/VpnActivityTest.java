/*
 * Robolectric tests that drive MainActivity through the Probe subclass against real
 * IsaacVPNService and InjectorService instances. setUp builds both services and registers their
 * binders, so the activity's bind calls reach them. Started intents queue in Robolectric, and
 * deliver hands each one to the matching service's onStartCommand. Network tests use loopback
 * server sockets as the endpoint and a freed port for the injector's proxy. await polls while
 * idling the main looper so that posted state changes land. Other tests cover profile selection,
 * config keys, the foreground notification, certificate choice, profile defaults, the info dialog,
 * key handling and text helpers.
 */
package dv.isvsoft.coderph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static dv.isvsoft.coderph.service.IsaacVPNService.VpnStatus.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoft.coderph.service.IsaacVPNService.VpnStatus;
import dv.isvsoft.coderph.util.StringDecryptor;
import dv.isvsoftltd.supernetvip.R;
import net.openvpn.openvpn.u65deu838du7661;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {
    /** MainActivity, noting what the VPN service tells it. */
    public static class Probe extends MainActivity {
        /**
         * Records every status the service reports, in order, so tests can compare whole
         * sequences.
         */
        final List<IsaacVPNService.ServiceStatus> statuses = new ArrayList<>();
        /**
         * Returned to the service as the notification's tap intent; tests set it before asking for
         * the foreground.
         */
        PendingIntent tap;
        boolean ready;

        @Override protected void onServiceReady() { ready = true; }
        @Override public void onServiceStatus(IsaacVPNService.ServiceStatus status) { statuses.add(status); }
        @Override public PendingIntent createNotificationIntent(int title) { return tap; }
    }

    private ShadowApplication shadowApp;
    private IsaacVPNService vpn;
    private InjectorService injector;
    private ActivityController<Probe> controller;
    private Probe activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        vpn = Robolectric.buildService(IsaacVPNService.class).create().get();
        injector = Robolectric.buildService(InjectorService.class).create().get();
        Intent bindVpn = new Intent(app, IsaacVPNService.class).setAction(StringDecryptor.decrypt(-195773526498526L));
        // The bind intent carries the action that IsaacVPNService.onBind checks, so the binder
        // registered here is the service's local binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindVpn, new ComponentName(app, IsaacVPNService.class), vpn.onBind(bindVpn));
        Intent bindInjector = new Intent(app, InjectorService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindInjector, new ComponentName(app, InjectorService.class), injector.onBind(bindInjector));
        // setup runs the activity through create, start and resume, so onStart has already bound
        // both services.
        controller = Robolectric.buildActivity(Probe.class).setup();
        activity = controller.get();
    }

    /** Hands each started intent to the real service, as Android does. */
    private void deliver() {
        Intent intent;
        // Keeps draining until the queue is empty, so an intent started during delivery is handled
        // too, such as the config copy the VPN service forwards to the injector.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Routing is by component class name; every intent not aimed at InjectorService goes
            // to the VPN service.
            Service target = intent.getComponent().getClassName().equals(InjectorService.class.getName()) ? injector : vpn;
            target.onStartCommand(intent, 0, 1);
        }
    }

    private static void idle() {
        // Runs tasks queued on the main looper, including the posts from link threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 picks a free ephemeral port on loopback.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accept times out after five seconds, so a missing connection fails the test rather than
        // hanging it.
        server.setSoTimeout(5000);
        return server;
    }

    private static String read(Socket socket, int count) throws Exception {
        // readNBytes blocks until count bytes have arrived or the stream ends.
        return new String(socket.getInputStream().readNBytes(count));
    }

    private static String freePort() throws Exception {
        // The port is closed again on return, so the service under test can bind it.
        try (ServerSocket s = listen()) {
            return String.valueOf(s.getLocalPort());
        }
    }

    private void config(Object endpointPort, String proxyPort, String payload) {
        // The assertions in configReachesServiceUnderTheActivitysKeys fix the mapping. The ninth
        // argument (true) lands in constConnect and the seventeenth (false) in autoConnect, so no
        // config here connects on its own. A null proxyPort also makes the proxy host null, which
        // means no proxy.
        activity.startVpnWithConfig("127.0.0.1:" + endpointPort, "d", "c", "p", "l", "i", "u", "pw", true, "m", "r",
                proxyPort == null ? null : "127.0.0.1", proxyPort, payload, "user", "pwd", false, "t");
        deliver();
    }

    private List<VpnStatus> states() {
        return activity.statuses.stream().map(s -> s.status).collect(Collectors.toList());
    }

    @Test
    public void startBindsBothServicesAndStopUnbindsThem() {
        assertTrue(activity.ready);
        assertEquals(DISCONNECTED, activity.getVpnState());
        // Stopping unbinds both services, giving two unbound connections.
        controller.pause().stop();
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
        // With the service unbound, every getter returns null or false.
        assertNull(activity.getVpnState());
        assertNull(activity.getVpnProfile());
        assertNull(activity.getVpnConfig());
        assertNull(activity.getVpnSession());
        assertNull(activity.getInjectorSession());
        assertFalse(activity.isVpnConnected());
        activity.bindServices();
        activity.unbindServices();
        // The count is still two after a second bind and unbind.
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void selectProfile() {
        activity.startVpnService("x");
        deliver();
        // The profile takes its name from the intent's extra.
        assertEquals("x", activity.getVpnProfile().name);
    }

    @Test
    public void configReachesServiceUnderTheActivitysKeys() {
        config(1, "2", "pay");
        IsaacVPNService.VpnConfig c = activity.getVpnConfig();
        assertEquals(Arrays.asList("127.0.0.1:1", "d", "c", "p", "l", "i", "u", "pw", "m", "r", "127.0.0.1", "2", "pay", "user", "pwd", "t"),
                Arrays.asList(c.vpnEndPointString, c.deviceType, c.countryCode, c.provider, c.constLoopType, c.injectorType, c.constUsername,
                        c.constPassword, c.localProxyMethod, c.localProxyRequest, c.localProxyHost, c.localProxyPort, c.payload, c.user, c.pwd, c.configType));
        assertTrue(c.constConnect);
        assertFalse(c.autoConnect);
        // A config intent names the profile after the endpoint string.
        assertEquals("127.0.0.1:1", activity.getVpnProfile().name);
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        try (ServerSocket endpoint = listen()) {
            config(endpoint.getLocalPort(), null, null);
            activity.startVpn(false);
            deliver();
            // Accepting takes the link off the backlog; the connection itself already completed in
            // the service's thread.
            endpoint.accept();
            await(activity::isVpnConnected);
            assertEquals(endpoint.getLocalPort(), activity.getVpnSession().port);
            // With no proxy configured, there is no injector session.
            assertNull(activity.getInjectorSession());
            activity.stopVpn();
            await(() -> activity.getVpnState() == DISCONNECTED);
            // stopVpn leads to exactly one DISCONNECTED, and no reconnect follows even though
            // startVpn passed false.
            assertEquals(Arrays.asList(CONNECTING, CONNECTED, DISCONNECTED), states());
            assertNull(activity.getVpnSession());
        }
    }

    @Test
    public void failedConnectReportsWhy() throws Exception {
        // The freed port has no listener, so the connect is refused before the link is up.
        config(freePort(), null, null);
        activity.startVpn(true);
        deliver();
        await(() -> activity.statuses.size() == 2);
        assertEquals(Arrays.asList(CONNECTING, DISCONNECTED), states());
        // The failure happened before establishment, so the DISCONNECTED status carries the
        // exception text.
        assertNotNull(activity.statuses.get(1).error);
    }

    @Test
    public void autoConnectConnectsOnceMoreWhenTheLinkDrops() throws Exception {
        try (ServerSocket endpoint = listen()) {
            config(endpoint.getLocalPort(), null, null);
            activity.startVpn(true);
            deliver();
            // Closing the accepted socket ends the link's read loop, and autoConnect then starts a
            // new link.
            endpoint.accept().close();
            // Five statuses: CONNECTING, CONNECTED, DISCONNECTED, then CONNECTING and CONNECTED
            // for the second link.
            await(() -> states().size() == 5);
            endpoint.accept();
            assertEquals(Arrays.asList(CONNECTING, CONNECTED, DISCONNECTED,
                    CONNECTING, CONNECTED), states());
            // stopVpn clears the current link, so its end does not connect once more.
            activity.stopVpn();
            await(() -> activity.getVpnState() == DISCONNECTED);
        }
    }

    @Test
    public void serviceFlagPutsServiceInForegroundWithListenersIntent() {
        activity.tap = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        activity.applyServiceFlag(true);
        // The notification's tap intent is the very one the listener returned.
        assertSame(activity.tap, shadowOf(vpn).getLastForegroundNotification().contentIntent);
        activity.applyServiceFlag(false);
        assertTrue(shadowOf(vpn).isForegroundStopped());
    }

    @Test
    public void chooseCertificate() throws Exception {
        List<String> aliases = new ArrayList<>();
        // With no profile, the callback gets null at once and no dialog is shown.
        activity.chooseCertificate(null, aliases::add);
        assertEquals(Arrays.asList((String) null), aliases);
        // This profile has no config, so requiresCertificate is true and a dialog follows.
        activity.startVpnService("x");
        deliver();
        activity.chooseCertificate(activity.getVpnProfile(), aliases::add);
        // The negative button yields the fixed token asserted at the end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        activity.chooseCertificate(activity.getVpnProfile(), aliases::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the key chain picker, whose response extra is the alias
        // callback.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        IKeyChainAliasCallback callback = (IKeyChainAliasCallback) picker.getExtras().getBinder("response");
        callback.alias(null);
        callback.alias("a");
        // The picker's results arrive only after the main looper runs, so nothing has been added
        // yet.
        assertEquals(2, aliases.size());
        idle();
        // The null alias from the picker adds nothing; "a" is added after idling.
        assertEquals(Arrays.asList(null, StringDecryptor.decrypt(-195670447283422L), "a"), aliases);
    }

    @Test
    public void startInjectorRelaysPayloadThenBothWays() throws Exception {
        String proxyPort = freePort();
        try (ServerSocket endpoint = listen()) {
            config(endpoint.getLocalPort(), proxyPort, "PAY");
            // No deliver follows, so the injector is already listening when startInjector returns.
            activity.startInjector();
            try (Socket client = new Socket("127.0.0.1", Integer.parseInt(proxyPort)); Socket far = endpoint.accept()) {
                client.getOutputStream().write("hi".getBytes());
                // The payload reaches the endpoint before the client's own bytes.
                assertEquals("PAYhi", read(far, 5));
                far.getOutputStream().write("ok".getBytes());
                // Bytes from the endpoint come back to the client through the second pipe thread.
                assertEquals("ok", read(client, 2));
            }
        }
    }

    @Test
    public void injectorStartsByIntentUnlessPreferencesSay0And6() throws Exception {
        String proxyPort = freePort();
        config(1, proxyPort, "");
        // Two of these keys are set to 0 and the other two to 6; with those values, neither call
        // below starts the injector.
        MainApplication.getAppPreferences().edit()
                .putInt(StringDecryptor.decrypt(-196065584274654L), 0).putInt(StringDecryptor.decrypt(-196095649045726L), 6)
                .putInt(StringDecryptor.decrypt(-196181548391646L), 0).putInt(StringDecryptor.decrypt(-196211613162718L), 6).commit();
        activity.startInjectorIfNeeded();
        activity.startInjector();
        assertNull(shadowApp.getNextStartedService());
        // The refused connection shows that nothing is listening on the proxy port.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Integer.parseInt(proxyPort)));
        MainApplication.getAppPreferences().edit().clear().commit();
        activity.startInjectorIfNeeded();
        // Once the preferences are cleared, startInjectorIfNeeded queues an intent with
        // InjectorService's start action.
        assertEquals(StringDecryptor.decrypt(-196125713816798L), shadowApp.peekNextStartedService().getAction());
        deliver();
        // After delivery, the injector listens on the proxy port.
        new Socket("127.0.0.1", Integer.parseInt(proxyPort)).close();
    }

    @Test
    public void endToEndThroughInjector() throws Exception {
        String proxyPort = freePort();
        try (ServerSocket endpoint = listen()) {
            config(endpoint.getLocalPort(), proxyPort, "PAY");
            activity.startInjector();
            // With a proxy in the config, the VPN link connects to the injector, whose relay
            // connects to the endpoint and writes the payload.
            activity.startVpn(true);
            deliver();
            assertEquals("PAY", read(endpoint.accept(), 3));
            await(activity::isVpnConnected);
            // injectorSession holds the proxy address the link went through.
            assertEquals(Integer.parseInt(proxyPort), activity.getInjectorSession().port);
        }
    }

    @Test
    public void validateProfileFillsOnlyMissingKeys() {
        // Every checked key is set on full; filled holds the keys whose presence is asserted
        // afterwards.
        long[] checked = {-200553825098974L, -200678379150558L, -200755688561886L, -200880242613470L,
                -201043451370718L, -201292559473886L, -201412818558174L, -201584617250014L};
        long[] filled = {-200596774771934L, -200699853987038L, -200811523136734L, -200953257057502L,
                -201150825553118L, -201352689016030L, -201498717904094L, -201704876334302L};
        u65deu838du7661 empty = new u65deu838du7661();
        u65deu838du7661 full = new u65deu838du7661();
        for (long key : checked) {
            full.镐藻(StringDecryptor.decrypt(key), "kept");
        }
        // empty gains every filled key, while full, which already has the checked keys, gains none
        // of them.
        activity.validateProfile(empty);
        activity.validateProfile(full);
        for (long key : filled) {
            assertTrue(empty.肌緭(StringDecryptor.decrypt(key)));
            assertFalse(full.肌緭(StringDecryptor.decrypt(key)));
        }
    }

    @Test
    public void infoDialogShowsTitleMessageAndOk() {
        activity.showInfoDialog("T", "M");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("M", shadowOf(dialog).getMessage());
        // The positive button's text is the literal ep; clicking it dismisses the dialog.
        assertEquals("ep", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selectKeys() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // IME_ACTION_NEXT and IME_ACTION_DONE count without an event; IME_NULL counts only with
        // the first ENTER key-down.
        assertTrue(activity.isSelectKey(EditorInfo.IME_ACTION_NEXT, null));
        assertTrue(activity.isSelectKey(EditorInfo.IME_ACTION_DONE, null));
        assertTrue(activity.isSelectKey(EditorInfo.IME_NULL, down));
        assertFalse(activity.isSelectKey(EditorInfo.IME_NULL, null));
        assertFalse(activity.isSelectKey(EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        // changeTimeRepeat sets the repeat count to 1, so a repeated key-down is rejected.
        assertFalse(activity.isSelectKey(EditorInfo.IME_NULL, KeyEvent.changeTimeRepeat(down, 0, 1)));
        // IME_ACTION_GO is rejected even with an ENTER key-down.
        assertFalse(activity.isSelectKey(EditorInfo.IME_ACTION_GO, down));
    }

    @Test
    public void textHelpers() {
        // getStringById returns the resource's text, here h2.
        assertEquals("h2", activity.getStringById(R.string.h2));
        assertNotNull(activity.getAppVersionInfo("a"));
        assertNotNull(VpnActivity.formatDuration(90061));
    }
}
