/*
 * Represents an AdMob bid, fixing the parent arbiter bid's platform as ADMOB.
 */
package io.cloudx.sdk

class AdMobBid(val adUnitId:String, val networkName:String, val manualRevenuePerImpressionUSD:Double?, extras:Map<String,String>) :
    CloudXArbiterBid(platform = CloudXArbiterPlatform.ADMOB, extras = extras)
