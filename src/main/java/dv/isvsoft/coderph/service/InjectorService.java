/*
 * Runs a local TCP relay between clients and the config's endpoint. A config intent stores a
 * VpnConfig. The start action, or a direct start call, then binds a server socket to the config's
 * local proxy address, and an accept thread gives each client its own relay thread. Each relay
 * connects to the endpoint, writes the payload there before any client bytes, and copies both
 * directions on two threads until either side closes. onDestroy closes the server socket, which
 * ends the accept loop.
 */
package dv.isvsoft.coderph.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import dv.isvsoft.coderph.util.StringDecryptor;

/**
 * The local proxy the VPN service reaches its endpoint through: each connection to it is joined to
 * the endpoint, which gets the payload first.
 */
public class InjectorService extends Service {
    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private IsaacVPNService.VpnConfig config;
    private ServerSocket server;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // IsaacVPNService reads this same action as a config, so the intent copy it forwards here
        // carries the same extras.
        if (StringDecryptor.decrypt(-196576685382878L).equals(action)) {
            config = new IsaacVPNService.VpnConfig(intent);
        } else if (StringDecryptor.decrypt(-196125713816798L).equals(action)) {
            start();
        }
        return START_NOT_STICKY;
    }

    /** Listens on the config's local proxy address; does nothing without a config or while listening. */
    public synchronized void start() {
        // Without a config there is no address to bind, and a second call while listening would
        // open a second server.
        if (config == null || server != null) {
            return;
        }
        // Snapshot, so running relays keep this config even if a later intent replaces the field.
        final IsaacVPNService.VpnConfig settings = config;
        try {
            server = new ServerSocket();
            // Both proxy() and the bind can throw, for example on a non-numeric port. The catch
            // leaves server null, so a later start can try again.
            server.bind(settings.proxy());
        } catch (Exception e) {
            Log.e(InjectorService.class.getSimpleName(), String.valueOf(e));
            server = null;
            return;
        }
        final ServerSocket listening = server;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    new Thread(() -> relay(client, settings)).start();
                }
            } catch (IOException closed) {
                // onDestroy closed the server socket
            }
        }).start();
    }

    private static void relay(Socket client, IsaacVPNService.VpnConfig settings) {
        // Both sockets close when pipe(remote, local) returns, or when connecting to the endpoint
        // fails.
        try (Socket local = client; Socket remote = new Socket()) {
            remote.connect(settings.endpoint());
            if (settings.payload != null) {
                // With payload PAY and a client that sends hi, the endpoint reads PAYhi.
                remote.getOutputStream().write(settings.payload.getBytes(StandardCharsets.UTF_8));
            }
            new Thread(() -> pipe(local, remote)).start();
            pipe(remote, local);
        } catch (IOException e) {
            Log.e(InjectorService.class.getSimpleName(), String.valueOf(e));
        }
    }

    /** Copies until either side closes, then closes both so the other direction ends too. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException ignored) {
            // the other direction closed the sockets
        }
        // Closing both sockets makes the other direction's blocked read fail, so that thread ends
        // too.
        IsaacVPNService.closeQuietly(from);
        IsaacVPNService.closeQuietly(to);
    }

    @Override
    public synchronized void onDestroy() {
        // Nulling the field lets a later start listen again.
        if (server != null) {
            IsaacVPNService.closeQuietly(server);
            server = null;
        }
        super.onDestroy();
    }
}
