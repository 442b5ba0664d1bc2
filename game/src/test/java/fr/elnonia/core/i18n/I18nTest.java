/*
 * Exercises language choice. 'auto' follows the game locale, an explicit choice overrides it, an
 * unoffered locale falls back to English, and a missing key falls back to the key itself, with or
 * without arguments.
 */
package fr.elnonia.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nTest {

    /**
     * I18n keeps the chosen language as static state, so each test resets it to English to keep
     * the others independent.
     */
    @AfterEach
    void backToEnglish() {
        I18n.use("en", null);
    }

    @Test
    void languageChoiceAndFallback() {
        I18n.use("auto", "fr_FR");
        assertEquals("Suivant", I18n.t("wizard.next"));
        // A key the French file lacks reads in English.
        assertEquals("Accent", I18n.t("wizard.accent"));
        I18n.use("en", "fr_FR");
        assertEquals("Next", I18n.t("wizard.next"));
        I18n.use("fr", "en_US");
        assertEquals("Suivant", I18n.t("wizard.next"));
        // A game language Lookout does not offer reads English.
        I18n.use("auto", "pl_PL");
        assertEquals("Next", I18n.t("wizard.next"));
        // 'auto' is not a language itself, so of returns null for it.
        assertNull(I18n.Lang.of("auto"));
        assertEquals(I18n.Lang.KO, I18n.Lang.of("ko"));
    }

    @Test
    void argumentsAndMissingKeys() {
        // Arguments fill the template in order.
        assertEquals("Step 2 of 5", I18n.t("wizard.step", 2, 5));
        assertEquals("no.such.key", I18n.t("no.such.key"));
        assertEquals("no.such.key", I18n.t("no.such.key", 1));
    }
}
