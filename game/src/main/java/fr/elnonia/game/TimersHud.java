package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ave;
import unnamed.avn;
import unnamed.bfl;
import unnamed.pk;
import unnamed.um;
import unnamed.uz;
import unnamed.zw;
import unnamed.zx;
import unnamed.zy;

/**
 * The BedWars timers HUD.
 *
 * <p>A diamond/emerald generator's countdown is read from the armor stands
 * near the player, and the other events are read from the sidebar lines.
 */
final class TimersHud {

    /** A generator's countdown, across languages: "23s", "4 seconds", "12 secondes". */
    private static final Pattern SPAWNS = Pattern.compile(
            "(?i)(\\d{1,3})\\s*(?:seconds?|secs?|s\\b|secondes?|segundos?|sekunden)");

    /** An upgrade/event line: "Diamond II 3:45", "Bed Gone 12:30" — a label, then a clock. */
    private static final Pattern EVENT = Pattern.compile("^(.{3,24}?):?\\s+(?:in\\s+)?(\\d{1,2}):(\\d{2})$");

    /**
     * Inner padding on each side, in unscaled pixels.
     */
    private static final int PAD = 4;
    /** Horizontal reach from the player to a generator, in blocks. */
    private static final double NEAR = 4.0;
    /** Horizontal reach from a generator's countdown to a dropped item, in blocks. */
    private static final double PILE = 2.5;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private List<String> lines = new ArrayList<>();
    private long builtAt;

    TimersHud(LookoutConfig config, LobbyReader lobby) {
        this.config = config;
        this.lobby = lobby;
    }

    List<String> lines() {
        // Re-read the world at most four times a second rather than walking
        // the whole entity list every frame.
        long now = System.currentTimeMillis();
        // builtAt starts at 0, so the first call always builds; until the next build every caller
        // gets the same list.
        if (now - builtAt < 250) return lines;
        builtAt = now;

        List<String> out = new ArrayList<>();
        ave mc = ave.A();
        // Lines are cleared here too, so turning timers off or leaving BedWars removes stale
        // lines.
        if (!config.timers || mc.f == null || mc.h == null || !lobby.inBedwars()) {
            lines = out;
            return out;
        }

        // -1 marks a kind with no countdown seen yet.
        int diamond = -1, emerald = -1;
        pk diamondAt = null, emeraldAt = null;
        // A generator shows its kind and its countdown on separate armor
        // stands; one scan of the stands serves both lookups below.
        if (config.timerDiamond || config.timerEmerald) {
            List<pk> stands = new ArrayList<>();
            for (pk e : mc.f.f) {
                if (e instanceof um && e.l_()) stands.add(e);
            }
            for (pk e : stands) {
                // Only a generator close to the player counts.
                if (!near(e, mc.h)) continue;
                Matcher m = SPAWNS.matcher(ChatText.strip(e.aM()));
                if (!m.find()) continue;
                // At most three digits are captured, so parsing never overflows.
                int seconds = Integer.parseInt(m.group(1));

                // The label right next to this countdown tells its kind, and
                // it has to be near the player too.
                pk label = labelNear(e, stands);
                if (label == null || !near(label, mc.h)) continue;
                String kind = kindOf(label);
                // With several generators of one kind near, the shortest countdown wins, e.g. 12s
                // over 23s, and its stand is where the pile is counted.
                if ("diamond".equals(kind) && (diamond < 0 || seconds < diamond)) {
                    diamond = seconds;
                    diamondAt = e;
                }
                if ("emerald".equals(kind) && (emerald < 0 || seconds < emerald)) {
                    emerald = seconds;
                    emeraldAt = e;
                }
            }
        }
        if (config.timerDiamond && diamond >= 0) out.add(genLine("§b", "timers.diamond", clock(diamond),
                config.timerCount ? pile(diamondAt, zy.i, "§b") : ""));
        if (config.timerEmerald && emerald >= 0) out.add(genLine("§a", "timers.emerald", clock(emerald),
                config.timerCount ? pile(emeraldAt, zy.bO, "§a") : ""));

        // The first sidebar line that is an event of a wanted kind.
        for (String line : lobby.sidebar()) {
            // The whole trimmed line must match: "Bed Gone 12:30" gives label "Bed Gone", 12 and
            // 30; a trailing word after the clock fails.
            Matcher m = EVENT.matcher(line.trim());
            if (!m.matches()) continue;
            String what = m.group(1).trim();
            if (!wanted(what)) continue;
            out.add("§7" + what + " §e" + m.group(2) + ":" + m.group(3));
            // Only the first wanted event is shown, in sidebar order.
            break;
        }

        lines = out;
        return out;
    }

