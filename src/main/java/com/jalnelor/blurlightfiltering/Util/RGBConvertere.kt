package com.jalnelor.blurlightfiltering.Util

import kotlin.math.ln
import kotlin.math.pow

/**
 * The opaque colour of light at the temperature slider's [step], where kelvin = step * 30 + 500
 * (0 is 500K, 80 is 2900K, 200 is 6500K). A standard fit of black-body colour, valid from 1000K to
 * 40000K: deep orange-red at the low end, warm white near 6500K, bluish above.
 */
fun rgbFromTemperature(step: Int): Int {
    val t = (step * 30 + 500) / 100.0
    val red = if (t <= 66) 255.0 else 329.698727446 * (t - 60).pow(-0.1332047592)
    val green = if (t <= 66) 99.4708025861 * ln(t) - 161.1195681661
    else 288.1221695283 * (t - 60).pow(-0.0755148492)
    val blue = when {
        t >= 66 -> 255.0
        t <= 19 -> 0.0
        else -> 138.5177312231 * ln(t - 10) - 305.0447927307
    }
    return (0xFF shl 24) or (channel(red) shl 16) or (channel(green) shl 8) or channel(blue)
}

private fun channel(value: Double): Int = value.toInt().coerceIn(0, 255)
