/*
 * Exposes static native entry points that exchange strings with native code, plus a proxy that
 * lets a PhotoLibrary held on the native side be used as a Java object. Loading the class runs the
 * static block, so native setup happens before any of these methods is first used.
 */
package app.selsario.core.mobile;

import go.Seq;

public abstract class Mobile {

    public static void touch() {
    }

    private Mobile() {
    }

    private static native void _init();

    static {
        // Seq is touched first so its native side is loaded before _init runs.
        go.Seq.touch();
        _init();
    }

    public static native String call(String method, String payload);

    public static native void close();

    public static native String open(String dataDir, String info);

    public static native void setPhotoLibrary(PhotoLibrary photoLibrary);

    public static native boolean waitChange(long timeoutMs);

    private static final class proxyPhotoLibrary implements go.Seq.Proxy, PhotoLibrary {
        private final int refnum;

        @Override
        public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPhotoLibrary(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native String export(String bucket, String name);

        @Override
        public native String import_(String bucket, String name, long size);

        @Override
        public native String list();

        @Override
        public native String listError();

        @Override
        public native String remove(String bucket);

    }
}
