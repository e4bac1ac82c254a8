package de.lornerex.melodia.player

import de.lornerex.melodia.data.Api
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Smart-DJ plan rules on tracks whose analysis the test makes. */
class MixPlanTest {
    /** [secs] of mono PCM at 11025 Hz: a soft tone, with a kick on every beat and a hat between. */
    private fun track(bpm: Double, beat: Boolean = true, secs: Int = 90, sr: Int = 11025): FloatArray {
        val per = 60.0 / bpm
        val rnd = java.util.Random(1)
        return FloatArray(secs * sr) { i ->
            val t = i.toDouble() / sr
            var v = 0.15 * sin(2 * PI * 220 * t)
            if (beat) {
                v += 0.7 * exp(-(t % per) * 30) * sin(2 * PI * 55 * (t % per))
                if ((t + per / 2) % per < 0.03) v += 0.15 * (rnd.nextDouble() * 2 - 1)
            }
            v.toFloat()
        }
    }

    @Test
    fun analysedTracksMatchAndPlanCutOrFade() {
        val a = MixAnalyzer.analyze(track(120.0), 11025)!!
        val b = MixAnalyzer.analyze(track(123.0), 11025)!!
        val c = MixAnalyzer.analyze(track(120.0, beat = false), 11025)!!
        assertEquals(120.0, a.bpm!!, 0.5)
        assertEquals(123.0, b.bpm!!, 0.5)
        assertTrue(a.confidence >= 0.5 && c.confidence < 0.5)
        // close tempi match fully; a track without a sure beat gets the low tempo score
        assertEquals(1.0, MixAnalyzer.match(a, b).tempo, 0.0)
        assertEquals(0.35, MixAnalyzer.match(a, c).tempo, 0.0)
        // locally analysed (no server structure): a party mix cuts on the one, smooth style fades
        val cut = MixAnalyzer.plan(a, b, 90.0, 6.0, MixSettings.opts(), 0.0)
        assertEquals("cut", cut.kind)
        assertEquals(0.5, cut.length, 0.01)
        assertFalse(cut.beatmatch)
        assertEquals("fade", MixAnalyzer.plan(a, b, 90.0, 6.0, party = false).kind)
        assertEquals("fade", MixAnalyzer.plan(c, a, 90.0, 6.0, MixSettings.opts(), 0.0).kind)
    }

    /** Server analysis JSON as /api/mix/info sends it: the bar loudness (L) decides blend or cut. */
    private fun server(bpm: Int, lead: Int): MixInfo = Api.json.decodeFromString(
        MixInfo.serializer(),
        """{"bpm":$bpm,"confidence":0.9,"duration":200,"end":200,"src":"server","v":6,"cueIn":0,
           "mainStart":32,"mainEnd":168,"introBars":16,"outroBars":16,"introKind":"beat","outroKind":"beat",
           "bars":{"t0":0,"len":2,"L":${List(100) { lead }},"K":${List(100) { 8 }}}}""",
    )

    @Test
    fun barLoudnessDecidesBlendOrCut() {
        val quiet = MixAnalyzer.plan(server(120, 2), server(120, 2), 200.0, 6.0, MixSettings.opts(), 0.0)
        assertEquals("blend", quiet.tech)
        assertEquals("beat", quiet.kind)
        assertEquals(16, quiet.bars)
        assertEquals(168.0, quiet.start, 0.01)
        val loud = MixAnalyzer.plan(server(120, 8), server(120, 8), 200.0, 6.0, MixSettings.opts(), 0.0)
        assertEquals("outroUnder", loud.tech)
        assertEquals("cut", loud.kind)
    }
}
