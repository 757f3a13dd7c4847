package channel;

import functions.Function1;
import lang.Unit;

// Channel that transfers elements from senders to receivers directly,
// so its buffer is always empty.
public class RendezvousChannel<E> extends AbstractChannel<E> {
  public RendezvousChannel(Function1<? super E, Unit> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  @Override
  protected final boolean isBufferAlwaysEmpty() {
    return true;
  }

  /**
   * There is no storage, so an element passes only when a sender meets a receiver.
   */
  @Override
  protected final boolean isBufferEmpty() {
    return true;
  }
}
