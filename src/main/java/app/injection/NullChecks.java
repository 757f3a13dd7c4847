package app.injection;

/**
 * Argument checks of the providers.
 */
final class NullChecks {

  private NullChecks() {
  }

  /**
   * Returns the reference, or throws a NullPointerException when it is null.
   */
  static <T> T requireNonNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
