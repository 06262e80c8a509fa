package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Localized texts; German is the base bundle and the fallback whatever the JVM's locale. */
public final class Messages {
  private static final ResourceBundle.Control NO_DEFAULT_LOCALE =
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
  private Messages() {}
  public static String get(Locale locale, String key) {
    return ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale, NO_DEFAULT_LOCALE).getString(key);
  }
  public static String format(Locale locale, String key, Object... arguments) {
    return new MessageFormat(get(locale, key), locale).format(arguments);
  }
}
