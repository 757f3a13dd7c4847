/*
 * Returns the java.util.Random held in implStorage, fetched on every access.
 */
package app.weather.random

import java.util.Random

class PlatformRandom : RandomBase() {
    override val current: Random
        get() = implStorage.get()

    private val implStorage = ImplStorage()
}
