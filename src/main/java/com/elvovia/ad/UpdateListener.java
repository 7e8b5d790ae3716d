/*
 * The callback that AdViewUpdateTimer calls on the main thread on each tick.
 */
package com.elvovia.ad;

/** AdViewUpdateTimer から定期的に描画更新を受け取るリスナー */
public interface UpdateListener {
    void onUpdateAdView();
}
