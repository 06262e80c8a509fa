/*
 * Picks a message locale from the command-line value, then the environment value, then the config
 * value, using the first one that parses. If none parses, it uses the fallback's language when
 * that parses, and German otherwise.
 */
package ch.so.agi.gretl.i18n;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Picks the message language: de or en, German when nothing else applies. */
public final class LocaleSelection {
  /**
   * Matches de or en in any case, optionally followed by - or _ and a 2 to 8 character
   * alphanumeric subtag, as in "en-GB" or "de_CH".
   */
  private static final Pattern LANGUAGE = Pattern.compile("(?i)(de|en)(?:[-_][A-Za-z0-9]{2,8})?");
  private LocaleSelection() {}
  public static Locale resolve(String cli, String environment, String config, Locale fallback) {
    return Stream.of(cli, environment, config).map(LocaleSelection::parse).flatMap(Optional::stream).findFirst()
        .orElseGet(() -> fallback == null ? Locale.GERMAN : parse(fallback.getLanguage()).orElse(Locale.GERMAN));
  }
  public static Optional<Locale> parse(String text) {
    if (text == null) return Optional.empty();
    var matcher = LANGUAGE.matcher(text.trim());
    if (!matcher.matches()) return Optional.empty();
    return Optional.of(matcher.group(1).equalsIgnoreCase("en") ? Locale.ENGLISH : Locale.GERMAN);
  }
}
