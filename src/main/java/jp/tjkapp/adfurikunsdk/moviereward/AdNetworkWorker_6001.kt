/*
 * Adapts the Unity Ads SDK to the mediation worker. initWorker reads game_id and placement_id from
 * extras, commits GDPR consent metadata, initializes the SDK only if it is not yet initialized,
 * and registers one listener. preload asks the SDK to load the placement unless it is already
 * ready, isPrepared checks SDK readiness, and play shows the placement on the current activity.
 * The listener is global to the SDK, so the ready, start and finish callbacks compare the
 * placement against the stored placementId before turning SDK events into notify calls. destroy
 * unregisters that same listener instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData

class AdNetworkWorker_6001 : AdNetworkWorker() {

    override fun getAdNetworkKey() = "6001"

    override fun getAdNetworkName() = "UnityAds"

    override fun isProvideTestMode() = true

    override fun isEnable() = isEnable(getAdNetworkKey(), "com.unity3d.ads.UnityAds")

    /**
     * Set from extras in initWorker and compared in the listener callbacks; while it is null or
     * empty, isPrepared returns false.
     */
    private var placementId: String? = null
    private var unityAdsListener: IUnityAdsListener? = null


    /**
     * Builds the listener on first access and returns the same instance afterwards, so addListener
     * in initWorker and removeListener in destroy act on one object.
     */
    private val mUnityAdsListener: IUnityAdsListener?
        get() {
            if (this.unityAdsListener == null) {
                this.unityAdsListener = object : IUnityAdsListener {

                    override fun onUnityAdsReady(placementId: String?) {
                        LogUtil.debug("adfurikun", "${workerName}: IUnityAdsListener.onUnityAdsReady placementId:${placementId}")
                        // Ready events are ignored when either id is null or blank or the ids
                        // differ, e.g. stored "A" with ready "B" notifies nothing.
                        if (!placementId.isNullOrBlank() && !this@AdNetworkWorker_6001.placementId.isNullOrBlank() && this@AdNetworkWorker_6001.placementId == placementId) {
                            notifyLoadSuccess()
                        }
                    }

                    override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
                        LogUtil.debug("adfurikun", "${workerName}: IShowAdListener.onUnityAdsFinish placementId:${placementId}, result:${result?.name}")
                        // Finish events of other placements reach this global listener too.
                        if (this@AdNetworkWorker_6001.placementId != placementId) return
                        // COMPLETED notifies completion; a null result fails with code 0, and any
                        // other state fails with that state's ordinal as the code.
                        when (result) {
                            null -> notifyFailedPlaying(0, "")
                            UnityAds.FinishState.COMPLETED -> {
                                notifyPlayComplete()
                            }
                            else -> notifyFailedPlaying(result.ordinal, "")
                        }
                        // Close and play end are sent after every finish of this placement, whatever
                        // the result.
                        notifyClose()
                        notifyPlayEnd()
                    }

                    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
                        LogUtil.debug("adfurikun", "${workerName}: IShowAdListener.onUnityAdsError errorCode:${error?.ordinal}, message=${message}")
                        // Only show and video player errors become play failures, with a null
                        // message sent as ""; other error kinds are only logged. This callback
                        // carries no placement, so it is not filtered.
                        if (error == UnityAds.UnityAdsError.SHOW_ERROR ||
                            error == UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR) {
                            notifyFailedPlaying(error.ordinal, message ?: "")
                        }
                    }

                    override fun onUnityAdsStart(placementId: String?) {
                        LogUtil.debug("adfurikun", "${workerName}: IShowAdListener.onUnityAdsStart placementId:${placementId}")
                        if (this@AdNetworkWorker_6001.placementId == placementId) {
                            notifyPlayStart()
                        }
                    }
                }
            }
            return this.unityAdsListener
        }

    override fun isPrepared(): Boolean {
        // Readiness needs a stored placement, SDK readiness for it and no play in progress.
        val res = !this.placementId.isNullOrEmpty() && UnityAds.isReady(placementId) && !isPlaying
        LogUtil.debug("adfurikun", "${workerName}: try isPrepared: $res")
        return res
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerName}: init")
        val activity = this.activity ?: return
        val gameId = extras?.getString("game_id")
        // A missing game_id stops init before placementId is read, leaving it null.
        if (gameId == null) {
            LogUtil.debug_e("adfurikun", "$workerName: init is failed. game_id is empty")
            return
        }
        this.placementId = extras?.getString("placement_id")
        if (this.placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "$workerName: init is failed. placement_id is empty")
            return
        }

        // Consent is committed on every init, even when the SDK is already initialized.
        val data: MetaData = MediationMetaData(activity)
        data.set("gdpr.consent", AdfurikunMovieOptions.hasUserConsent)
        data.commit()

        // Later inits skip initialize but still add the listener and set debug mode.
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(activity, gameId, mIsTestMode)
        }

        UnityAds.addListener(this.mUnityAdsListener)

        // Debug mode is on when either the SDK-wide test flag or this worker's test mode is set.
        UnityAds.setDebugMode(AdfurikunSdk.isAdNetworkTestMode || mIsTestMode)
    }

    override fun preload() {
        super.preload()
        this.placementId?.let {
            // Loading is skipped while the placement is already ready, and entirely while
            // placementId is null.
            if (!UnityAds.isReady(it)) {
                UnityAds.load(it)
            }
        }
    }

    override fun play() {
        super.play()

        // An empty placementId fails play at once; with no activity, nothing is shown and nothing
        // is notified.
        if (placementId?.isEmpty() == true) {
            LogUtil.debug("adfurikun", "${workerName} : play error:placement_id is null")
            notifyFailedPlaying()
            return
        }
        activity?.let {
            UnityAds.show(it, this.placementId)
        }
    }

    override fun destroy() {
        super.destroy()
        // Removes the same cached listener instance that initWorker added.
        UnityAds.removeListener(this.mUnityAdsListener)
    }
}
