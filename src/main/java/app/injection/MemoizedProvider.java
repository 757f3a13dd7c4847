/*
 * Caches the first value a wrapped factory returns, acting as both a javax Provider and a dagger
 * Lazy. get() checks the volatile cache without a lock, locks only while the cache still holds the
 * marker, checks again, then stores the value and drops the factory.
 */
package app.injection;

import dagger.Lazy;
import javax.inject.Provider;

public final class MemoizedProvider<T> implements Provider<T>, Lazy<T> {
  /**
   * A private sentinel is used instead of null, so a factory that returns null is cached like any
   * other value.
   */
  private static final Object unsetMarker = new Object();
  private volatile Object cachedValue = unsetMarker;
  private volatile Provider<T> factory;

  private MemoizedProvider(Provider<T> factory) {
    this.factory = factory;
  }

  public static <P extends Provider<T>, T> Lazy<T> of(P provider) {
    // Already lazy, so there is no need to wrap it again.
    if (provider instanceof Lazy) {
      return (Lazy) provider;
    }
    return new MemoizedProvider<T>(NullChecks.requireNonNull(provider));
  }

  public static <P extends Provider<T>, T> Provider<T> asProvider(P provider) {
    NullChecks.requireNonNull(provider);
    if (provider instanceof MemoizedProvider) {
      // Already memoizing, so there is no need to wrap it again.
      return provider;
    }
    return new MemoizedProvider<T>(provider);
  }

  @Override
  public T get() {
    Object local = cachedValue;
    if (local == unsetMarker) {
      synchronized (this) {
        local = cachedValue;
        if (local == unsetMarker) {
          T value = factory.get();
          Object old = cachedValue;
          // The monitor is reentrant, so a factory that calls get() on this same provider can
          // store a value first. checkSameResult then throws unless both calls produced the
          // identical object.
          local = checkSameResult(old, value);
          cachedValue = value;
          factory = null;
        }
      }
    }
    @SuppressWarnings("unchecked") // cachedValue is only ever updated from values of type T
        T typedResult = (T) local;
    return typedResult;

  }

  public static Object checkSameResult(Object old, Object result) {
    boolean isSet = old != unsetMarker;
    boolean isSame = old == result;
    if (isSet && !isSame) {
      throw new IllegalStateException(
          "" +
              "Scoped provider was invoked recursively returning " + "different results: "
                  + old + " & " + result + ". This is likely due to a circular dependency.");
    }
    return result;
  }
}