    // ---- debugging ----

    /**
     * Every loaded generator countdown, its label's kind, its distance from
     * the player and whether it counts as near, at most eight lines.
     */
    List<String> debugLines() {
        List<String> out = new ArrayList<>();
        ave mc = ave.A();
        if (mc.f == null || mc.h == null) return out;
        List<pk> stands = new ArrayList<>();
        for (pk e : mc.f.f) {
            if (e instanceof um && e.l_()) stands.add(e);
        }
        for (pk e : stands) {
            String text = ChatText.strip(e.aM());
            if (!SPAWNS.matcher(text).find()) continue;
            pk label = labelNear(e, stands);
            double dx = e.s - mc.h.s, dz = e.u - mc.h.u;
            out.add(String.format(Locale.ROOT,
                    "\u00a77gen \u00a7f%s\u00a77 \"%s\" %.1f blocks across, %.1f up, near: \u00a7f%s",
                    label == null ? "?" : kindOf(label), text,
                    Math.sqrt(dx * dx + dz * dz), e.t - mc.h.t, near(e, mc.h)));
            if (out.size() >= 8) break;
        }
        if (out.isEmpty()) out.add("\u00a77gen: no generator countdown loaded");
        return out;
    }

    /** A generator's line: marker, optional name, countdown and item count. */
    private String genLine(String color, String nameKey, String time, String count) {
        return color + "\u25C6 " + (config.timerNames ? "§f" + I18n.t(nameKey) + " " : "") + color + time + count;
    }

    // ---- events ----

    private boolean wanted(String what) {
        String w = what.toLowerCase(Locale.ROOT);
        // The first keyword that matches decides, so a label naming both diamond and bed follows
        // the diamond setting.
        if (w.contains("diamond")) return config.timerDiamondUp;
        if (w.contains("emerald")) return config.timerEmeraldUp;
        if (w.contains("bed")) return config.timerBedGone;
        if (w.contains("sudden") || w.contains("death")) return config.timerSudden;
        if (w.contains("border") || w.contains("end") || w.contains("over")) return config.timerBorder;
        // Unknown events are not shown.
        return false;
    }

    // ---- generators ----

    private static boolean near(pk e, pk player) {
        double dx = e.s - player.s, dz = e.u - player.u, dy = e.t - player.t;
        // Squared distances avoid a square root: 4 blocks across means dx²+dz² ≤ 16, and height
        // runs from 2 below to 6 above the player.
        return dx * dx + dz * dz <= NEAR * NEAR && dy >= -2 && dy <= 6;
    }

    /**
     * The generator label next to a countdown: within 0.6 blocks across and
     * 1.6 blocks up or down.
     *
     * <p>The name filter is here too because the world holds other readable
     * armor-stand texts; only a stand naming a generator kind counts.
     */
    private static pk labelNear(pk countdown, List<pk> stands) {
        for (pk e : stands) {
            // The first stand in list order inside the box that names a kind is taken; the
            // countdown itself never names one, so it is skipped.
            if (Math.abs(e.s - countdown.s) > 0.6 || Math.abs(e.u - countdown.u) > 0.6) continue;
            if (Math.abs(e.t - countdown.t) > 1.6) continue;
            if (kindOf(e) != null) return e;
        }
        return null;
    }

    /** "diamond", "emerald" or null, from a label in English, French, Spanish/Portuguese or German. */
    private static String kindOf(pk label) {
        String n = ChatText.strip(label.aM()).toLowerCase(Locale.ROOT);
        if (n.contains("diamond") || n.contains("diamant") || n.contains("diamante")) return "diamond";
        if (n.contains("emerald") || n.contains("emeraude") || n.contains("esmeralda")
                || n.contains("smaragd")) return "emerald";
        return null;
    }

