// Stand-in for gomobile's go.Seq runtime, which the native core's binding (Mobile) calls. There is
// no Go side here: the core's stand-in runs on the JVM (stubs/test), so no reference crosses over.
package go;

public abstract class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }
}
