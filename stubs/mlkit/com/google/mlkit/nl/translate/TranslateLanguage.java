/*
 * Stand-in for ML Kit's TranslateLanguage, which is not served here: the languages that the app
 * offers for on-device translation, and Chinese.
 */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public final class TranslateLanguage {
    private static final List<String> CODES = Arrays.asList(
            "zh", "en", "es", "de", "fr", "pt", "it", "ru", "ar", "ja", "ko", "vi", "th");

    private TranslateLanguage() {
    }

    /** Returns the model code for a base language tag, or null when no model exists for it. */
    public static String fromLanguageTag(String languageTag) {
        return CODES.contains(languageTag) ? languageTag : null;
    }
}
