/*
 * Stand-in for the device's native MTP stack (the vendor's JNI bridge to its MTP driver), which
 * can't be had here. It holds only the members that the app calls. Each call is logged with its
 * argument under the tag MTPJNIInterface, so that a run reads what the app told the stack, and the
 * handler that it is handed is kept, so that a run can post the stack's own notifications to it.
 */
package android.mtp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class MTPJNIInterface {
    private static final String TAG = "MTPJNIInterface";
    private static MTPJNIInterface sInstance = null;

    private Handler mHandler = null;

    public static synchronized MTPJNIInterface getInstance() {
        if (sInstance == null) {
            sInstance = new MTPJNIInterface();
        }
        return sInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
        Log.i(TAG, "setHandler " + handler);
    }

    public void setContext(Context context) {
        Log.i(TAG, "setContext " + context);
    }

    public void notifyMTPStack(int notification) {
        Log.i(TAG, "notifyMTPStack " + notification);
    }

    public void setMediaScannerStatus(int status) {
        Log.i(TAG, "setMediaScannerStatus " + status);
    }

    public void sendPlaAdded(String path) {
        Log.i(TAG, "sendPlaAdded " + path);
    }

    public void sendPlaRemoved(String path) {
        Log.i(TAG, "sendPlaRemoved " + path);
    }
}
