package channel;

import functions.Function1;
import lang.Unit;

/**
 * Creates the channel implementation that fits the requested capacity and overflow behaviour.
 */
public final class ChannelFactory
{

	/**
	 * Capacity codes: -2 buffered with the default size, 0 rendezvous, -1 conflated, and
	 * Integer.MAX_VALUE unlimited. Any other value sizes the buffer directly.
	 */
	public static final <E> Channel<E> createChannel(
			int capacity,
			BufferOverflow onBufferOverflow,
			Function1<? super E, Unit> onUndeliveredElement
	)
	{
		AbstractChannel<E> channel;
		switch (capacity)
		{
			case -2: // buffered
				// SUSPEND gets the default buffer size, while a dropping policy gets a one-slot
				// buffer.
				channel = new BufferedChannel<>(
						onBufferOverflow == BufferOverflow.SUSPEND
								? Channel.Companion.getDefaultBuffer() : 1, onBufferOverflow, onUndeliveredElement
				);
				break;
			case 0: // rendezvous
				if (onBufferOverflow == BufferOverflow.SUSPEND)
					channel = new RendezvousChannel<>(
							onUndeliveredElement
					);
				else
					channel = new BufferedChannel<>(1, onBufferOverflow, onUndeliveredElement); // support buffer overflow with buffered channel
				break;
			case -1: // conflated
				if (onBufferOverflow != BufferOverflow.SUSPEND)
				{
					throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
				}
				channel = new ConflatedChannel<>(onUndeliveredElement);
				break;
			case Integer.MAX_VALUE: // unlimited
				channel = new UnlimitedChannel<>(onUndeliveredElement); // ignores onBufferOverflow: it has buffer, but it never overflows
				break;
			default:
				// A one-slot buffer that drops the oldest element keeps only the newest, which is
				// what conflation does.
				if (capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST)
					channel = new ConflatedChannel<>(onUndeliveredElement);
				else
					channel = new BufferedChannel<>(capacity, onBufferOverflow, onUndeliveredElement);
		}
		return channel;
	}

	// Bits of mask mark the arguments that take their default values.
	public static Channel createChannelWithDefaults(
			int capacity,
			BufferOverflow onBufferOverflow,
			Function1 onUndeliveredElement,
			int mask,
			Object marker
	)
	{
		// For example, mask 3 gives a rendezvous channel with SUSPEND and keeps the given handler.
		// The marker is ignored.
		return createChannel(
				(mask & 1) != 0 ? 0 : capacity,
				(mask & 2) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow,
				(mask & 4) != 0 ? null : onUndeliveredElement
		);
	}
}
