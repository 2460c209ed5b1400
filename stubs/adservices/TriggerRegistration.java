// Stand-in for Android's ad-services trigger registration, a device service: an https URI
// registers, any other fails as the device would refuse it.
package adservices;

import android.net.Uri;

import concurrent.TrustedFutureBase;

public final class TriggerRegistration {
    public static TrustedFutureBase<Object> registerTriggerAsync(Uri trigger) {
        TrustedFutureBase<Object> result = new TrustedFutureBase<>();
        if ("https".equals(trigger.getScheme())) {
            result.set(null);
        } else {
            result.setException(new IllegalArgumentException("Trigger URI must be https: " + trigger));
        }
        return result;
    }
}
