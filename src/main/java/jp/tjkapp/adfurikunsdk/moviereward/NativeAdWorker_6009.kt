/*
 * Adapts the Nend native video loader to the NativeAdWorker contract. initWorker reads api_key,
 * adspot_id and click_action from the options and builds the loader. preload requests an ad only
 * while no video is held. The loader callback stores the video, applies the sound option and
 * reports the load. setup then builds a media view sized by the video's orientation, whose
 * listener reports playback start and finish only while the base-class flags are unset. destroy
 * deactivates the video and releases the loader, so isPrepared turns false.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

internal class NativeAdWorker_6009 : NativeAdWorker() {
    private var spotId: String? = null
    private var videoLoader: NendAdNativeVideoLoader? = null
    private var nativeAdVideo: NendAdNativeVideo? = null
    private var mediaView: NendAdNativeMediaView? = null

    private var videoCallback: NendAdNativeVideoLoader.Callback? = null
    private var mediaViewListener: NendAdNativeMediaViewListener? = null

    /**
     * Built on first call and cached in videoCallback by apply, so every loadAd call receives the
     * same callback instance.
     */
    private fun getVideoCallback(): NendAdNativeVideoLoader.Callback {
        return videoCallback ?: object : NendAdNativeVideoLoader.Callback {
            override fun onFailure(errorCode: Int) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeVideoLoader.Callback.onFailure errorCode: $errorCode")

                // A failure that arrives while a video is already stored is only logged; load
                // failure and NO_AD are reported only when nothing has been loaded.
                if (nativeAdVideo == null) {
                    sendLoadFail(adNetworkKey, errorCode)
                    notifyAdError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), adNetworkKey)
                }
            }

            override fun onSuccess(nendAdNativeVideo: NendAdNativeVideo) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeVideoLoader.Callback.onSuccess")

                // A new result replaces the stored one when none is held or it has video.
                // Otherwise the old video is kept and notifyAdLoaded is not called.
                if (nativeAdVideo == null || nendAdNativeVideo.hasVideo()) {
                    nativeAdVideo = nendAdNativeVideo

                    nativeAdVideo?.let {
                        // Any sound status other than ENABLE or DISABLE leaves the video's
                        // fullscreen mute setting untouched.
                        when(AdfurikunMovieOptions.getSoundStatus()) {
                            AdfurikunSdk.Sound.ENABLE -> {
                                it.setMutePlayingFullscreen(false)
                            }
                            AdfurikunSdk.Sound.DISABLE -> {
                                it.setMutePlayingFullscreen(true)
                            }
                            else -> {
                            }
                        }

                        notifyAdLoaded(AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6009, adNetworkKey, spotId, it.titleText, it.descriptionText))
                    }
                }
            }
        }.apply { videoCallback = this }
    }

    /**
     * Cached in mediaViewListener the same way as the video callback, so each media view built by
     * setup shares one listener.
     */
    private fun getMediaViewListener(): NendAdNativeMediaViewListener {
        return mediaViewListener ?: object : NendAdNativeMediaViewListener {
            override fun onCloseFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onCloseFullScreen")
            }

            override fun onCompletePlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onCompletePlay")

                // The flag check and set make onCompletePlay report finish only once until the
                // flag is reset elsewhere.
                if (!isMovieFinished()) {
                    notifyMovieFinish(true)
                    setMovieFinished(true)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onError errorCode: $errorCode, errorMessage: $errorMessage")

                // Unlike start and finish, playback errors are not guarded by a flag, so each
                // onError produces a notification.
                notifyAdError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), adNetworkKey)
            }

            override fun onOpenFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onOpenFullScreen")
            }

            override fun onStartPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onStartPlay")

                if (!isMovieStarted()) {
                    notifyMovieStart()
                    setMovieStarted(true)
                }
            }

            override fun onStopPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: NendAdNativeMediaViewListener.onStopPlay")
            }
        }.apply { mediaViewListener = this }
    }

    override val adNetworkKey: String
        get() = "6009"

    override val adNetworkName: String
        get() = "Nend"

    override fun isProvideTestMode(): Boolean = false

    /**
     * True as soon as a video is stored, even before setup has built the media view.
     */
    override fun isPrepared(): Boolean = nativeAdVideo != null

    override fun isEnable(): Boolean = isEnable(adNetworkKey, "net.nend.android.NendAdVideo")

    override fun preload() {
        if (nativeAdVideo == null) {
            // When initWorker returned early or had no activity, videoLoader is null and this does
            // nothing.
            videoLoader?.loadAd(getVideoCallback())
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: nend init")

        getActivity()?.let { activity ->
            val apiKey: String? = getOptions()?.getString("api_key")
            spotId = getOptions()?.getString("adspot_id")

            // Returning here leaves videoLoader null, so later preload calls never request an ad.
            if (apiKey.isNullOrBlank() || spotId.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: init is failed. api_key or spot_id is empty")

                return
            }

            // click_action is compared with LP's integer value as a string. A missing or different
            // value selects FullScreen.
            val clickOption = if (getOptions()?.getString("click_action") == NendAdNativeVideo.VideoClickOption.LP.intValue().toString()) {
                NendAdNativeVideo.VideoClickOption.LP
            } else {
                NendAdNativeVideo.VideoClickOption.FullScreen
            }

            // adspot_id must parse as an Int. toInt throws for any other text, and the blank check
            // above has already excluded empty values.
            videoLoader = NendAdNativeVideoLoader(activity, spotId!!.toInt(), apiKey!!, clickOption)
        }
    }

    // orientation 1 uses the 9:16 size, anything else the 16:9 size
    private fun calculateAdSize(width: Int, height: Int, orientation: Int): IntArray {
        return if (1 == orientation) {
            Util.convertNativeAdSize9_16(width, height)
        } else {
            Util.convertNativeAdSize16_9(width, height)
        }
    }

    /**
     * This does nothing until both an activity and a loaded video exist. Each call creates a new
     * media view that replaces the previous one in mediaView.
     */
    override fun setup(width: Int, height: Int) {
        getActivity()?.let { activity ->
            nativeAdVideo?.let { video ->
                val adSize = calculateAdSize(width, height, video.videoOrientation)

                NendAdNativeMediaView(activity).apply {
                    // adSize holds width at index 0 and height at index 1, centred inside the
                    // FrameLayout parent.
                    layoutParams = FrameLayout.LayoutParams(adSize[0], adSize[1], Gravity.CENTER)
                    setMedia(nativeAdVideo)
                    setMediaViewListener(getMediaViewListener())
                }.let {
                    mediaView = it
                }
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        nativeAdVideo?.let {
            val adSize = calculateAdSize(width, height, it.videoOrientation)
            // This only relayouts a view that setup already built; without one, the computed size
            // is discarded.
            mediaView?.layoutParams = FrameLayout.LayoutParams(adSize[0], adSize[1], Gravity.CENTER)
        }
    }

    override fun getNativeAdView(): View? {
        return mediaView
    }

    override fun destroy() {
        super.destroy()

        nativeAdVideo?.deactivate()
        videoLoader?.releaseLoader()

        // With both references cleared, isPrepared returns false and preload has no loader until
        // initWorker runs again.
        nativeAdVideo = null
        videoLoader = null

        mediaView = null
    }

    companion object
}
