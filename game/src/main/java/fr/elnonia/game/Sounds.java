package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.config.LookoutConfig;

import unnamed.ave;
import unnamed.bpa;
import unnamed.bpj;
import unnamed.jy;

/**
 * The audio side of alerts: plays the configured vanilla sound cue for each alert
 * kind, as a non-positional sound.
 */
final class Sounds {

    private Sounds() {}

    /** The selectable cue voices; their names are the ids persisted in
     *  {@code LookoutConfig.soundXId}. Unknown ids resolve to the default cue. */
    enum Choice {
        /**
         * Constant names are the persisted ids, so renaming one makes saved configs fall back to
         * the default cue. PLING_LOW and PLING_HIGH share a sound and differ only in pitch.
         */
        PLING_LOW("note.pling", 0.80f),
        PLING_HIGH("note.pling", 1.60f),
        ORB("random.orb", 0.60f),
        HARP("note.harp", 1.30f),
        BASS("note.bass", 1.00f),
        LEVEL_UP("random.levelup", 1.20f),
        HIT("random.successful_hit", 1.00f),
        CLICK("random.click", 1.00f),
        HAT("note.hat", 1.00f),
        FIREWORK("fireworks.blast", 1.00f);

        final String sound;
        final float pitch;
        Choice(String sound, float pitch) { this.sound = sound; this.pitch = pitch; }
        static Choice named(String id, Choice fallback) {
            // Matching is exact and case-sensitive; a null or unknown id returns the fallback.
            if (id != null) for (Choice c : values()) if (c.name().equals(id)) return c;
            return fallback;
        }
    }

    /** The default voice per alert kind. */
    static Choice defaultFor(GameAlert.Sound cue) {
        switch (cue) {
            case THREAT: return Choice.PLING_LOW;
            case NICK: return Choice.ORB;          // soft
            case PARTY: return Choice.PLING_HIGH;  // bright
            // Any cue other than THREAT, NICK and PARTY takes this branch, the same as in
            // choiceFor() and enabled().
            default: return Choice.HARP;
        }
    }

    static Choice choiceFor(GameAlert.Sound cue, LookoutConfig config) {
        String id;
        switch (cue) {
            case THREAT: id = config.soundThreatId; break;
            case NICK: id = config.soundNickId; break;
            case PARTY: id = config.soundPartyId; break;
            default: id = config.soundRepeatId;
        }
        return Choice.named(id, defaultFor(cue));
    }

    /** Plays the configured cue for an alert, if sounds + that category are enabled. */
    static void play(GameAlert.Sound cue, LookoutConfig config) {
        // Null is rejected first because a switch on a null enum throws NullPointerException.
        if (cue == null || !config.sounds || !enabled(cue, config)) return;
        playNow(choiceFor(cue, config), config.soundVolume);
    }

    /** Plays one voice at the given volume percent, for a preview or a live alert. */
    static void playNow(Choice choice, int volumePercent) {
        // The percent becomes a 0–1 scale, so 50 gives 0.5. Values over 100 pass through as more
        // than 1.0.
        if (volumePercent <= 0) return; // 0 = silent
        ave.A().W().a(
            new UiSound(new jy(choice.sound), volumePercent / 100f, choice.pitch));
    }

    /** A cue at a set volume and pitch, without distance attenuation. */
    private static final class UiSound extends bpa {
        UiSound(jy sound, float volume, float pitch) {
            super(sound);
            this.b = volume;
            this.c = pitch;
            this.i = bpj.a.a;
        }
    }

    private static boolean enabled(GameAlert.Sound cue, LookoutConfig config) {
        switch (cue) {
            case THREAT: return config.soundThreat;
            case NICK: return config.soundNick;
            case PARTY: return config.soundParty;
            default: return config.soundRepeat;
        }
    }
}
