package channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

// Target an offered element is handed to: a waiting receiver or the closed channel.
public interface SendSink<E> {
  /**
   * A null result means the target no longer accepts. completeSend follows only a non-null token.
   */
  Symbol tryResumeSend(E element, LockFreeLinkedListNode.PrepareOp otherOp);

  void completeSend(E element);

  Object getResult();
}
