// Stands in for Minecraft 1.8.9 (net.minecraft.client.main.Main) in the game stand-in; never shipped.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.auk;
import unnamed.aul;
import unnamed.aum;
import unnamed.auo;
import unnamed.ave;
import unnamed.avn;
import unnamed.avr;
import unnamed.awv;
import unnamed.axu;
import unnamed.ayr;
import unnamed.bcy;
import unnamed.bdb;
import unnamed.bdc;
import unnamed.bde;
import unnamed.bex;
import unnamed.fa;
import unnamed.oq;
import unnamed.pr;
import unnamed.um;
import unnamed.xo;
import unnamed.yj;
import unnamed.zw;
import unnamed.zx;
import unnamed.zy;

/**
 * The game's start: makes the client from {@code --gameDir}, {@code --username} and
 * {@code --uuid}, ticks once (the title screen), then plays the host's part from standard input,
 * one event a line; words are split at spaces, "quoted" text may hold spaces or be empty, and
 * TEXT is the rest of the line. Blank lines and lines starting with # are skipped.
 * <pre>
 * join ADDRESS                       connect to a server and enter its first world
 * world                              enter a new world (its scoreboard and entities start empty)
 * tab add NAME UUID PING [PREFIX]    a tab-list player, on a team of their own with that prefix
 * tab remove NAME
 * tab header|footer TEXT             the tab list's header or footer (§ codes); none without TEXT
 * sidebar [TITLE LINE...]            the sidebar, lines from the top; no title takes it away
 * chat TEXT                          a chat line from the server (§ codes)
 * say TEXT                           the player types a chat line or command and presses Enter
 * press KEY | hold KEY | release KEY a key by LWJGL name (TAB, RCONTROL, ESCAPE...) or code
 * type TEXT                          characters typed
 * click X Y [BUTTON]                 a click on the open screen, at a place draw gives
 * drag X1 Y1 X2 Y2 [BUTTON]          a press at the first place, a move to the second, the release
 * wheel N                            the mouse wheel turned by N
 * tick [N]                           N ticks (1)
 * wait MS                            time passes, twenty ticks a second
 * frame                              draws a frame (HUD, the tab list while TAB is held, the screen)
 * open TITLE SIZE [SLOT=ITEM...]     the server opens a chest window
 * slot N [BUTTON [MODE]]             a click on slot N of the open window
 * spawn player|stand NAME X Y Z [HEALTH [ARMOUR...]]   armour by item name, helmet first, - for none
 * quit
 * </pre>
 * Input (say, press, hold, release, type, click, drag, wheel) ends with a tick, since the game reads
 * input in its tick. It prints each line ({@code > }), {@code screen} and the class of each screen
 * as it opens ({@code none} as it closes), and after the line what the player saw and the server
 * got: {@code draw} (one line per row of text drawn, by y, each string after its x), {@code chat}
 * (lines shown), {@code sound} and {@code send} (packets to the server).
 */
public final class Main {

    /** A word, or a quoted text that may hold spaces or be empty. */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private static ave mc;
    private static int windows;

