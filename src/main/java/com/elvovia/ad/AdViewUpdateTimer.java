/*
 * Keeps weakly held listeners and, while at least one is still reachable, runs a java.util.Timer
 * that every 200 ms collects the live ones and posts one main-thread task calling onUpdateAdView
 * on each. Adding a listener starts the timer if none is running. A tick that finds no live
 * listener cancels the timer and clears the field, so the next addListener starts a fresh one. The
 * listener list and the timer field are only read or changed while holding the lock object.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** 定期的に描画更新をするタイマー */
public class AdViewUpdateTimer {

    private final Object lock = new Object();
    private final long interval = 200;  // ミリ秒
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WeakList<UpdateListener> listeners = new WeakList<>();
    private Timer timer = null; // タイマー動作中のみnon-null

    /** このメソッドが呼び出されてリファレンスが生きている限り interval ごとに onUpdateAdView() がメインスレッド上で呼ばれるようになる */
    public void addListener(UpdateListener listener) {
        synchronized (lock) {
            listeners.references.add(new WeakReference<>(listener));

            // Only a call made while no timer runs creates and schedules one; later calls just
            // append to the list that the running timer already scans.
            if (timer == null) {
                timer = new Timer();
                // Delay and period are both interval, so the first tick comes 200 ms after
                // scheduling and then every 200 ms.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public final void run() {
                                ArrayList<UpdateListener> updateTargets = new ArrayList<>();
                                // The live snapshot is taken under the lock so addListener cannot
                                // change the list mid-scan, while the listeners themselves are
                                // called later, outside the lock.
                                synchronized (lock) {
                                    // 参照が生きているものだけを残す
                                    ArrayList<WeakReference<UpdateListener>> aliveReferences = new ArrayList<>();
                                    for (WeakReference<UpdateListener> reference : listeners.references) {
                                        UpdateListener target = reference.get();
                                        if (target != null) {
                                            aliveReferences.add(reference);
                                            updateTargets.add(target);
                                        }
                                    }
                                    // Swapping in the filtered list drops cleared references, so
                                    // dead entries do not pile up between ticks.
                                    listeners.references = aliveReferences;
                                    // no listener, cancel the timer task.
                                    if (timer != null && updateTargets.isEmpty()) {
                                        // A cancelled Timer cannot be scheduled again, so the
                                        // field is reset to null and addListener will build a new
                                        // one.
                                        timer.cancel();
                                        timer = null;
                                    }
                                }
                                if (!updateTargets.isEmpty()) {
                                    // The strong references in updateTargets keep these listeners
                                    // alive until the posted task has run on the main thread.
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // 描画更新
                                                    for (UpdateListener listener : updateTargets) {
                                                        listener.onUpdateAdView();
                                                    }
                                                }
                                            });
                                }
                            }
                        },
                        interval,
                        interval);
            }
        }
    }
}
