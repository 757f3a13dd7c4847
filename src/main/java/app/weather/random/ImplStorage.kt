package app.weather.random

import java.util.Random

/**
 * One java.util.Random for each thread, made on its first use there.
 */
class ImplStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
