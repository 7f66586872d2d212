// Stand-in for the LevelPlay SDK: only what LevelPlayIlrd calls, plus a call that delivers an impression.
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) { listeners.addIfAbsent(listener) }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) { listeners.remove(listener) }

    @JvmStatic
    fun deliverImpression(data: LevelPlayImpressionData) = listeners.forEach { it.onImpressionSuccess(data) }
}
