/*
 * Adapts the Five SDK to the mediation worker. initWorker reads app_id and slot_id from extras and
 * runs SDK setup with a config when FiveAd.a() is false; package_name is read whatever happens to
 * setup. preload creates either an interstitial or a video reward object for the slot, chosen by
 * isInterstitial, and attaches one shared listener, unless the current object is already LOADED or
 * a play is running. play works on that same object, applies the mute setting and clears
 * isPlayStarted. The listener maps load, start, view-through, close and error events to notify
 * calls, and in load mode 1 a close triggers the next preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.elvovia.ad.FiveAd
import com.elvovia.ad.FiveAdConfig
import com.elvovia.ad.FiveAdFormat
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdInterstitial
import com.elvovia.ad.FiveAdListener
import com.elvovia.ad.FiveAdState
import com.elvovia.ad.FiveAdVideoReward

import java.util.EnumSet

class AdNetworkWorker_6008 : AdNetworkWorker() {

    override fun getAdNetworkKey() = "6008"

    override fun getAdNetworkName() = "Five"

    override fun isProvideTestMode() = true

    override fun isEnable() = isEnable(getAdNetworkKey(), "com.elvovia.ad.FiveAd")

    /**
     * Read in initWorker; preload does nothing while it is null or blank.
     */
    private var slotId: String? = null
    /**
     * Only one of interstitial and videoReward is used at a time, chosen by isInterstitial each
     * time preload, isPrepared and play run.
     */
    private var interstitial: FiveAdInterstitial? = null
    private var videoReward: FiveAdVideoReward? = null
    private var fiveAdListener: FiveAdListener? = null
    /**
     * Built on first access and reused, so every ad object created by preload reports to the same
     * listener.
     */
    private val fiveAdListenerEntity: FiveAdListener
        get() {
            if (this.fiveAdListener == null) {
                this.fiveAdListener = object : FiveAdListener {
                    override fun onFiveAdClick(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdClick")
                    }

                    override fun onFiveAdClose(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdClose")
                        val adNetworkData = mediatorCommon
                        // In load mode 1 a closed ad triggers a preload before close and play end
                        // are notified; in other modes, or without mediatorCommon, no preload
                        // happens here.
                        if (adNetworkData != null && adNetworkData.mLoadMode == 1) {
                            preload()
                        }
                        notifyClose()
                        notifyPlayEnd()
                    }

                    override fun onFiveAdError(ad: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                        LogUtil.debug("adfurikun", "${workerName}:FiveAdListener.onFiveAdError slotId:${ad.slotId}, errorCode:${errorCode.name}")
                        // Every error is reported as a load failure carrying the error code name,
                        // and load is then marked finished, whatever stage the error came from.
                        sendLoadFail(getAdNetworkKey(), errorMessage = errorCode.name)
                        notifyLoadFinished()
                    }

                    override fun onFiveAdImpressionImage(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdReplay")
                    }

                    override fun onFiveAdLoad(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdLoad slotId:${ad.slotId}")
                        notifyLoadSuccess()
                    }

                    override fun onFiveAdPause(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdPause")
                    }

                    override fun onFiveAdRecover(ad: FiveAdInterface?) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdRecover")
                    }

                    override fun onFiveAdReplay(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdReplay")
                        // Only records the replay; the start check below keeps a replay from
                        // notifying play start again.
                        this@AdNetworkWorker_6008.isReplayed = true
                    }

                    override fun onFiveAdResume(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdResume")
                    }

                    override fun onFiveAdStall(ad: FiveAdInterface?) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdStall")
                    }

                    override fun onFiveAdStart(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdStart: slotId:${ad.slotId}")
                        // play() clears isPlayStarted and the first start event sets it, so later
                        // start events, such as after a replay, do not notify again.
                        if (!isPlayStarted) {
                            isPlayStarted = true
                            notifyPlayStart()
                        }
                    }

                    override fun onFiveAdViewThrough(ad: FiveAdInterface) {
                        LogUtil.debug("adfurikun", "${workerName}: FiveAdListener.onFiveAdViewThrough")
                        // Completion is notified only after a start was seen in this play, so a
                        // view-through without a start notifies nothing.
                        if (isPlayStarted) {
                            notifyPlayComplete()
                        }
                    }
                }
            }
            return this.fiveAdListener!!
        }

    override fun isPrepared(): Boolean {
        // A missing ad object counts as not prepared; otherwise its state must be LOADED and no
        // play may be running.
        val res = if (isInterstitial) {
            interstitial?.let {
                it.a() == FiveAdState.LOADED && !isPlaying
            } ?: false
        } else {
            videoReward?.let {
                it.a() == FiveAdState.LOADED && !isPlaying
            } ?: false
        }
        LogUtil.debug("adfurikun", "${workerName}: try isPrepared: $res")
        return res
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerName}: five init")
        val activity = this.activity ?: return
        val appId = extras?.getString("app_id")
        // Missing extras or app_id skip setup but still fall through to reading package_name
        // below.
        if (extras == null || appId == null) {
            LogUtil.debug_e("adfurikun", "$workerName: init is failed. app_id is empty")
        } else {
            slotId = extras?.getString("slot_id")
            // The check is true for null as well as blank, since null != false holds, so both stop
            // setup.
            if (slotId?.isBlank() != false) {
                LogUtil.debug_e("adfurikun", "$workerName: init is failed. slot_id is empty")
            } else {
                // 初期化
                if (!FiveAd.a()) {
                    // The config is given the video reward and 320x180 formats and the combined
                    // SDK-wide and worker test flag.
                    val config = FiveAdConfig(appId)
                    config.b = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180)
                    config.c = AdfurikunSdk.isAdNetworkTestMode || mIsTestMode
                    FiveAd.a(activity, config)
                }
            }
        }

        packageName = extras?.getString("package_name")
    }

    /**
     * Passes true for ENABLE and false for DISABLE to the ad's a(Boolean); any other sound status
     * leaves the ad unchanged.
     */
    fun setMuteStatus(item: FiveAdInterface) {
        when (AdfurikunMovieOptions.soundStatus) {
            AdfurikunSdk.Sound.ENABLE -> {
                item.a(true)
            }
            AdfurikunSdk.Sound.DISABLE -> {
                item.a(false)
            }
            else -> {
            }
        }
    }

    override fun isNecessaryReload(activity: Activity?): Boolean {
        // A different non-null activity makes both ad objects receive a(null), clears them and
        // adopts the new activity, returning false; the same or a null activity returns true.
        if (activity != null && activity != this.activity) {
            this.interstitial?.a(null)
            this.videoReward?.a(null)
            this.interstitial = null
            this.videoReward = null
            this.activity = activity
            return false
        }
        return true
    }

    override fun preload() {
        // Nothing loads without an activity or while FiveAd.a() is false.
        val activity = this.activity ?: return

        if (FiveAd.a()) {
            if (slotId.isNullOrBlank()) {
                return
            }
            if (isInterstitial) {
                interstitial?.let {
                    // An ad that is already LOADED, or a play in progress, keeps the current
                    // object; any other state replaces it with a new object for the same slot.
                    if (it.a() == FiveAdState.LOADED || isPlaying) {
                        return
                    }
                }

                interstitial = FiveAdInterstitial(activity, slotId)
                interstitial?.let {
                    it.a(fiveAdListenerEntity)
                    it.b()
                }
            } else {
                videoReward?.let {
                    if (it.a() == FiveAdState.LOADED || isPlaying) {
                        return
                    }
                }

                videoReward = FiveAdVideoReward(activity, slotId)
                videoReward?.let {
                    it.a(fiveAdListenerEntity)
                    it.b()
                }
            }
        }
    }

    override fun play() {
        super.play()
        if (isInterstitial) {
            interstitial?.c()
        } else {
            videoReward?.c()
        }
        // Mute status is applied after the object's c() call, and only while an activity is
        // present.
        if (activity != null) {
            if (isInterstitial) {
                interstitial?.let {
                    setMuteStatus(it)
                }
            } else {
                videoReward?.let {
                    setMuteStatus(it)
                }
            }
        }
        // Cleared at the end of play so that the next onFiveAdStart is handled as the first start.
        isPlayStarted = false
    }
}
