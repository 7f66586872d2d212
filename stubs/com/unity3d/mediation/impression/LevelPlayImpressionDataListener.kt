// Stand-in for the LevelPlay SDK's impression data listener interface.
package com.unity3d.mediation.impression

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
