/*
 * A small working replacement, written for this project, of the class
 * com.commonsware.cwac.wakeful.WakefulIntentService from the cwac-wakeful library, which no
 * package registry here serves. It holds only what this app uses, written from its callers.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake from sendWakefulWork until doWakefulWork has run on
 * the worker thread. One reference-counted partial wake lock is shared by all sends in the
 * process: each send acquires it once and each handled intent releases it once.
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_TAG = "remind:WakefulIntentService";
    private static PowerManager.WakeLock sLock;

    public WakefulIntentService(String name) {
        // Unlike cwac-wakeful, this stub does not call setIntentRedelivery(true), so an intent
        // pending when the process dies is not redelivered.
        super(name);
    }

    /**
     * Runs on the service's worker thread while the wake lock is held.
     */
    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    /**
     * Acquires the wake lock, then starts the service with the intent. If the service cannot be
     * started, the acquisition is undone and the exception is passed on.
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        PowerManager.WakeLock lock = getLock(context);
        lock.acquire();
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            lock.release();
            throw e;
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // An intent that did not come through sendWakefulWork finds the lock not held, so
            // the count is never taken below zero.
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
