// Stand-in for the LevelPlay (Unity mediation) SDK's LevelPlay entry point: only its impression
// data listeners, plus deliverImpression, which plays the SDK's part when an ad is shown.
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.remove(listener)
    }

    /** Hands one impression to every registered listener, as the SDK does after an ad impression. */
    @JvmStatic
    fun deliverImpression(data: LevelPlayImpressionData) {
        listeners.forEach { it.onImpressionSuccess(data) }
    }
}
