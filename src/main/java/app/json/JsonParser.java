package app.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * Reads JSON text into the app's classes: an object into the public fields of the same names, an
 * array into an array. A text value for a field of another type goes through the class's setter
 * of that name (Alert's "polygon", "severity"); members without a field are skipped.
 */
public class JsonParser {

  public <T> T parse(String text, Class<T> type) throws ParseException {
    try {
      return type.cast(convert(new JSONTokener(text).nextValue(), type));
    } catch (JSONException | ReflectiveOperationException | RuntimeException e) {
      throw new ParseException(e);
    }
  }

  private Object convert(Object json, Class<?> type) throws JSONException, ReflectiveOperationException {
    if (json == JSONObject.NULL) {
      return null;
    }
    if (type == JsonValue.class) {
      return new JsonValue(json);
    }
    if (type.isArray()) {
      JSONArray array = (JSONArray) json;
      Object out = Array.newInstance(type.getComponentType(), array.length());
      for (int i = 0; i < array.length(); i++) {
        Array.set(out, i, convert(array.get(i), type.getComponentType()));
      }
      return out;
    }
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Object out = type.getConstructor().newInstance();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Field field;
        try {
          field = type.getField(key);
        } catch (NoSuchFieldException e) {
          continue;
        }
        Object value = object.get(key);
        if (value instanceof String && field.getType() != String.class) {
          type.getMethod("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), String.class).invoke(out, value);
        } else if (value != JSONObject.NULL || !field.getType().isPrimitive()) {
          field.set(out, convert(value, field.getType()));
        }
      }
      return out;
    }
    if (type == long.class) {
      return ((Number) json).longValue();
    }
    if (type == int.class) {
      return ((Number) json).intValue();
    }
    if (type == double.class) {
      return ((Number) json).doubleValue();
    }
    return json;
  }
}
