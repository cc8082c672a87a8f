/*
 * A HandlerThread tied to a wake lock. Subclasses hook onThreadStart when the looper is ready and
 * onThreadStop once the lock is no longer held. The lock is released when the looper exits. If
 * onThreadStart throws, the exception is logged and the lock released before it is rethrown.
 */
package ru.welrizo.util;

import android.os.HandlerThread;
import android.os.PowerManager;

public class WakeLockThread extends HandlerThread {

    private android.os.PowerManager.WakeLock wakeLock = null;

    public WakeLockThread(android.os.PowerManager.WakeLock wl, String name) {
        super(name);
        wakeLock = wl;
    }

    protected void onThreadStart(){
    }

    protected void onThreadStop(){
    }

    protected void releaseWakeLock(){
        if (wakeLock.isHeld()){
            wakeLock.release();
        }
        // With a reference-counted lock acquired several times, one release can leave it held, and
        // then onThreadStop is not called.
        if (!wakeLock.isHeld()){
            onThreadStop();
        }
    }

    @Override
    protected void onLooperPrepared(){
        try {
            onThreadStart();
        } catch (RuntimeException ex){
            AppLogger.getInstance().logException("Exception onLooperPrepared()", ex);
            releaseWakeLock();
            throw ex;
        }
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            releaseWakeLock();
        }
	}
}
