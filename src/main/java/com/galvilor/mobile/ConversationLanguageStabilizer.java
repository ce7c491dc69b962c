/*
 * Turns per-sentence language detections into one steady conversation language, so that
 * mixed-language or short sentences don't make it flicker. reset sets an anchor language and
 * clears history. observe drops blank, "und" or letter-poor input, keeps at most 30 observations
 * ordered by sequence number, and then asks recompute to replay them from the anchor. A switch
 * away from the active language needs three consecutive detections of the same other language. The
 * list, the anchor and the current result are shared state that only reset and observe change.
 */
package com.galvilor.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 将逐句语言识别结果稳定为会话主交流语言，降低混码和短句造成的抖动。 */
final class ConversationLanguageStabilizer
{
    /**
     * Consecutive detections of one non-active language needed before the active language switches
     * to it.
     */
    private static final int SWITCH_STREAK = 3;
    /**
     * Minimum letter count, after URLs and e-mail addresses are removed, for a sentence's
     * detection to count.
     */
    private static final int MIN_LETTERS = 8;
    /**
     * Window size: once it is exceeded, the observations with the lowest sequence numbers are
     * dropped.
     */
    private static final int MAX_OBSERVATIONS = 30;

    private final List<Observation> observations = new ArrayList<>();
    private String initialLanguage = "";
    private String currentLanguage = "";

    /** 开启或清空会话时初始化锚点语言。 */
    void reset(String language)
    {
        initialLanguage = normalize(language);
        currentLanguage = initialLanguage;
        observations.clear();
    }

    /** 记录一句已翻译文本的语言，返回稳定后的会话语言。 */
    Result observe(String rawLanguage, String text, long sequence)
    {
        String language = normalize(rawLanguage);
        // Ignored input leaves the state untouched and reports changed as false and ignored as
        // true.
        if (language.isEmpty() || "und".equals(language) || !isReliableText(text))
            return new Result(currentLanguage, false, true);
        // A repeated sequence number replaces its earlier entry, and the sort puts late arrivals
        // back in order.
        observations.removeIf(item -> item.sequence == sequence);
        observations.add(new Observation(language, sequence));
        observations.sort(Comparator.comparingLong(item -> item.sequence));
        // Because recompute replays from the anchor, dropping old entries can change the result
        // even when no new language appears.
        while (observations.size() > MAX_OBSERVATIONS)
            observations.remove(0);
        String previous = currentLanguage;
        currentLanguage = recompute();
        // An empty result never counts as a change.
        return new Result(currentLanguage, !currentLanguage.isEmpty() && !currentLanguage.equals(previous), false);
    }

    /** return 当前会话主交流语言。 */
    String currentLanguage()
    {
        return currentLanguage;
    }

    private String recompute()
    {
        // Replays the whole window each time. For example, with anchor "en" and then de, de, de,
        // the streak goes 1, 2, 3 and the active language becomes "de". With de, fr, de the streak
        // resets to 1 on each entry and "en" stays.
        String active = initialLanguage;
        String candidate = "";
        int streak = 0;
        for (Observation item : observations)
        {
            // With no anchor, the first observation becomes active at once, with no streak needed.
            if (active.isEmpty())
            {
                active = item.language;
                continue;
            }
            if (active.equals(item.language))
            {
                // A sentence in the active language breaks any streak in progress.
                candidate = "";
                streak = 0;
                continue;
            }
            streak = candidate.equals(item.language) ? streak + 1 : 1;
            candidate = item.language;
            if (streak >= SWITCH_STREAK)
            {
                active = candidate;
                candidate = "";
                streak = 0;
            }
        }
        return active;
    }

    private static boolean isReliableText(String value)
    {
        // URLs and e-mail addresses become spaces so their letters don't count. Null counts as
        // zero letters, which makes it unreliable.
        String text = value == null ? "" : value
            .replaceAll("(?i)https?://\\S+|www\\.\\S+", " ")
            .replaceAll("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}", " ");
        int letters = 0;
        // Steps by code point, so a letter outside the BMP counts once.
        for (int index = 0; index < text.length();)
        {
            int cp = text.codePointAt(index);
            if (Character.isLetter(cp))
                letters++;
            index += Character.charCount(cp);
        }
        return letters >= MIN_LETTERS;
    }

    private static String normalize(String value)
    {
        String language = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Traditional-Chinese tags collapse to "zh-Hant" and every other "zh" tag collapses to
        // "zh". This check must come before the plain "zh" prefix.
        if (language.startsWith("zh-tw") || language.startsWith("zh-hk") ||
            language.startsWith("zh-hant"))
            return "zh-Hant";
        if (language.startsWith("zh"))
            return "zh";
        // Any tag starting with "he" maps to "iw", so both Hebrew codes compare equal.
        if (language.startsWith("he"))
            return "iw";
        // Keeps only the part before the first dash, so "en-US" becomes "en". A leading dash
        // (separator 0) keeps the whole string.
        int separator = language.indexOf('-');
        return separator > 0 ? language.substring(0, separator) : language;
    }

    /**
     * Result of observe: language is the stable language, changed marks a switch, and ignored
     * marks input that was filtered out.
     */
    static final class Result
    {
        final String language;
        final boolean changed;
        final boolean ignored;

        Result(String language, boolean changed, boolean ignored)
        {
            this.language = language;
            this.changed = changed;
            this.ignored = ignored;
        }
    }

    private static final class Observation
    {
        final String language;
        final long sequence;

        Observation(String language, long sequence)
        {
            this.language = language;
            this.sequence = sequence;
        }
    }
}