    /**
     * Unlike the game's Main, which hands control to the client's own loop after reading its
     * options, this runs no loop of its own: the client ticks only when a script line asks, and
     * the process ends at end of input or once the client stops running.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        String dir = ".", name = "Player", id = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) dir = args[i + 1];
            else if (args[i].equals("--username")) name = args[i + 1];
            else if (args[i].equals("--uuid")) id = args[i + 1];
        }
        // The launcher gives the uuid without dashes.
        UUID uuid = id == null ? UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))
                : UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        // The game prints nothing when a screen opens; this subclass reports each change so the
        // script's output shows it.
        mc = new ave(new File(dir), new GameProfile(uuid, name)) {
            @Override
            public void a(axu screen) {
                super.a(screen);
                System.out.println("screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            }
        };
        mc.s();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; mc.running && (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            List<String> a = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(line); m.find(); ) a.add(m.group(1) != null ? m.group(1) : m.group(2));
            String rest = line.trim().substring(a.get(0).length()).trim();
            switch (a.get(0)) {
                case "join":
                    mc.join(new bde(a.get(1), a.get(1)));
                    mc.a(new bdb(), "");
                    break;
                case "world": mc.a(new bdb(), ""); break;
                case "tab": tab(a, rest); break;
                case "sidebar": sidebar(a); break;
                case "chat": mc.u().chat(new fa(rest)); break;
                case "say":
                    mc.a(new awv(rest));
                    key(Keyboard.KEY_RETURN, true);
                    key(Keyboard.KEY_RETURN, false);
                    break;
                case "hold": key(code(a.get(1)), true); break;
                case "release": key(code(a.get(1)), false); break;
                case "press":
                    key(code(a.get(1)), true);
                    key(code(a.get(1)), false);
                    break;
                case "type":
                    for (char c : rest.toCharArray()) Keyboard.events.add(new int[]{0, c, 1});
                    mc.s();
                    break;
                case "click": click(Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)), a.size() > 3 ? Integer.parseInt(a.get(3)) : 0); break;
                case "drag": drag(Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)), Integer.parseInt(a.get(3)), Integer.parseInt(a.get(4)), a.size() > 5 ? Integer.parseInt(a.get(5)) : 0); break;
                case "wheel":
                    Mouse.events.add(new int[]{-1, 0, Mouse.getX(), Mouse.getY(), Integer.parseInt(a.get(1))});
                    mc.s();
                    break;
                case "tick": for (int n = a.size() > 1 ? Integer.parseInt(a.get(1)) : 1; n > 0; n--) mc.s(); break;
                case "wait":
                    // Time passes as in the game: twenty ticks a second.
                    for (long end = System.currentTimeMillis() + Long.parseLong(a.get(1)); System.currentTimeMillis() < end; ) {
                        // Ticks and sleeps in turn, so ticks run a little slower than twenty a
                        // second, because each tick's own time adds to the 50 ms sleep; the game's
                        // timer instead makes up missed ticks.
                        mc.s();
                        Thread.sleep(50);
                    }
                    break;
                // Frames are drawn only here, not on every pass of a loop as in the game, so
                // nothing is rendered between frame lines.
                case "frame": mc.entityRenderer.a(1, System.nanoTime()); break;
                case "open": open(a); break;
                case "slot":
                    int slot = Integer.parseInt(a.get(1));
                    ((ayr) mc.m).a(mc.h.bk.a(slot), slot, a.size() > 2 ? Integer.parseInt(a.get(2)) : 0, a.size() > 3 ? Integer.parseInt(a.get(3)) : 0);
                    break;
                case "spawn": spawn(a); break;
                case "quit": mc.m(); break;
                default: System.out.println("? unknown event: " + a.get(0));
            }
            report();
        }
        System.exit(0);
    }

    /**
     * {@code tab add <name> <uuid> <ping> [<team prefix>]}, {@code tab remove <name>} or
     * {@code tab header|footer [<text>]}.
     */
    private static void tab(List<String> a, String rest) {
        if (a.get(1).equals("header") || a.get(1).equals("footer")) {
            // The game keeps the server's header and footer on the tab list, an empty one as none.
            String text = rest.substring(6).trim();
            if (a.get(1).equals("header")) mc.q.h().header = text.isEmpty() ? null : new fa(text);
            else mc.q.h().footer = text.isEmpty() ? null : new fa(text);
            return;
        }
        auo board = mc.f.Z();
        if (a.get(1).equals("remove")) {
            mc.u().players.values().removeIf(p -> p.a().getName().equals(a.get(2)));
            board.teams.remove(a.get(2));
            return;
        }
        UUID uuid = UUID.fromString(a.get(3));
        bdc info = new bdc(new GameProfile(uuid, a.get(2)));
        info.ping = Integer.parseInt(a.get(4));
        mc.u().players.put(uuid, info);
        aul team = new aul(a.get(2));
        team.prefix = a.size() > 5 ? a.get(5) : "";
        board.teams.put(a.get(2), team);
    }

    /** {@code sidebar [<title> <line>...]}: lines from the top; no title takes the sidebar away. */
    private static void sidebar(List<String> a) {
        auo board = mc.f.Z();
        if (board.slots[1] != null) for (Map<auk, aum> s : board.scores.values()) s.remove(board.slots[1]);
        board.slots[1] = a.size() > 1 ? new auk("sidebar", a.get(1)) : null;
        for (int i = 2; i < a.size(); i++) board.c(a.get(i)).put(board.slots[1], new aum(a.get(i), a.size() - i));
    }

    /** A key goes down or up, then a tick reads its event (the game reads input in its tick). */
    private static void key(int code, boolean down) throws Exception {
        Keyboard.down[code] = down;
        Keyboard.events.add(new int[]{code, 0, down ? 1 : 0});
        mc.s();
    }

