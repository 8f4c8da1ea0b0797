// Stand-in for the callback interface of the Xray core's gomobile binding (see Libxray.java): the app implements it,
// the core calls it.
package libxray;

public interface XRayVPNServiceSupportsSet {
    long onEmitStatus(long status, String message);
    boolean protect(long fd);
    long prepare();
    long setup(String s);
    long shutdown();
}
