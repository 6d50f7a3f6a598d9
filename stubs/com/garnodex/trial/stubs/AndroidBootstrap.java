package com.garnodex.trial.stubs;

import com.garnodex.trial.BuildConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

/**
 * Stand-in for the app's Python module android_bootstrap, which runs the backend inside the app
 * when the API base is on loopback. Here it runs the backend stand-in (BackendServer) on the API
 * base's port instead. Its methods are the module's functions, called through the Python stand-in.
 */
public final class AndroidBootstrap {

    public static final AndroidBootstrap MODULE = new AndroidBootstrap();

    private BackendServer server;

    private AndroidBootstrap() {}

    /** Starts the server unless it runs; answers the UI URL, or "ERROR: ..." when it cannot start. */
    public synchronized String start_server() {
        if (server != null) return ui_url();
        URI base = URI.create(BuildConfig.API_BASE);
        try {
            if (base.getHost() == null || !InetAddress.getByName(base.getHost()).isLoopbackAddress()) {
                return "ERROR: API base is not on this device: " + BuildConfig.API_BASE;
            }
            server = BackendServer.start(base.getHost(), base.getPort());
            return ui_url();
        } catch (IOException e) {
            return "ERROR: cannot start the server on port " + base.getPort() + ": " + e.getMessage();
        }
    }

    /** True when the API base answers /health with 200. */
    public boolean is_healthy() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BuildConfig.API_BASE + "/health").openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public String ui_url() {
        return BuildConfig.API_BASE + "/ui/";
    }

    /** The running backend stand-in, whose records tests read; null when stopped. */
    public synchronized BackendServer server() {
        return server;
    }

    public synchronized void stop_server() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
