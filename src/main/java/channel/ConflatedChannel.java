/*
 * Buffers at most one element: a send either goes straight to a waiting receiver or overwrites the
 * stored value, and a poll takes that value and empties the slot. One lock guards both the slot
 * and receiver registration. A replaced value is reported to the undelivered-element callback.
 */
package channel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import functions.Function1;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.UndeliveredElementException;
import lang.Unit;

public class ConflatedChannel<E> extends AbstractChannel<E> {
  @Override
  protected final boolean isBufferAlwaysEmpty() {
    return false;
  }

  @Override
  protected final boolean isBufferEmpty() {
    return value == Symbols.UNDEFINED;
  }

  private final ReentrantLock lock = new ReentrantLock();
  /**
   * UNDEFINED marks the empty slot; isBufferEmpty and pollInternal test for it by identity.
   */
  private Object value = Symbols.UNDEFINED;

  public ConflatedChannel(Function1<? super E, Unit> onUndeliveredElement) {
    super(onUndeliveredElement);
  }

  @Override
  protected boolean enqueueReceiveInternal(Receive<? super E> receive) {
    // Taking the same lock as offerInternal keeps a receiver from registering between an offer's
    // search for receivers and its store into the slot.
    Lock lock = this.lock;
    lock.lock();
    try {
      return super.enqueueReceiveInternal(receive);
    } finally {
      lock.unlock();
    }
  }

  // hands the element to a waiting receiver, or else keeps it as the latest value
  @Override
  protected Object offerInternal(E element) {
    Lock lock = this.lock;
    lock.lock();
    SendSink<E> receive;
    resumed: {
      try {
        ClosedChannel<?> closed = getClosedForSend();
        if (closed == null) {
          noReceiver: {
            // Receivers are only searched while the slot is empty; when a value is already stored,
            // the new element simply replaces it.
            if (value == Symbols.UNDEFINED) {
              do {
                receive = takeFirstReceiveOrPeekClosed();
                if (receive == null) {
                  break noReceiver; // no receiver waiting
                }
                if (receive instanceof ClosedChannel) {
                  return receive;
                }
              } while (receive.tryResumeSend(element, null) == null);
              break resumed;
            }
          }
          // The callback runs for the replaced value, and its exception is thrown only after the
          // new element is stored.
          UndeliveredElementException exception = updateValueLocked(element);
          if (exception != null) {
            throw exception;
          }
          return Symbols.OFFER_SUCCESS;
        }
        return closed;
      } finally {
        lock.unlock();
      }
    }
    // Completion runs after the finally block has released the lock.
    receive.completeSend(element);
    return receive.getResult();
  }

  // replaces the kept value; a dropped old value is passed to onUndeliveredElement
  private final UndeliveredElementException updateValueLocked(Object element) {
    Object old = this.value;
    Symbol undefined = Symbols.UNDEFINED;
    UndeliveredElementException undeliveredElementException = null;
    if (old != undefined) {
      Function1<E, Unit> onUndeliveredElement = this.onUndeliveredElement;
      if (onUndeliveredElement != null) {
        undeliveredElementException = OnUndeliveredElementKt.callUndeliveredElementCatchingException$default(onUndeliveredElement, old, null, 2, null);
      }
    }
    this.value = element;
    return undeliveredElementException;
  }

  @Override
  protected Object pollInternal() {
    Lock lock = this.lock;
    lock.lock();
    Object result;
    try {
      result = this.value;
      Symbol undefined = Symbols.UNDEFINED;
      if (result == undefined) {
        Object closed = getClosedForSend();
        // An empty slot reports the closed marker if the channel is closed for sending, and
        // POLL_EMPTY otherwise.
        return closed == null ? Symbols.POLL_EMPTY : closed;
      }
      this.value = undefined;
    } finally {
      lock.unlock();
    }
    return result;
  }

  @Override
  protected String describeBuffered() {
    return "(value=" + value + ")";
  }
}
