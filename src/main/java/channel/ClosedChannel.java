/*
 * Marks a channel as closed and stands in where a waiting receiver or sender would be. Offer and
 * resume paths get a target that accepts at once and does nothing, and callers then detect it by
 * its type.
 */
package channel;

import coroutines.DebugStrings;
import coroutines.ResumeTokens;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public final class ClosedChannel<E> extends Send implements SendSink<E> {
  public Throwable closeCause;

  @Override
  public void completeSend(E element) {}

  @Override
  public Symbol tryResumeSend(E element, LockFreeLinkedListNode.PrepareOp otherOp) {
    return ResumeTokens.RESUME_TOKEN;
  }

  @Override
  public ClosedChannel<E> getResult() {
    // Returning itself lets an offer hand the closed marker back to its caller.
    return this;
  }

  @Override
  public ClosedChannel<E> getClosed() {
    return this;
  }

  /**
   * Without a recorded cause, each call builds a fresh exception with a fixed message.
   */
  public final Throwable getSendException() {
    Throwable closeCause = this.closeCause;
    return closeCause == null ? new ClosedSendException("Channel was closed") : closeCause;
  }

  public final Throwable getReceiveException() {
    Throwable closeCause = this.closeCause;
    return closeCause == null ? new ClosedReceiveException("Channel was closed") : closeCause;
  }

  @Override
  public String toString() {
    return "Closed@" + DebugStrings.getHexAddress(this) + "[" + closeCause + "]";
  }

  @Override
  public void completeResume() {}

  @Override
  public Symbol tryResume(LockFreeLinkedListNode.PrepareOp otherOp) {
    return ResumeTokens.RESUME_TOKEN;
  }
}
