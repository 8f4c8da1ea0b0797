/*
 * Stand-in for the Xray core instance of libxray (see Libxray.java). coreStartLoop/coreStopLoop mark it running or
 * stopped and call the app's callbacks as a started/stopped core does. No traffic passes through it, so queryStats
 * is always 0; measureDelay makes a real HTTP GET (directly, not through a proxy) and returns the elapsed ms, or -1
 * on failure.
 */
package libxray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONException;
import org.json.JSONObject;

public final class XRayPoint {
    private final XRayVPNServiceSupportsSet callbacks;
    private volatile boolean running;

    XRayPoint(XRayVPNServiceSupportsSet callbacks) { this.callbacks = callbacks; }

    public boolean isRunning() { return running; }

    // Like the core, refuses a config that is not JSON and does nothing when already running.
    public synchronized void coreStartLoop(String config) throws JSONException {
        if (running) return;
        new JSONObject(config);
        running = true;
        callbacks.setup("");
        callbacks.onEmitStatus(0, "Running");
    }

    public synchronized void coreStopLoop() {
        if (!running) return;
        running = false;
        callbacks.shutdown();
        callbacks.onEmitStatus(0, "Closed");
    }

    public long queryStats(String tag, String direct) { return 0; }

    public long measureDelay(String url) {
        long start = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return connection.getResponseCode() / 100 == 2 ? System.currentTimeMillis() - start : -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
