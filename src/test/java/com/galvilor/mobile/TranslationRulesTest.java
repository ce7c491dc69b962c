/*
 * Checks, by fixed inputs and exact expected outputs, the static rules of MessageTextFilter,
 * ShortMessagePolicy and OutgoingLanguagePolicy, the ConversationLanguageStabilizer, and the
 * licence and language settings kept by AppPrefs. The AppPrefs tests run under Robolectric for a
 * real Context, because AppPrefs keeps its state in shared preferences. The licence test also
 * writes that preferences file directly to move a timestamp back.
 */
package com.galvilor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that decide what is translated, from which language, into which, and when. */
@RunWith(RobolectricTestRunner.class)
public class TranslationRulesTest {
    @Test
    public void messageFilterSkipsScreenLabelsAndKeepsChatText() {
        for (String label : new String[] {"a", "2.5 MB", "2026年12月24日", "December 24, 2026",
                "Monday, January 5", "https://example.com/a", "Today",
                "typing…", "已转发", "12:45", "a1"}) {
            // The label is passed as the assertion message, so a failure names the input that was
            // misjudged.
            assertFalse(label, MessageTextFilter.isMessage(label));
        }
        // The last case shows that a bare domain inside a sentence still counts as chat text,
        // unlike the full link above.
        for (String message : new String[] {"你好", "ok", "Meet me on Monday at 5", "see example.com/a for details"}) {
            assertTrue(message, MessageTextFilter.isMessage(message));
        }
    }

    @Test
    public void shortMessagesAreKeptOrTakenFromTheTableOrFromTheConfirmedLanguage() {
        // Codes and digits with punctuation are kept as written, but "hi 2" is not.
        assertTrue(ShortMessagePolicy.preserveOriginal("AB12-x"));
        assertTrue(ShortMessagePolicy.preserveOriginal("123!"));
        assertFalse(ShortMessagePolicy.preserveOriginal("hi 2"));

        // One word counts as short. Two words do not, nor mixed scripts ("好的ok"), nor letters with
        // digits.
        assertTrue(ShortMessagePolicy.isShortMessage("thanks"));
        assertFalse(ShortMessagePolicy.isShortMessage("good morning"));
        assertFalse(ShortMessagePolicy.isShortMessage("好的ok"));
        assertFalse(ShortMessagePolicy.isShortMessage("ab12"));

        // The region is dropped, so "en-US" yields "en". A zh-TW hint yields nothing, and a long
        // message yields nothing even with a plain "fr" hint.
        assertEquals("en", ShortMessagePolicy.preferredSource("merci", "en-US"));
        assertEquals("", ShortMessagePolicy.preferredSource("merci", "zh-TW"));
        assertEquals("", ShortMessagePolicy.preferredSource("see you next week", "fr"));
        assertEquals("", ShortMessagePolicy.confirmedSource("auto"));

        // The lookup ignores case, extra spaces and trailing "!!". An added word such as "all"
        // finds no entry and gives "".
        assertEquals("谢谢", ShortMessagePolicy.commonTranslation("  Thank   you!! "));
        assertEquals("", ShortMessagePolicy.commonTranslation("thank you all"));
    }

    @Test
    public void outgoingTargetsAreCheckedAndCloudAddsItsOwnChoices() {
        // Blank, padded "custom", upper-case "AUTO", "und" and the Chinese placeholder all give
        // the same error.
        for (String placeholder : new String[] {"", " custom ", "AUTO", "und", "自动识别"}) {
            assertEquals(placeholder, "请先在设置中填写具体的发送语言", OutgoingLanguagePolicy.targetError(placeholder));
        }
        // 81 characters is one past the limit.
        assertEquals("发送语言名称请保持在80字以内", OutgoingLanguagePolicy.targetError("x".repeat(81)));
        assertEquals("发送语言名称不能包含控制符或网页代码", OutgoingLanguagePolicy.targetError("<b>Swahili"));
        assertEquals("", OutgoingLanguagePolicy.targetError("Swahili"));

        // With CUSTOM the trimmed custom name is sent, and a placeholder name gives "". A real
        // code such as "fil" wins over any custom text.
        assertEquals("Swahili", OutgoingLanguagePolicy.cloudTarget(OutgoingLanguagePolicy.CUSTOM, "  Swahili "));
        assertEquals("", OutgoingLanguagePolicy.cloudTarget(OutgoingLanguagePolicy.CUSTOM, "AUTO"));
        assertEquals("fil", OutgoingLanguagePolicy.cloudTarget("fil", "Swahili"));

        assertEquals("en", OutgoingLanguagePolicy.localChoice("fil"));
        // codes and labels are parallel arrays of equal length. With cloud choices on, "fil" and
        // CUSTOM sit at positions 12 and 13.
        assertEquals(OutgoingLanguagePolicy.codes(true).length, OutgoingLanguagePolicy.labels(true).length);
        assertArrayEquals(new String[] {"fil", OutgoingLanguagePolicy.CUSTOM},
                java.util.Arrays.copyOfRange(OutgoingLanguagePolicy.codes(true), 12, 14));
        assertEquals("菲律宾语（他加禄语）", OutgoingLanguagePolicy.label("fil"));
        // Text that is not a known code is shown as itself, trimmed.
        assertEquals("Swahili", OutgoingLanguagePolicy.label(" Swahili "));
    }

