// Stand-in for the device's native library vpd_jni, which can't be had off the device.
// Under Robolectric it answers getVendorID() from the system property vpd.vendorid
// (read with Integer.decode, e.g. 0x01A2), 0 when it is unset.
package shadows;

import android.os.VPDJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VPDJni.class)
public class ShadowVPDJni {
    @Implementation
    protected int getVendorID() {
        String id = System.getProperty("vpd.vendorid");
        return id == null ? 0 : Integer.decode(id);
    }
}
