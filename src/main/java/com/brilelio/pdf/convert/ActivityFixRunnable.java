package com.brilelio.pdf.convert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import audio.AudioManagers;

import java.lang.reflect.Method;

import mediautil.LooperHandler;
import mediautil.PlayerUtil;
import mediautil.ThreadBoundValue;
import mediautil.ValueSyncRunnable;

import player.PlayerImpl;

import playercore.Checks;

import recreate.RecreateHelper;
import recreate.TokenRunnable;
import recreate.UnregisterRunnable;

/**
 * Kind 0 starts share-import loading, kind 1 refreshes the player's audio session id, and any
 * other kind recreates the target Activity.
 */
public final class ActivityFixRunnable implements Runnable {
    public final int kind; public final Object target;
    public ActivityFixRunnable(int k, Object t) { kind = k; target = t; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadWork((ShareImportActivity) target); return;
            case 1: {
                PlayerImpl player = (PlayerImpl) target;
                ThreadBoundValue sessionId = player.audioSessionId;
                Context context = player.context;
                String deviceDescription = PlayerUtil.deviceDescription;
                int generated = AudioManagers.get(context).generateAudioSessionId();
                // A result of -1 is replaced by 0 before it is compared and stored.
                if (generated == -1) {
                    generated = 0;
                }
                // Reads the copy owned by the current looper; checkState fails when this runs on
                // neither the background nor the caller looper.
                Looper looper = Looper.myLooper();
                Object current;
                if (looper == sessionId.backgroundHandler.getLooper()) {
                    current = sessionId.backgroundValue;
                } else {
                    Checks.checkState(looper == sessionId.callerHandler.getLooper());
                    current = sessionId.callerValue;
                }
                // Nothing is stored or sent when the id is unchanged; current must be a non-null
                // Integer.
                if (((Integer) current).intValue() != generated) {
                    Integer value = generated;
                    sessionId.callerValue = value;
                    ValueSyncRunnable update = new ValueSyncRunnable(0, sessionId, value);
                    LooperHandler background = sessionId.backgroundHandler;
                    // The background copy is updated only while its looper thread is alive.
                    if (background.getLooper().getThread().isAlive()) {
                        background.post(update);
                    }
                    player.sendRendererMessage(1, 10, generated);
                    player.sendRendererMessage(2, 10, generated);
                }
                return;
            }
            default: { Activity a = (Activity) target;
                if (!a.isFinishing()) {
                    Handler handler = RecreateHelper.mainHandler; Method relaunch = RecreateHelper.relaunchMethod; int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) { a.recreate(); }
                    else {
                        // Below API 28 go through the ActivityThread hooks; fall back to recreate() when they are missing or fail.
                        boolean legacyRelaunch = sdk == 26 || sdk == 27;
                        boolean relaunched = false;
                        // On API 26 and 27 the relaunch method is required, and every legacy path
                        // needs one of the stop methods; otherwise plain recreate() runs.
                        if ((!legacyRelaunch || relaunch != null)
                                && (RecreateHelper.stopMethod != null || RecreateHelper.legacyStopMethod != null)) {
                            try {
                                // A null token or activity thread leaves relaunched false, so
                                // recreate() runs below.
                                Object token = RecreateHelper.tokenField.get(a);
                                if (token != null) {
                                    Object activityThread = RecreateHelper.activityThreadField.get(a);
                                    if (activityThread != null) {
                                        Application application = a.getApplication();
                                        RecreateHelper.RecreateCallbacks callbacks = new RecreateHelper.RecreateCallbacks(a);
                                        // Callbacks are registered before the relaunch. The
                                        // unregister post sits in finally, so it is queued behind
                                        // the TokenRunnable even when the call throws.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        handler.post(new TokenRunnable(callbacks, token));
                                        try {
                                            if (legacyRelaunch) {
                                                relaunch.invoke(activityThread, token, null, null, Integer.valueOf(0), Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else { a.recreate(); }
                                        } finally {
                                            handler.post(new UnregisterRunnable(application, callbacks));
                                        }
                                        // Set only when the call returns; any Throwable is
                                        // swallowed and leaves it false.
                                        relaunched = true;
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                        if (!relaunched) {
                            a.recreate();
                        }
                    }
                } return; }
        }
    }
}