    @Test
    public void conversationLanguageSwitchesOnlyAfterThreeReliableMessagesInARow() {
        ConversationLanguageStabilizer stabilizer = new ConversationLanguageStabilizer();
        stabilizer.reset("");
        // A single word and a message with a link are both ignored and leave the language empty.
        assertTrue(stabilizer.observe("en", "short", 1).ignored);
        assertTrue(stabilizer.observe("en", "hi https://example.com/page", 2).ignored);
        assertEquals("", stabilizer.currentLanguage());

        // With no language yet, the first reliable message sets it at once, reduced from "en-US"
        // to "en".
        assertEquals("en", stabilizer.observe("en-US", "Could you send the list", 3).language);
        stabilizer.observe("ru", "Здравствуйте друзья", 4);
        stabilizer.observe("ru", "Какая цена доставки", 5);
        // This "en" message breaks the run of two "ru" messages, so the run starts over at 7 and 8
        // and the language stays "en".
        stabilizer.observe("en", "Thanks for the update", 6);
        stabilizer.observe("ru", "Здравствуйте друзья", 7);
        stabilizer.observe("ru", "Какая цена доставки", 8);
        assertEquals("en", stabilizer.currentLanguage());
        // The third "ru" in a row switches and sets changed.
        ConversationLanguageStabilizer.Result switched = stabilizer.observe("ru", "Когда будет доставка", 9);
        assertEquals("ru", switched.language);
        assertTrue(switched.changed);

        // Reset maps tags to the codes it works in: "zh-TW" becomes "zh-Hant" and "he-IL" becomes
        // "iw".
        stabilizer.reset("zh-TW");
        assertEquals("zh-Hant", stabilizer.currentLanguage());
        stabilizer.reset("he-IL");
        assertEquals("iw", stabilizer.currentLanguage());
    }

    @Test
    public void licenceIsUsableOnlyWithAKeyBeforeExpiryAndWithinTheGracePeriod() {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs prefs = new AppPrefs(context);
        // Nothing has been saved yet, so the licence is unusable.
        assertFalse(prefs.isLicenseUsable());

        String future = Instant.now().plusSeconds(86_400).toString();
        prefs.saveActivatedLicense(" key-1 ", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, "android_lifetime", future, 0, 0, 0);
        // The key is stored trimmed and upper-cased.
        assertEquals("KEY-1", prefs.licenseKey());
        assertTrue(prefs.isLicenseUsable());

        // An expiry one second in the past blocks use. An expiry that does not parse as an
        // instant, such as "next year", does not.
        prefs.updateCloudUsage(0, 0, 0, Instant.now().minusSeconds(1).toString());
        assertFalse(prefs.isLicenseUsable());
        prefs.updateCloudUsage(0, 0, 0, "next year");
        assertTrue(prefs.isLicenseUsable());

        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // Sets the last-valid time eight days back in the preferences file AppPrefs reads, which
        // puts it beyond the grace period. touchLicense then brings it back within.
        context.getSharedPreferences("wa_mobile_translator", Context.MODE_PRIVATE).edit()
                .putLong("license_last_valid", eightDaysAgo).commit();
        assertFalse(prefs.isLicenseUsable());
        prefs.touchLicense();
        assertTrue(prefs.isLicenseUsable());
    }

    @Test
    public void outgoingLanguageFollowsTheCustomerUnlessChineseOrTurnedOff() {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.setCustomerLanguage("ru");
        // The outgoing language follows the customer, except that Chinese becomes "en".
        assertEquals("ru", prefs.outgoingLanguage());
        prefs.setCustomerLanguage("zh");
        assertEquals("en", prefs.outgoingLanguage());

        prefs.setCustomerLanguage("ru");
        // Choosing "fil" leaves the customer's "ru" in force, while "de" replaces it.
        prefs.selectOutgoingLanguage("fil");
        assertEquals("ru", prefs.outgoingLanguage());
        prefs.selectOutgoingLanguage("de");
        assertEquals("de", prefs.outgoingLanguage());
    }
}