    /** A key by its LWJGL name ("TAB", "RCONTROL") or its code. */
    private static int code(String key) throws ReflectiveOperationException {
        return key.matches("\\d+") ? Integer.parseInt(key) : Keyboard.class.getField("KEY_" + key).getInt(null);
    }

    /** A click at a point of the screen, in GUI pixels as {@code draw} gives them. */
    private static void click(int x, int y, int button) throws Exception {
        int scale = new avr(mc).e(), wx = x * scale, wy = mc.e - (y + 1) * scale;
        Mouse.events.add(new int[]{button, 1, wx, wy, 0});
        Mouse.events.add(new int[]{button, 0, wx, wy, 0});
        mc.s();
    }

    /** A press at one point of the screen, a move to another with the button held, and the release there. */
    private static void drag(int x1, int y1, int x2, int y2, int button) throws Exception {
        int scale = new avr(mc).e();
        Mouse.events.add(new int[]{button, 1, x1 * scale, mc.e - (y1 + 1) * scale, 0});
        Mouse.events.add(new int[]{-1, 0, x2 * scale, mc.e - (y2 + 1) * scale, 0});
        Mouse.events.add(new int[]{button, 0, x2 * scale, mc.e - (y2 + 1) * scale, 0});
        mc.s();
    }

    /** {@code open <title> <size> [<slot>=<item name>...]}: the server opens a chest window. */
    private static void open(List<String> a) {
        oq chest = new oq(a.get(1), true, Integer.parseInt(a.get(2)));
        for (String item : a.subList(3, a.size())) {
            int eq = item.indexOf('=');
            chest.items[Integer.parseInt(item.substring(0, eq))] = new zx(new zw(item.substring(eq + 1), 64));
        }
        xo container = new xo(mc.h.bi, chest, ++windows);
        mc.h.bk = container;
        mc.a(new ayr(container));
    }

    /**
     * {@code spawn player|stand <name> <x> <y> <z> [<health> [<armour>...]]}: the armour (a
     * player's) by item name, helmet first, "-" for none. A player takes the uuid the tab list
     * has for the name.
     */
    private static void spawn(List<String> a) throws IllegalAccessException {
        pr e;
        if (a.get(1).equals("stand")) {
            e = new um(mc.f);
            e.customName = a.get(2);
            e.alwaysShowName = true;
        } else {
            bdc info = mc.u().d().stream().filter(p -> p.a().getName().equals(a.get(2))).findFirst().orElse(null);
            bex p = new bex(mc.f, info != null ? info.a() : new GameProfile(UUID.randomUUID(), a.get(2)));
            for (int i = 7; i < a.size(); i++) p.bi.b[10 - i] = armour(a.get(i));
            e = p;
        }
        e.s = e.P = Double.parseDouble(a.get(3));
        e.t = e.Q = Double.parseDouble(a.get(4));
        e.u = e.R = Double.parseDouble(a.get(5));
        if (a.size() > 6) e.health = Float.parseFloat(a.get(6));
        mc.f.d(e);
    }

    /** The game's armour item of that name, or null. */
    private static zx armour(String name) throws IllegalAccessException {
        for (java.lang.reflect.Field f : zy.class.getFields()) {
            Object item = f.get(null);
            if (item instanceof yj && ((yj) item).name.equals(name)) return new zx((yj) item);
        }
        return null;
    }

    /** Prints, and empties, what the game recorded since the last line. */
    private static void report() {
        avn font = mc.k;
        Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
        for (int i = 0; i < font.drawn.size(); i++) {
            rows.computeIfAbsent(font.at.get(i)[1], y -> new TreeMap<>()).merge(font.at.get(i)[0], font.drawn.get(i), String::concat);
        }
        rows.forEach((y, row) -> {
            StringBuilder s = new StringBuilder("draw " + y + ":");
            row.forEach((x, text) -> s.append(" [").append(x).append("] ").append(text));
            System.out.println(s);
        });
        font.drawn.clear();
        font.at.clear();
        List<String> chat = mc.q.d().printed;
        chat.forEach(line -> System.out.println("chat " + line));
        chat.clear();
        mc.W().played.forEach(sound -> System.out.println("sound " + sound));
        mc.W().played.clear();
        bcy net = mc.u();
        if (net != null) {
            net.sent.forEach(packet -> System.out.println("send " + packet));
            net.sent.clear();
        }
    }
}
