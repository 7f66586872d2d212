// Stand-in for the LevelPlay SDK: only what LevelPlayIlrd calls, plus a call that delivers an impression.
package com.unity3d.mediation.impression

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
