/*
 * Subclasses decide whether a result is accepted and which Unit continuations it yields.
 */
package app.coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class ContinuationSelector<F> {
  public abstract boolean accepts(F result);
  public abstract Continuation<Unit>[] collectCandidates(F result);
}
