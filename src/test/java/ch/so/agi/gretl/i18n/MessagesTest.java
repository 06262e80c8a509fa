/*
 * Checks locale selection and message formatting, and that the German base bundle and the English
 * bundle define identical key sets.
 */
package ch.so.agi.gretl.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class MessagesTest {
  @Test
  void selectsTheLanguageAndFormatsInBoth() {
    // Neither candidate is supported here, so the result falls back to German even though the
    // fallback argument is French.
    assertEquals(Locale.GERMAN, LocaleSelection.resolve("fr", null, null, Locale.FRENCH));
    // The first candidate is skipped. "EN_us" still resolves to English despite its odd casing and
    // underscore.
    assertEquals(Locale.ENGLISH, LocaleSelection.resolve("xx", "EN_us", "de", Locale.GERMAN));
    assertEquals("Unknown option: --x", Messages.format(LocaleSelection.resolve(null, null, "en-GB", Locale.GERMAN), "cli.error.option.unknown", "--x"));
    // A French locale has no own bundle, so the text comes from the German base bundle.
    assertEquals("Unbekannte Option: --x", Messages.format(Locale.FRENCH, "cli.error.option.unknown", "--x"));
  }

  @Test
  void bothBundlesHoldTheSameKeys() throws Exception {
    assertEquals(load("messages.properties").keySet(), load("messages_en.properties").keySet());
  }

  private static Properties load(String name) throws Exception {
    Properties properties = new Properties();
    // A relative resource name resolves against this class's package, so both bundles must sit
    // beside it.
    try (InputStream input = MessagesTest.class.getResourceAsStream(name)) { properties.load(input); }
    return properties;
  }
}
