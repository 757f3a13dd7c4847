package app.weather.random

import app.platform.RandomProvider
import java.io.Serializable

/**
 * Abstract generator of random [nextBits].
 */
public abstract class RandomSource {
    /**
     * Returns random bits.
     */
    public abstract fun nextBits(): Int

    /**
     * Default [RandomSource] that forwards calls to the platform's default source.
     */
    public companion object DefaultRandom : RandomSource(), Serializable {
        /**
         * Resolved once when the companion initializes; every nextBits call forwards to this
         * single instance.
         */
        private val Default: RandomSource = RandomProvider.instance.defaultRandom()

        override fun nextBits(): Int = Default.nextBits()
    }
}
