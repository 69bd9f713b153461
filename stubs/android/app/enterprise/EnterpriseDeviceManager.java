/*
 * Stand-in for the vendor's enterprise policy service, which can't be had here. It holds only
 * what the app calls: the restriction policy.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    private final RestrictionPolicy mRestrictionPolicy = new RestrictionPolicy();

    public RestrictionPolicy getRestrictionPolicy() {
        return mRestrictionPolicy;
    }
}
