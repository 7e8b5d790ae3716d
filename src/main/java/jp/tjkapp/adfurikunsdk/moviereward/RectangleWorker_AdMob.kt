/*
 * Wraps a Google Ad Manager PublisherAdView as a medium-rectangle ad worker. initWorker reads the
 * ad unit id from the options and creates a request builder. preload needs that builder and an
 * activity: it builds the view, attaches the cached listener, may add Five adapter extras, then
 * starts the load. Listener callbacks report the result through notifyLoadSuccess or
 * notifyLoadFail and report clicks through notifyClick. destroy drops the view, builder and
 * listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.elvovia.ad.FiveAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

class RectangleWorker_AdMob(override val adNetworkKey: String, override val adNetworkName: String)
    : RectangleWorker() {
    /**
     * Set only by initWorker when the options carry a unit id; given to the view and to the ad
     * info.
     */
    private var adUnitId: String? = null
    private var adView: PublisherAdView? = null

    /**
     * Non-null only after initWorker finds a unit id; preload does nothing while it is null,
     * including after destroy.
     */
    private var adRequestBuilder: PublisherAdRequest.Builder? = null
    private var adListener: AdListener? = null

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null

        adRequestBuilder = null
        adListener = null
    }

    /**
     * Built on first read and stored in adListener, so every view gets the same listener until
     * destroy clears it.
     */
    val adMobListener: AdListener
        get() = adListener ?: object: AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                // For example, ERROR_CODE_NETWORK_ERROR becomes NO_NETWORK; any code not listed
                // here falls to NO_AD.
                val err = when (errorCode) {
                    PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR -> AdfurikunMovieError.MovieErrorType.OTHER_ERROR
                    PublisherAdRequest.ERROR_CODE_INVALID_REQUEST -> AdfurikunMovieError.MovieErrorType.INVALID_APP_ID
                    PublisherAdRequest.ERROR_CODE_NETWORK_ERROR -> AdfurikunMovieError.MovieErrorType.NO_NETWORK
                    else -> AdfurikunMovieError.MovieErrorType.NO_AD
                }
                notifyLoadFail(AdfurikunMovieError(err), adNetworkKey)
                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdFailedToLoad errorCode: $errorCode")
            }

            override fun onAdImpression() {
                super.onAdImpression()
                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdImpression")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Success is reported only while the flag is false; later onAdLoaded calls only
                // log.
                if (!mIsLoading) {
                    notifyLoadSuccess(AdfurikunRectangleAdInfo(this@RectangleWorker_AdMob, adNetworkKey, adUnitId))
                    mIsLoading = true
                }

                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdLoaded")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdOpened")
                // Opening the ad is what counts as a click; onAdClicked only logs.
                notifyClick()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdClicked")
            }
        }.also {
            adListener = it
        }

    override fun getNativeAdView(): View? = adView

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        // With no activity, nothing is logged and the builder stays null, so preload is skipped.
        val act = getActivity()
        if (act != null) {
            val data = getOptions()
            val unitId = data?.getString(KEY_AD_UNIT_ID)
            if (unitId != null) {
                adRequestBuilder = PublisherAdRequest.Builder()
                adUnitId = unitId
                return
            }
            // Reached when the options are null or lack the unit id.
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. $KEY_AD_UNIT_ID is empty")
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            // Any exception from reading or checking the bundle counts as invalid parameters.
            bundle != null && isAdNetworkParamsValid(bundle.getString(KEY_AD_UNIT_ID))
        } catch (e: Exception) {
            false
        }
    }

    override fun isEnable(): Boolean {
        // Availability is checked by the network key and the PublisherAdView class name.
        return isEnable(adNetworkKey, "com.google.android.gms.ads.doubleclick.PublisherAdView")
    }

    override fun isPrepared(): Boolean {
        // Ready only once a view exists and the first load has succeeded.
        return adView != null && mIsLoading
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun pause() {
        super.pause()
        adView?.pause()

    }

    override fun play() {
        super.play()
        // The view is not touched here; only the viewable checker starts.
        createViewableChecker()
    }

    override fun preload() {
        if (adRequestBuilder != null) {
            val activity: Activity? = getActivity()

            if (activity != null) {
                // Each call builds a fresh view and replaces the stored one.
                adView = PublisherAdView(activity).also { view ->
                    view.adUnitId = adUnitId
                    view.setAdSizes(AdSize.MEDIUM_RECTANGLE)
                    view.adListener = adMobListener
                }
                LogUtil.debug("adfurikun", "${getLogPrefix()}: init unitId:${adUnitId}")

                adView?.let { view ->

                    // Five Adapter のパラメータを受け渡すためにBundleのデータを追加処理
                    getCustomEventExtras()?.let { bundle ->
                        try {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: CustomEventBundle data:[$bundle]")

                            // Extras go on the request only if the bundle passes the adapter check
                            // and FiveAd is initialized. The builder is shared across preloads, so
                            // extras added once stay on later requests.
                            if (DfpFiveCustomEventAdapter.isContainsValue(bundle) && FiveAd.isInitialized()) {
                                LogUtil.debug("adfurikun", "${getLogPrefix()}: CustomEventBundle isValue:[${DfpFiveCustomEventAdapter.isContainsValue(bundle)}] && Five.isInitialized:[${FiveAd.isInitialized()}] ")
                                adRequestBuilder?.addCustomEventExtrasBundle(
                                        DfpFiveCustomEventAdapter::class.java,
                                        bundle)
                            }
                        } catch (e: Exception) {
                            LogUtil.debug_e("adfurikun", e)
                        }
                    } ?: run {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: CustomEventBundle data null")
                    }

                    // The outcome arrives through adMobListener, not through a return value.
                    view.loadAd(adRequestBuilder?.build())
                }
            }
        }
    }

    override fun resume() {
        super.resume()
        // Forwards the host's lifecycle to the view, if one exists.
        adView?.resume()

    }
}
