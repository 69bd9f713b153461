/*
 * Stand-in for the vendor's enterprise restriction policy, which can't be had here. No policy is
 * set on this stand-in, so USB media transfer stays available.
 */
package android.app.enterprise;

public class RestrictionPolicy {
    public boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        return true;
    }
}
