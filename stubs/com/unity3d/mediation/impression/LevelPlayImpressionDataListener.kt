package com.unity3d.mediation.impression

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
