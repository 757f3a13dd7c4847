package app.weather.random

import java.util.Random

/**
 * [RandomSource] that takes its bits from a java.util.Random.
 */
abstract class RandomBase : RandomSource() {
    abstract val current: Random

    override fun nextBits(): Int = current.nextInt()
}
