// Stand-in for gomobile's go.Seq, the bridge to a Go library's runtime. The Xray core is not rebuilt here
// (see libxray/Libxray.java), so there is no Go runtime to hand the context to.
package go;

import android.content.Context;

public abstract class Seq {
    public static void setContext(Context context) {}
}
