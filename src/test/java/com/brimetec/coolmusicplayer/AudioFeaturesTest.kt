/*
 * Feeds AudioFeatures.features synthetic per-frame level lists and checks the derived tempo,
 * density, brightness, envelope and quiet values, plus the shortest input it accepts.
 */
package com.brimetec.coolmusicplayer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AudioFeaturesTest {
    private val features = AudioFeatures.INSTANCE

    @Test
    fun beatsEveryHalfSecondGiveTempo120() {
        // Taking 0.025 as seconds per frame, a peak every 20 frames is one beat per 0.5 s, which
        // gives 120 beats per minute.
        val rms = List(200) { if (it % 20 == 0) 1f else 0.1f }
        val f = features.features(rms, List(200) { 0.085f }, 0.025f)!!
        assertEquals(120f, f.tempo, 0.01f)
        assertEquals(0.3f, f.density, 0.001f)
        assertEquals(0.5f, f.brightness, 0.001f)
        assertEquals(1f, f.envelope.max(), 0f)
        assertEquals(Features.ENVELOPE, f.envelope.size)
    }

    @Test
    fun silenceIsQuietAndTooLittleIsNothing() {
        val f = features.features(List(40) { 0f }, List(40) { 0f }, 0.025f)!!
        assertEquals(0f, f.energy, 0f)
        assertEquals(0f, f.dynamics, 0f)
        assertArrayEquals(FloatArray(48), f.envelope, 0f)
        // Forty frames yield a result while thirty-nine yield null, pinning the minimum length.
        assertNull(features.features(List(39) { 1f }, List(39) { 0f }, 0.025f))
    }
}
