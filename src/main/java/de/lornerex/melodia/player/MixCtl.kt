/*
 * Holds mix parameters in volatile fields, so a write made on one thread is seen by readers on
 * other threads.
 */
package de.lornerex.melodia.player

class MixCtl {
    @Volatile
    var snap = false
    @Volatile
    var gain: Float = 1f
    @Volatile
    var cutoff: Float = 10f
    @Volatile
    var brake = 1f
    @Volatile var echoSend: Float = 0f
    @Volatile var echoDelay: Float = 0.375f
    @Volatile var echoFb: Float = 0.48f

    @Volatile var lowCut: Float = 20000f

    /**
     * Keeps the current cutoff when cut is omitted. This method can only raise snap to true and
     * never clears it.
     */
    fun set(g: Float, cut: Float = cutoff, immediate: Boolean = false) {
        gain = g; cutoff = cut; if (immediate) snap = true
    }
}