    /** Seconds as "23s", or "m:ss" from a minute on. */
    private static String clock(int seconds) {
        // 59 gives "59s", 60 gives "1:00", 75 gives "1:15".
        return seconds >= 60
                ? (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
                : seconds + "s";
    }

    /**
     * What is already lying at this spawn point, as a suffix on the countdown.
     *
     * <p>Dropped items of the given kind are counted around the countdown's
     * position, not the player's; an empty pile gives no suffix.
     */
    private static String pile(pk countdown, zw item, String color) {
        if (countdown == null) return "";
        int count = 0;
        ave mc = ave.A();
        for (pk e : mc.f.f) {
            if (!(e instanceof uz)) continue;
            double dx = e.s - countdown.s, dz = e.u - countdown.u;
            // Positive dy means the item lies below the countdown; items above it are never
            // counted.
            double dy = countdown.t - e.t;
            // Two and a half blocks around the spawn point, and up to six
            // blocks below the countdown.
            if (dx * dx + dz * dz > PILE * PILE || dy < 0 || dy > 6) continue;
            zx stack = ((uz) e).l();
            // Stack sizes are summed, not entities: two dropped stacks of 3 and 1 show as x4.
            if (stack != null && stack.b() == item) count += stack.b;
        }
        return count > 0 ? " §7x" + color + count : "";
    }

    // ---- drawing ----

    void draw(int screenW, int screenH) {
        // The panel is drawn only when the timers are placed on the HUD.
        if (!"HUD".equals(config.timersPlace)) return;
        List<String> l = lines();
        if (l.isEmpty()) return; // nothing to say, nothing on screen
        int[] at = position(screenW, screenH, l);
        drawAt(at[0], at[1], l);
    }

    /**
     * The panel with sample rows, for the position overlay.
     *
     * @return x, y, width, height
     */
    int[] drawDemo(int screenW, int screenH) {
        List<String> l = demoLines();
        int w = width(l), h = height(l);
        // This must keep the same rules as position(), or the overlay and the real panel would sit
        // apart.
        int x = config.timersX, y = config.timersY;
        // A negative saved position means the default place.
        if (x < 0) x = 6;
        else x = Math.min(x, screenW - w);
        if (y < 0) y = screenH / 2 - h / 2;
        else y = Math.min(y, screenH - h);
        // Clamping to 0 comes after clamping to the far edge, so a panel larger than the screen
        // sits at 0.
        x = Math.max(0, x);
        y = Math.max(0, y);
        drawAt(x, y, l);
        return new int[]{x, y, w, h};
    }

    /** A sample line for every enabled timer, or a dash when none is enabled. */
    List<String> demoLines() {
        List<String> l = new ArrayList<>();
        if (config.timerDiamond) l.add(genLine("§b", "timers.diamond", "23s", config.timerCount ? " §7x§b2" : ""));
        if (config.timerEmerald) l.add(genLine("§a", "timers.emerald", "0:41", config.timerCount ? " §7x§a4" : ""));
        if (config.timerDiamondUp) l.add("§7Diamond II §e4:12");
        if (config.timerEmeraldUp) l.add("§7Emerald II §e6:30");
        if (config.timerBedGone) l.add("§7Bed Gone §e12:30");
        if (config.timerSudden) l.add("§7Sudden Death §e18:00");
        if (config.timerBorder) l.add("§7Border §e24:00");
        if (l.isEmpty()) l.add("§8-");
        return l;
    }

    /**
     * Where the panel sits, clamped to the screen: the saved position, or a
     * default at the left edge, centred vertically, when none is saved.
     */
    int[] position(int screenW, int screenH, List<String> l) {
        int w = width(l), h = height(l);
        int x = config.timersX < 0 ? 6 : Math.min(config.timersX, screenW - w);
        int y = config.timersY < 0 ? screenH / 2 - h / 2 : Math.min(config.timersY, screenH - h);
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }

    int width(List<String> l) {
        avn f = CleanFont.of("timers");
        int w = 0;
        for (String s : l) w = Math.max(w, f.a(s));
        // Scale is a percentage: text 80 wide plus 4 padding each side is 88, or 132 at 150.
        return Math.round((w + PAD * 2) * config.timersScale / 100f);
    }

    int height(List<String> l) {
        // Each row is 10 high, and the last row's 2 px of spacing is dropped: three rows give
        // 30+8-2 = 36 before scaling.
        return Math.round((l.size() * 10 + PAD * 2 - 2) * config.timersScale / 100f);
    }

    private void drawAt(int x, int y, List<String> l) {
        avn f = CleanFont.of("timers");
        float s = config.timersScale / 100f;
        int w = 0;
        for (String line : l) w = Math.max(w, f.a(line));
        bfl.E();
        bfl.b(x, y, 0);
        // Sizes below are in unscaled units; the scale here turns them into what width() and
        // height() report.
        bfl.a(s, s, 1);
        Draw.panel(w + PAD * 2, l.size() * 10 + PAD * 2 - 2, 3, 0x141418, config.timersOpacity);
        for (int i = 0; i < l.size(); i++) {
            f.a(Draw.panelText(l.get(i)), (float) PAD, (float) (PAD + i * 10), -1);
        }
        bfl.F();
    }
}
