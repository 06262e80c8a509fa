/*
 * Reads JSON text with a recursive-descent parser whose only state is the input and a cursor, and
 * writes Java values back as compact JSON. parse descends from value into object, array, string
 * and number, each advancing the cursor past what it consumed, then demands that only whitespace
 * remains. write recurses over maps, iterables and scalars; anything else is written as its
 * toString in quotes. Every syntax problem becomes an IllegalArgumentException naming the cursor
 * position.
 */
package ch.so.agi.gretl.runtime.logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON reader and compact writer. */
public final class Json {
  private final String text;
  /**
   * Index of the next unread character; every reader method leaves it just past what it consumed.
   */
  private int position;

  private Json(String text) { this.text = text; }

  /** Objects become LinkedHashMap, arrays List, integers Long, other numbers Double. */
  public static Object parse(String text) {
    Json parser = new Json(text);
    Object value = parser.value();
    parser.skipSpace();
    // Non-space text after a complete value, as in {} x, is an error rather than ignored.
    if (parser.position < text.length()) throw parser.error("end of input expected");
    return value;
  }

  public static Object parseFile(Path file, long maxBytes) throws IOException {
    // The size is checked before reading, so an oversized file is never loaded; the text is
    // decoded as UTF-8.
    if (Files.size(file) > maxBytes) throw new IllegalArgumentException("file larger than " + maxBytes + " bytes: " + file);
    return parse(Files.readString(file, StandardCharsets.UTF_8));
  }

  public static String write(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    // NaN and infinities have no JSON form, so they are written as null.
    if (value == null || value instanceof Double d && !Double.isFinite(d)) out.append("null");
    else if (value instanceof Boolean || value instanceof Number) out.append(value);
    else if (value instanceof Map<?, ?> map) {
      out.append('{');
      String separator = "";
      for (var entry : map.entrySet()) {
        out.append(separator); separator = ",";
        // Keys of any type go through String.valueOf and are written as JSON strings.
        write(String.valueOf(entry.getKey()), out); out.append(':'); write(entry.getValue(), out);
      }
      out.append('}');
    } else if (value instanceof Iterable<?> items) {
      out.append('[');
      String separator = "";
      for (Object item : items) { out.append(separator); separator = ","; write(item, out); }
      out.append(']');
    } else {
      out.append('"');
      for (char c : value.toString().toCharArray()) {
        switch (c) {
          case '"' -> out.append("\\\"");
          case '\\' -> out.append("\\\\");
          case '\n' -> out.append("\\n");
          case '\r' -> out.append("\\r");
          case '\t' -> out.append("\\t");
          // Other characters below 0x20 become a six-character escape: char 1 becomes a backslash,
          // the letter u and the hex digits 0001.
          default -> { if (c < 0x20) out.append(String.format("\\u%04x", (int) c)); else out.append(c); }
        }
      }
      out.append('"');
    }
  }

  private Object value() {
    skipSpace();
    if (position >= text.length()) throw error("value expected");
    char c = text.charAt(position);
    if (c == '{') return object();
    if (c == '[') return array();
    if (c == '"') return string();
    // Literals are matched by prefix and the cursor then jumps their length.
    if (text.startsWith("true", position)) { position += 4; return Boolean.TRUE; }
    if (text.startsWith("false", position)) { position += 5; return Boolean.FALSE; }
    if (text.startsWith("null", position)) { position += 4; return null; }
    return number();
  }

  private Map<String, Object> object() {
    Map<String, Object> map = new LinkedHashMap<>();
    position++;
    skipSpace();
    // peek consumes the brace when it matches, so {} returns an empty map here.
    if (peek('}')) return map;
    do {
      skipSpace();
      if (position >= text.length() || text.charAt(position) != '"') throw error("string key expected");
      String key = string();
      skipSpace();
      expect(':');
      // A repeated key fails instead of overwriting the earlier value.
      if (map.containsKey(key)) throw error("duplicate key " + key);
      map.put(key, value());
      skipSpace();
    } while (peek(','));
    expect('}');
    return map;
  }

  private List<Object> array() {
    List<Object> list = new ArrayList<>();
    position++;
    skipSpace();
    if (peek(']')) return list;
    do { list.add(value()); skipSpace(); } while (peek(','));
    expect(']');
    return list;
  }

  private String string() {
    StringBuilder out = new StringBuilder();
    position++;
    while (position < text.length()) {
      char c = text.charAt(position++);
      if (c == '"') return out.toString();
      // Raw control characters must be escaped inside strings.
      if (c < 0x20) throw error("control character in string");
      if (c != '\\') { out.append(c); continue; }
      if (position >= text.length()) break;
      char escape = text.charAt(position++);
      switch (escape) {
        case '"', '\\', '/' -> out.append(escape);
        case 'b' -> out.append('\b');
        case 'f' -> out.append('\f');
        case 'n' -> out.append('\n');
        case 'r' -> out.append('\r');
        case 't' -> out.append('\t');
        case 'u' -> {
          if (position + 4 > text.length()) throw error("bad unicode escape");
          // Each unicode escape yields one char, so a surrogate pair arrives as two consecutive
          // escapes and is rebuilt by appending both halves.
          try { out.append((char) Integer.parseInt(text.substring(position, position + 4), 16)); }
          catch (NumberFormatException exception) { throw error("bad unicode escape"); }
          position += 4;
        }
        default -> throw error("bad escape");
      }
    }
    throw error("unterminated string");
  }

  private Object number() {
    // Collects the longest run of number-like characters, then checks the whole run against the
    // JSON number grammar; on a mismatch the cursor is reset so the error points at the run's
    // start.
    int start = position;
    while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) position++;
    String number = text.substring(start, position);
    if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) { position = start; throw error("invalid value"); }
    if (number.matches("-?\\d+")) {
      // Integers beyond long range fall back to Double: 9223372036854775808 parses as about
      // 9.22e18.
      try { return Long.parseLong(number); } catch (NumberFormatException exception) { return Double.parseDouble(number); }
    }
    return Double.parseDouble(number);
  }

  private void skipSpace() {
    while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) position++;
  }

  /**
   * Advances only on a match, so callers use it both to test and to consume.
   */
  private boolean peek(char c) {
    if (position < text.length() && text.charAt(position) == c) { position++; return true; }
    return false;
  }

  private void expect(char c) { if (!peek(c)) throw error("'" + c + "' expected"); }

  private IllegalArgumentException error(String problem) {
    return new IllegalArgumentException("JSON syntax error at position " + position + ": " + problem);
  }
}
