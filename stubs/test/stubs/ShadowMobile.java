// Robolectric shadow that joins the native methods of the core's binding (Mobile) to the core's
// stand-in, CoreStandIn, which runs on the JVM in place of the Go library.
package stubs;

import app.selsario.core.mobile.Mobile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    @Implementation
    protected static String open(String dataDir, String info) {
        return CoreStandIn.INSTANCE.open(dataDir, info);
    }

    @Implementation
    protected static String call(String method, String payload) {
        return CoreStandIn.INSTANCE.call(method, payload);
    }

    @Implementation
    protected static boolean waitChange(long timeoutMs) {
        return CoreStandIn.INSTANCE.waitChange(timeoutMs);
    }
}
