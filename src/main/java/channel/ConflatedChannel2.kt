/*
 * offerInternal first tries the parent channel's offer. When that reports failure, it falls back
 * to sendBuffered, and it loops until one of them gives success or a closed channel.
 */
package channel

/**
 * Channel that buffers every element it cannot hand over directly.
 */

internal class ConflatedChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    override val isBufferAlwaysFull: Boolean get() = false
    override val isBufferFull: Boolean get() = false

    // result is `OFFER_SUCCESS | Closed`
    override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === ChannelSymbols.success -> return ChannelSymbols.success
                result === ChannelSymbols.failure -> {
                    when (val sendResult = sendBuffered(element)) {
                        // A null from sendBuffered counts as a successful offer. Any other result
                        // that is not a closed channel sends control back to the parent offer.
                        null -> return ChannelSymbols.success
                        is ClosedChannel<*> -> return sendResult
                    }
                    // anything else: offer again
                }
                result is ClosedChannel<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }

}
