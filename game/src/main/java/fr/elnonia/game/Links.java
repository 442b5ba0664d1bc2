package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.i18n.I18n;

import java.awt.Desktop;
import java.net.URI;

import unnamed.ave;
import unnamed.axu;
import unnamed.et;
import unnamed.ez;
import unnamed.fa;

/** Discord and website links. */
final class Links {
    static final String DISCORD = "https://discord.gg/example-invite";
    static final String WEBSITE = "https://website.example";
    // Discord invite used for linking accounts.
    static final String DISCORD_LINK = "https://discord.gg/example-link";

    private Links() {}

    /** Copies the /link command with the player's name to the clipboard, tells
     * the player in chat and opens the Discord invite. */
    static void openLinkPage() {
        ave mc = ave.A();
        // Without a player, nothing is copied or said, but the invite still opens.
        if (mc.h != null) {
            axu.e("/link player: " + mc.h.e_());
            mc.h.a(new fa(Accent.prefix() + I18n.t("link.copied", mc.h.e_())));
        }
        open(DISCORD_LINK);
    }

    /** Open an https URL in the player's browser, or fall back to a clickable
     * chat link. */
    static void open(String url) {
        // Only https URLs are opened or shown; anything else is dropped without notice.
        if (!url.startsWith("https://")) {
            return;
        }
        // Any exception from the browser launch falls through to the chat line below.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception ignored) {
        }
        ave mc = ave.A();
        if (mc.h != null) {
            fa line = new fa(Accent.prefix() + "\u00A7n" + url);
            line.a(new ez().a(new et(et.a.a, url)));
            mc.h.a(line);
        }
    }
}
