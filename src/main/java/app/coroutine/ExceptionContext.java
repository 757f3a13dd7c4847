/*
 * Pairs a Throwable with a CoroutineContext: fold, get, minusKey and plus all defer to the
 * delegate, so lookups behave as they would on the wrapped context while cause stays readable
 * here. None of them wraps its result, so contexts returned by minusKey or plus do not carry
 * cause.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {

  public final Throwable cause;
  private final CoroutineContext delegate;

  public ExceptionContext(Throwable cause, CoroutineContext delegate) {
    this.cause = cause;
    this.delegate = delegate;
  }

  @Override
  public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
    return delegate.fold(initial, operation);
  }

  @Override
  public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
    return delegate.get(key);
  }

  @Override
  public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
    return delegate.minusKey(key);
  }

  @Override
  public CoroutineContext plus(CoroutineContext context) {
    return delegate.plus(context);
  }
}
