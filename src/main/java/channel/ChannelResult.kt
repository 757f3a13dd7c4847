package channel

/**
 * Result of a channel operation: either the value itself, [Failed],
 * or [Closed] with an optional cause.
 */
internal class ChannelResult<out T> {
    companion object {
        fun <E> success(value: E): Any? = wrap(value)
        fun <E> failure(): Any? = wrap(getFailed())
        fun <E> closed(cause: Throwable?): Any? = wrap(Closed(cause))
    }

    open class Failed {
        override fun toString(): String = "Failed"
    }

    class Closed(
        @JvmField val cause: Throwable?
    ) : Failed() {
        override fun equals(other: Any?) = other is Closed && cause == other.cause
        /**
         * A null cause hashes to 0 through Kotlin's nullable hashCode, so two Closed values
         * without a cause are equal and hash alike.
         */
        override fun hashCode(): Int = cause.hashCode()
        override fun toString(): String = "Closed($cause)"
    }

}

/**
 * One shared instance, so a plain failure can be recognised by identity.
 */
private val failed = ChannelResult.Failed()

private fun getFailed(): ChannelResult.Failed = failed

// Results are passed through unchanged
private fun <E> wrap(value: E) = value
