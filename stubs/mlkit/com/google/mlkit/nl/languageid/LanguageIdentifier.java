/*
 * Stand-in for ML Kit's on-device language identifier, whose model can't be had here. It decides
 * by the Unicode script that most of the letters are written in: Han gives "zh", kana "ja",
 * Hangul "ko", Cyrillic "ru", Arabic "ar", Thai "th", Latin "en"; text without letters, or in
 * another script, gives "und".
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.EnumMap;
import java.util.Map;

public class LanguageIdentifier implements AutoCloseable {
    LanguageIdentifier() {
    }

    public Task<String> identifyLanguage(String text) {
        Map<Character.UnicodeScript, Integer> counts = new EnumMap<>(Character.UnicodeScript.class);
        text.codePoints().filter(Character::isLetter).forEach(codePoint ->
                counts.merge(Character.UnicodeScript.of(codePoint), 1, Integer::sum));
        // Any kana marks Japanese, whose sentences mix kana with Han characters.
        if (counts.containsKey(Character.UnicodeScript.HIRAGANA)
                || counts.containsKey(Character.UnicodeScript.KATAKANA)) {
            return Tasks.forResult("ja");
        }
        Character.UnicodeScript script = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(Character.UnicodeScript.UNKNOWN);
        switch (script) {
            case HAN:
                return Tasks.forResult("zh");
            case HANGUL:
                return Tasks.forResult("ko");
            case CYRILLIC:
                return Tasks.forResult("ru");
            case ARABIC:
                return Tasks.forResult("ar");
            case THAI:
                return Tasks.forResult("th");
            case LATIN:
                return Tasks.forResult("en");
            default:
                return Tasks.forResult("und");
        }
    }

    @Override
    public void close() {
    }
}
