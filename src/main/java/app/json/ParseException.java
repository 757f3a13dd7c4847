package app.json;

/**
 * JSON text that cannot be read as the type asked for.
 */
public class ParseException extends Exception {
  public ParseException(Throwable cause) {
    super(cause);
  }
}
