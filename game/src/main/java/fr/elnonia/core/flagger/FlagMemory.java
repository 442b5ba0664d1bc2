/*
 * Keeps a week of flag records as text lines in the order added. Every public method first drops
 * lines a week old or dated after the given time, so callers pass the current time on each call.
 * record turns away a repeat within the hour, and count and checks pick out one name's lines
 * without regard to case.
 */
package fr.elnonia.core.flagger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Who the flagger caught in the last week, by name, kept as text lines "millis name CHECK"
 * (oldest first) so the file stays readable. A check counts once per player and hour, so one
 * game's run of flags is one entry.
 */
public final class FlagMemory {

    static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;
    static final long REPEAT_MS = 60L * 60 * 1000;

    private final List<String> lines = new ArrayList<>();

    /** The memory from saved lines; lines too old, from the future or not of the form are dropped. */
    public static FlagMemory parse(List<String> saved, long now) {
        FlagMemory m = new FlagMemory();
        for (String line : saved) {
            String[] f = line.split(" ");
            // At most 18 digits keeps the number inside a long, so the parse in expire cannot
            // overflow.
            if (f.length == 3 && f[0].matches("\\d{1,18}")) m.lines.add(line);
        }
        m.expire(now);
        return m;
    }

    /** The lines to save. */
    public List<String> lines(long now) {
        expire(now);
        return new ArrayList<>(lines);
    }

    /** Notes a flag; false when the same check was noted for the player within the hour. */
    public boolean record(String name, String check, long now) {
        expire(now);
        for (String line : lines) {
            String[] f = line.split(" ");
            // With REPEAT_MS an hour, a line stamped 1,000,000 blocks the same name and check
            // until now reaches 4,600,000; another check is still noted.
            if (f[1].equalsIgnoreCase(name) && f[2].equals(check) && now - Long.parseLong(f[0]) < REPEAT_MS) return false;
        }
        lines.add(now + " " + name + " " + check);
        return true;
    }

    /** Entries for the player this week, any case of the name. */
    public int count(String name, long now) {
        return entries(name, now).size();
    }

    /** The player's distinct checks this week, latest first. */
    public List<String> checks(String name, long now) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        List<String[]> mine = entries(name, now);
        // Walking from the newest line, the set keeps each check at its latest place: lines A, B,
        // A give A, B.
        for (int i = mine.size() - 1; i >= 0; i--) out.add(mine.get(i)[2]);
        return new ArrayList<>(out);
    }

    private List<String[]> entries(String name, long now) {
        expire(now);
        List<String[]> out = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split(" ");
            if (f[1].equalsIgnoreCase(name)) out.add(f);
        }
        return out;
    }

    private void expire(long now) {
        lines.removeIf(line -> {
            long age = now - Long.parseLong(line.substring(0, line.indexOf(' ')));
            return age < 0 || age >= WEEK_MS;
        });
    }
}
