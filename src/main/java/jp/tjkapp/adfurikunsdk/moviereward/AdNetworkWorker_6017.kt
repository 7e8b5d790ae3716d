/*
 * Connects the openadsdk video ad library to the AdNetworkWorker base for both reward video and
 * full-screen (interstitial) video ads. initWorker reads "appid" and "ad_slot_id" from the
 * options, initialises TTAdSdk and creates the TTAdNative that preload later uses to request an ad
 * for the mode isInterstitial() picks. The load listener stores the returned ad, which is what
 * isPrepared checks, and play attaches an interaction listener, shows that ad and clears the
 * field. Each ad is therefore shown once, and a new preload is needed before the next play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.res.Configuration
import android.os.Bundle
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

internal class AdNetworkWorker_6017 : AdNetworkWorker() {

    /**
     * Set by initWorker; preload does nothing while it is null or blank.
     */
    private var adSlotId: String? = null

    /**
     * Stays null when initWorker returns early, and preload then returns without requesting
     * anything.
     */
    private var adNative: TTAdNative? = null
    /**
     * Holds a loaded reward ad from the load callback until play shows it; non-null means prepared
     * in reward mode.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Built once by its getter and reused for every later load request.
     */
    private var rewardVideoAdListener: TTAdNative.RewardVideoAdListener? = null
    private var rewardAdInteractionListener: TTRewardVideoAd.RewardAdInteractionListener? = null

    /**
     * Full-screen counterparts of the reward fields, used only when isInterstitial() is true.
     */
    private var fullScreenVideoAd: TTFullScreenVideoAd? = null
    private var fullScreenVideoAdListener: TTAdNative.FullScreenVideoAdListener? = null
    private var fullScreenVideoAdInteractionListener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? = null

    override fun getAdNetworkKey(): String {
        return "6017"
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    /**
     * Only a portrait configuration gives VERTICAL; landscape, an undefined orientation or a
     * missing activity all give HORIZONTAL.
     */
    private fun getOrientationType(): Int {
        return if (getActivity()?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            TTAdConstant.VERTICAL
        } else {
            TTAdConstant.HORIZONTAL
        }
    }

    /**
     * onError records the error and reports a load failure, a loaded ad is stored and reported as
     * prepared, and the cached callback only logs.
     */
    private fun getRewardVideoAdListener(): TTAdNative.RewardVideoAdListener? {
        if (rewardVideoAdListener == null) {
            rewardVideoAdListener = object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onError errorCode=$code, errorMessage=$message")
                    recordLoadError(getAdNetworkKey(), code, message, true)
                    notifyLoadFail()
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onRewardVideoAdLoad")
                    // Only a non-null ad is stored and reported, so isPrepared turns true only
                    // through this path.
                    if (ad != null) {
                        rewardVideoAd = ad
                        notifyPrepareSuccess()
                    }
                }

                override fun onRewardVideoCached() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onRewardVideoCached")
                }
            }
        }
        return rewardVideoAdListener
    }

    /**
     * Maps playback events to base notifications: show starts playing, complete finishes, close
     * notifies and resets, and a video error reports a play error. Bar click, reward verification
     * and skip only log.
     */
    private fun getRewardAdInteractionListener(): TTRewardVideoAd.RewardAdInteractionListener? {
        if (rewardAdInteractionListener == null) {
            rewardAdInteractionListener = object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdShow")
                    notifyStartPlaying()
                }

                override fun onAdVideoBarClick() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdVideoBarClick")
                }

                override fun onAdClose() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdClose")
                    notifyAdClose()
                    // The close is reported before the worker state is reset.
                    resetAfterClose()
                }

                override fun onVideoComplete() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onVideoComplete")
                    notifyFinishPlaying()
                }

                override fun onVideoError() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onVideoError")
                    notifyPlayError(0, "")
                }

                override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onRewardVerify")
                }

                override fun onSkippedVideo() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onSkippedVideo")
                }
            }
        }
        return rewardAdInteractionListener
    }

    /**
     * Same load handling as the reward listener, but it fills fullScreenVideoAd.
     */
    private fun getFullScreenVideoAdListener(): TTAdNative.FullScreenVideoAdListener? {
        if (fullScreenVideoAdListener == null) {
            fullScreenVideoAdListener = object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onError errorCode=$code, errorMessage=$message")
                    recordLoadError(getAdNetworkKey(), code, message, true)
                    notifyLoadFail()
                }

                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onFullScreenVideoAdLoad")
                    if (ad != null) {
                        fullScreenVideoAd = ad
                        notifyPrepareSuccess()
                    }
                }

                override fun onFullScreenVideoCached() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onFullScreenVideoCached")
                }
            }
        }
        return fullScreenVideoAdListener
    }

    /**
     * Same as the reward interaction listener except that a skip is reported.
     */
    private fun getFullScreenVideoAdInteractionListener(): TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? {
        if (fullScreenVideoAdInteractionListener == null) {
            fullScreenVideoAdInteractionListener = object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdShow")
                    notifyStartPlaying()
                }

                override fun onAdVideoBarClick() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdVideoBarClick")
                }

                override fun onAdClose() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdClose")
                    notifyAdClose()
                    resetAfterClose()
                }

                override fun onVideoComplete() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onVideoComplete")
                    notifyFinishPlaying()
                }

                override fun onSkippedVideo() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onSkippedVideo")
                    // A skipped full-screen video counts as a failed play, while a skipped reward
                    // video only logs.
                    notifyFailedPlaying()
                }
            }
        }
        return fullScreenVideoAdInteractionListener
    }

    /**
     * Each early return (no activity, no appid, blank slot id) leaves adNative null, so the worker
     * never loads.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        val activity = getActivity() ?: return
        val appId = getOptions()?.getString("appid")
        // The app id is only null-checked, while the slot id below must also be non-blank.
        if (appId == null) {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. app_id is empty")
            return
        }
        adSlotId = getOptions()?.getString("ad_slot_id")
        if (adSlotId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. ad_slot_id is empty")
            return
        }

        val config = TTAdConfig.Builder().also {
            it.appId(appId)
            it.appName("Adfullykun")
            it.useTextureView(true)
            it.allowShowPageWhenScreenLock(true)
        }
        val commonUserAge = AdfurikunMovieOptions.getCommonUserAge()
        // skipped when the SDK lacks these setters
        try {
            // An age of zero or less is treated as unset and coppa is not called. Otherwise ages
            // up to 19 give 1 and older ages give 0: age 12 gives 1, age 19 gives 1 and age 20
            // gives 0.
            if (commonUserAge > 0) {
                config.coppa(if (commonUserAge > 19) 0 else 1)
            }
            // This call shares the try with coppa, so if coppa is missing the GDPR flag is not set
            // either. It is 1 only when the user has given consent.
            config.setGDPR(if (AdfurikunMovieOptions.hasUserConsent) 1 else 0)
        } catch (e: NoSuchMethodError) {
        }
        // Debug is on when either the global ad network test mode or this worker's own test flag
        // is set.
        config.debug(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
        TTAdSdk.init(activity, config.build())
        // Created after TTAdSdk.init; preload relies on it for every request.
        adNative = TTAdSdk.getAdManager().createAdNative(activity)
    }

    /**
     * Both keys must pass isAdNetworkParamsValid. A null bundle or any exception while reading
     * gives false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        if (params == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(params.getString("appid")) && isAdNetworkParamsValid(params.getString("ad_slot_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Passes the network key and the SDK entry class name to the base check.
     */
    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.bytedance.sdk.openadsdk.TTAdSdk")
    }

    /**
     * Only the ad for the current mode counts. A reward ad held while in interstitial mode still
     * reports false.
     */
    override fun isPrepared(): Boolean {
        val ret = if (isInterstitial()) {
            fullScreenVideoAd != null
        } else {
            rewardVideoAd != null
        }
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $ret")
        return ret
    }

    /**
     * Without an activity it returns after super.play() and keeps the ad. The listener is set
     * before the show call so that onAdShow reaches it, and the field is cleared afterwards so
     * isPrepared is false until the next load.
     */
    override fun play() {
        super.play()
        val activity = getActivity() ?: return
        if (isInterstitial()) {
            fullScreenVideoAd?.run {
                setFullScreenVideoAdInteractionListener(getFullScreenVideoAdInteractionListener())
                showFullScreenVideoAd(activity)
                fullScreenVideoAd = null
            }
        } else {
            rewardVideoAd?.run {
                setRewardAdInteractionListener(getRewardAdInteractionListener())
                showRewardVideoAd(activity)
                rewardVideoAd = null
            }
        }
    }

    /**
     * Skips while a load is running, when there is no slot id, or before initWorker has created
     * adNative.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        if (adSlotId.isNullOrBlank()) {
            return
        }
        val nativeAd = adNative ?: return
        val orientation = getOrientationType()
        val displaySize = Util.getDisplaySize(getActivity())
        var x = displaySize.x
        var y = displaySize.y
        // If either dimension is zero or negative, both are replaced by an orientation default: a
        // 0x0 size in portrait gives 1080x1920, and in landscape gives 1920x1080.
        if (x <= 0 || y <= 0) {
            // ありえないはずだが、デバイスのサイズ取得エラーの場合デバイスの向きに応じたデフォルト値を設定
            if (orientation == TTAdConstant.VERTICAL) {
                x = 1080
                y = 1920
            } else {
                x = 1920
                y = 1080
            }
        }
        // The slot carries the slot id, the accepted image size from above, deep-link support and
        // the current orientation.
        val adSlot = AdSlot.Builder()
            .setCodeId(adSlotId)
            .setImageAcceptedSize(x, y)
            .setSupportDeepLink(true)
            .setOrientation(getOrientationType())
            .build()
        if (isInterstitial()) {
            // The base preload runs only after every check has passed, just before the request is
            // sent.
            getFullScreenVideoAdListener()?.run {
                super.preload()
                nativeAd.loadFullScreenVideoAd(adSlot, this)
            }
        } else {
            getRewardVideoAdListener()?.run {
                super.preload()
                nativeAd.loadRewardVideoAd(adSlot, this)
            }
        }
    }

    companion object
}
