/*
 * A single shared Continuation whose context is the empty coroutine context and whose resumeWith
 * ignores every result, so resuming it has no effect.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation<Object> {

  public static final EmptyContinuation instance = new EmptyContinuation();
  private static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;

  private EmptyContinuation() {
  }

  @Override
  public CoroutineContext getContext() {
    return emptyContext;
  }

  @Override
  public void resumeWith(Object result) {
  }
}
