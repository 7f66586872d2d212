package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

// Stand-in for the LevelPlay SDK; tests call deliverImpression where the SDK would report an impression.
object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) { listeners.addIfAbsent(listener) }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) { listeners.remove(listener) }

    @JvmStatic
    fun deliverImpression(data: LevelPlayImpressionData) = listeners.forEach { it.onImpressionSuccess(data) }
}
