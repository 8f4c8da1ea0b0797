/*
 * Stand-in for the package functions of libxray, the Xray proxy core (a Go library bound with gomobile). The core is
 * not rebuilt: the stand-in starts, stops and reports (XRayPoint.java) but passes no traffic. initXEnv sets the folder
 * the core reads geoip.dat/geosite.dat from. loadGeoFileRuleNames reads a plain text geo file with one rule name per
 * line (the placeholder geoip.dat/geosite.dat the project ships), not the real protobuf lists, and returns the names
 * as a JSON array like the core does.
 */
package libxray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public abstract class Libxray {
    public static XRayPoint newXRayPoint(XRayVPNServiceSupportsSet callbacks, boolean asyncDns) {
        return new XRayPoint(callbacks);
    }

    static volatile String assetPath = "";

    public static void initXEnv(String assetPath, String key) { Libxray.assetPath = assetPath; }

    public static String getCoreVersion() { return "stand-in"; }

    public static String loadGeoFileRuleNames(String path) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) if (!line.trim().isEmpty()) names.add(line.trim());
        return new JSONArray(names).toString();
    }
}
