package app.json;

import org.json.JSONObject;

/**
 * One value of a JSON document, read as the caller expects it to be.
 */
public class JsonValue {
  private final Object value;

  JsonValue(Object value) {
    this.value = value;
  }

  public JsonValue asObject() {
    return new JsonValue((JSONObject) value);
  }

  /** A member of an object; a missing member reads as null. */
  public JsonValue get(String name) {
    return new JsonValue(((JSONObject) value).opt(name));
  }

  public String asString() {
    return (String) value;
  }

  public double asDouble() {
    return ((Number) value).doubleValue();
  }
}
