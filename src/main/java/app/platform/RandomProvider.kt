/*
 * Hands out a new PlatformRandom on each defaultRandom call, through one shared instance.
 */
package app.platform

import app.weather.random.PlatformRandom
import app.weather.random.RandomSource

/**
 * Gives the platform's default [RandomSource].
 */
class RandomProvider {
    fun defaultRandom(): RandomSource = PlatformRandom()

    companion object {
        val instance = RandomProvider()
    }
}
