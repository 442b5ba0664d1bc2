/*
 * A keyed team-chat line whose text clean cuts down to a form chat accepts, at most 60 characters
 * long.
 */
package fr.elnonia.core.config;

/** A line sent to team chat with one key press. */
public final class Callout {
    /** Key code, 0 for none. */
    public int key;
    public String text;

    public Callout(int key, String text) {
        this.key = key;
        this.text = text;
    }

    /**
     * Makes a hand-edited entry safe to send: chat refuses control characters and the § sign, and
     * the menu's field holds 60 characters.
     */
    void clean() {
        text = text == null ? "" : text.replaceAll("[\\p{Cntrl}\u00a7]", "").trim();
        // The cut comes after removal and trim, so a 75-character entry keeps only its first 60.
        if (text.length() > 60) text = text.substring(0, 60);
    }
}
