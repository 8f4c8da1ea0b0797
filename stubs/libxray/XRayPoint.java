/*
 * Stand-in for the Xray core instance of libxray (see Libxray.java). coreStartLoop/coreStopLoop mark it running or
 * stopped and call the app's callbacks as a started/stopped core does. Like the core, a start loads the geo lists the
 * routing rules name ("geosite:cn", "geoip:ru") from the initXEnv folder and fails with the core's error text when a
 * file or list is missing. getConfig (not in the core) gives the config it runs. No traffic passes through it, so queryStats
 * is always 0; measureDelay makes a real HTTP GET (directly, not through a proxy) and returns the elapsed ms, or -1
 * on failure.
 */
package libxray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONArray;
import org.json.JSONObject;

public final class XRayPoint {
    private final XRayVPNServiceSupportsSet callbacks;
    private volatile boolean running;
    private volatile String config;

    XRayPoint(XRayVPNServiceSupportsSet callbacks) { this.callbacks = callbacks; }

    public boolean isRunning() { return running; }

    // Like the core, refuses a config that is not JSON and does nothing when already running.
    public synchronized void coreStartLoop(String config) throws Exception {
        if (running) return;
        JSONObject routing = new JSONObject(config).optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            for (String field : new String[] {"domain", "ip"}) {
                JSONArray values = rules.getJSONObject(i).optJSONArray(field);
                for (int j = 0; values != null && j < values.length(); j++) checkGeoList(values.getString(j));
            }
        }
        this.config = config;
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

    public String getConfig() { return config; }

    private static void checkGeoList(String rule) throws Exception {
        String type = rule.startsWith("geosite:") ? "geosite" : rule.startsWith("geoip:") ? "geoip" : null;
        if (type == null) return;
        String code = rule.substring(type.length() + 1).toUpperCase();
        String file = type + ".dat";
        JSONArray names;
        try {
            names = new JSONArray(Libxray.loadGeoFileRuleNames(Libxray.assetPath + "/" + file));
        } catch (IOException e) {
            throw new Exception("failed to load " + type + ": " + code + " > failed to load file: " + file, e);
        }
        for (int i = 0; i < names.length(); i++) if (names.getString(i).equalsIgnoreCase(code)) return;
        throw new Exception("failed to load " + type + ": " + code + " > " + (type.equals("geoip") ? "code" : "list") + " not found in " + file + ": " + code);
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
