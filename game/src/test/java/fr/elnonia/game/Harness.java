/*
 * Builds one test game per instance. It starts the shared services once, makes a fresh game folder
 * holding the given config files, clears the keyboard state, creates the game client and starts
 * Lookout, which returns an array of hook objects indexed by slot. Each method then drives one
 * event by calling the hook for that slot. Where a hook returns false, the game's own path runs
 * instead, so a test sees both what Lookout took and what passed through. The constructor must
 * finish before any other call, since it also runs the first tick.
 */
package fr.elnonia.game;

import com.mojang.authlib.GameProfile;
import fr.elnonia.stubs.services.Services;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.input.Keyboard;

import unnamed.auk;
import unnamed.aul;
import unnamed.aum;
import unnamed.auo;
import unnamed.ave;
import unnamed.awv;
import unnamed.axu;
import unnamed.ayr;
import unnamed.bdb;
import unnamed.bdc;
import unnamed.bde;
import unnamed.bex;
import unnamed.fa;
import unnamed.oq;
import unnamed.pk;
import unnamed.pr;
import unnamed.xo;
import unnamed.zw;
import unnamed.zx;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in game (stubs/game) with Lookout started on it as the agent starts it, for tests:
 * {@link AgentEntry#start} on the first tick, then each hook called where the agent's transformer
 * puts it, with the stand-in services (stubs/services, players.json) answering the API calls. The
 * player is Steve of players.json. One harness per test; the services start once per JVM.
 */
final class Harness {
    /**
     * Fixed uuids the tests pass to tab and spawn; STEVE is also the profile the client is built
     * with, so it is the local player.
     */
    static final String STEVE = "b372205d-f621-4f03-8dd1-3d684bae4b46";
    static final String ALEX = "ccb89b68-9a04-441f-a71e-c118045f743e";
    static final String MARROWIND = "cd269eea-c1cf-4299-bb5e-7bb89856e1ae";
    /** A config past the first run, so no wizard opens. */
    static final String DONE = "{\"wizardDone\": true}";

    /**
     * Set by the first harness and shared by every later one in the JVM; nothing here closes it,
     * so all tests talk to the same running services and whatever state they keep.
     */
    private static Closeable services;

    /**
     * Built in the constructor; tests also read its fields directly, such as the open screen in m.
     */
    final ave mc;
    /** The config folder, {@code <gameDir>/config/lookout}. */
    final Path dir;
    /**
     * What AgentEntry.start returned, one object per slot, cast at each use: Runnable for 0, 3, 4
     * and 8, Predicate for 1, 5 and 6, BooleanSupplier for 2, Consumer for 7; a slot holding
     * another type fails with ClassCastException at the call.
     */
    private final Object[] hooks;

    /**
     * A game in a new game folder whose config folder holds this config file (JSON; null for
     * none, a first run) and the other files given (name, then content), Lookout started on it,
     * and no key held.
     */
    Harness(String config, String... files) throws Exception {
        // The null check runs inside the class lock, so the services start exactly once even if
        // harnesses are built from several threads.
        synchronized (Harness.class) {
            // The work folder must be the one the surefire argLine points the JVM at.
            if (services == null) services = Services.start(Paths.get("../stubs/services/players.json"), Paths.get("target/services"));
        }
        // Each harness gets its own temp folder under target/games, so files one test writes never
        // reach another test's config folder; nothing here deletes them.
        Path game = Files.createTempDirectory(Files.createDirectories(Paths.get("target/games")), "game");
        dir = Files.createDirectories(game.resolve("config/lookout"));
        if (config != null) Files.writeString(dir.resolve("lookout-config.json"), config);
        // files alternates name and content, e.g. ("lookout-keys.json", "{...}") writes one file;
        // an odd count throws on the last name's missing content.
        for (int i = 0; i < files.length; i += 2) Files.writeString(dir.resolve(files[i]), files[i + 1]);
        // The key state is static and shared by all harnesses, so it is reset here; otherwise a
        // key left down by one test would still be down in the next.
        Arrays.fill(Keyboard.down, false);
        Keyboard.events.clear();
        mc = new ave(game.toFile(), new GameProfile(UUID.fromString(STEVE), "Steve"));
        // Lookout starts only after the client exists, because its hooks act on that game.
        hooks = AgentEntry.start("official/vanilla");
        // One tick before returning, so whatever Lookout does on its first tick is done before the
        // test's first event.
        tick();
    }

    /** Connects to the server and enters its first world. */
    Harness join(String address) {
        // The server entry gets the address for both of its values; world() then runs hook 4 on
        // the fresh world, as a real join would.
        mc.join(new bde(address, address));
        world();
        return this;
    }

    /** A new world (hook 4 after it loads): its scoreboard and entities start empty. */
    void world() {
        // The new world is set first so that hook 4, run next, sees it and not the previous one.
        mc.a(new bdb(), "");
        ((Runnable) hooks[4]).run();
    }

    /** One game tick: hook 0, then the game's own (tasks queued from other threads, screens, keys). */
    void tick() throws Exception {
        ((Runnable) hooks[0]).run();
        mc.s();
    }

    /** Ticks, 10 ms apart, until the condition holds; fails after ten seconds. */
    void until(String what, BooleanSupplier done) throws Exception {
        // The condition is checked before each tick, so one already true returns without ticking;
        // the deadline check comes after it, so a condition met on the last look still passes.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("never: " + what);
            tick();
        }
    }

    /** A chat line from the server (hook 1); true when Lookout hid it, else the chat shows it. */
    boolean chat(String line) {
        // The component is new and the caller never sees it; use the other overload to inspect it
        // afterwards.
        return chat(new fa(line));
    }

    /** The same for a line whose component the caller keeps, to read what Lookout set on it. */
    boolean chat(fa line) {
        // Hook 1 sees the line first, and only a line it does not hide is handed on for the chat
        // to show.
        boolean hidden = test(1, line);
        if (!hidden) mc.u().chat(line);
        return hidden;
    }

    /**
     * The player types a chat line or command and presses Enter (hook 6 as it is sent); true when
     * Lookout took it, else it goes to the server. The chat closes after it, as the game's does.
     */
    boolean say(String line) {
        // The chat screen is open with the text while hook 6 decides; a line it does not take then
        // goes the game's way and shows in sent() as "chat <line>".
        mc.a(new awv(line));
        boolean handled = test(6, line);
        if (!handled) mc.h.e(line);
        // The chat screen is closed whether or not Lookout took the line.
        mc.a((axu) null);
        return handled;
    }

    /** A tab-list player on a team of their own with that prefix. */
    void tab(String name, String uuid, String prefix) {
        // The entry gets ping 50 and is keyed by its profile id, so a later call with the same
        // uuid replaces it; a team with the same name is replaced too.
        bdc info = new bdc(new GameProfile(UUID.fromString(uuid), name));
        info.ping = 50;
        mc.u().players.put(info.a().getId(), info);
        aul team = new aul(name);
        team.prefix = prefix;
        mc.f.Z().teams.put(name, team);
    }

    /** The sidebar: its title and lines from the top. */
    void sidebar(String title, String... lines) {
        auo board = mc.f.Z();
        // Each line's score is lines.length - i, so the first line scores highest and sorts to the
        // top: with three lines the scores are 3, 2, 1.
        board.slots[1] = new auk("sidebar", title);
        for (int i = 0; i < lines.length; i++) board.c(lines[i]).put(board.slots[1], new aum(lines[i], lines.length - i));
    }

    /** A key goes down or up, then a tick reads it. */
    void key(int code, boolean down) throws Exception {
        Keyboard.down[code] = down;
        // The key is set in the held state and also queued as an event whose last element is 1 for
        // down and 0 for up, so the next tick sees the change either way.
        Keyboard.events.add(new int[]{code, 0, down ? 1 : 0});
        tick();
    }

    /** Hook 2, the vanilla tab list about to draw: true when Lookout draws in its place. */
    boolean tabReplaced() {
        return ((BooleanSupplier) hooks[2]).getAsBoolean();
    }

    /**
     * Draws a frame and returns the strings drawn: the world pass (the game's name labels, hook 7
     * after each, hook 8 at its end), the HUD's end (hook 3), then the open screen.
     */
    @SuppressWarnings("unchecked")
    List<String> frame() {
        // Cleared first so that the copy returned holds only this frame's strings.
        mc.k.drawn.clear();
        mc.entityRenderer.b(1, System.nanoTime());
        // Iterates a copy, so a hook that adds or removes entities cannot break the loop; only pr
        // instances other than mc.ac() reach hook 7.
        for (pk e : new ArrayList<>(mc.f.f)) if (e instanceof pr && e != mc.ac()) ((Consumer<Object>) hooks[7]).accept(e);
        ((Runnable) hooks[8]).run();
        ((Runnable) hooks[3]).run();
        // Without an open screen this step draws nothing.
        if (mc.m != null) mc.m.a(0, 0, 1);
        // A copy, so the next frame's clear leaves the returned list intact.
        return new ArrayList<>(mc.k.drawn);
    }

    /** The server opens a chest window with these items in its first slots. */
    void open(String title, int size, String... items) {
        oq chest = new oq(title, true, size);
        // Items fill slots 0 upward, each as a stack of 64.
        for (int i = 0; i < items.length; i++) chest.items[i] = new zx(new zw(items[i], 64));
        // The window is stored on the player before its screen opens, and click() later reads the
        // window id from that same stored window.
        mc.h.bk = new xo(mc.h.bi, chest, 1);
        mc.a(new ayr((xo) mc.h.bk));
    }

    /** A click on a slot of the open window (hook 5); true when Lookout sent it, else the game does. */
    boolean click(int slot, int button, int mode) {
        // Window id, slot, button and mode go to hook 5 as one array in that order; if it returns
        // false, the same values go the game's way.
        boolean sent = test(5, new Object[]{mc.h.bk.d, slot, button, mode});
        if (!sent) mc.c.a(mc.h.bk.d, slot, button, mode, mc.h);
        return sent;
    }

    /** Another player in the world, by the name and uuid the tab list has, at x y z. */
    bex spawn(String name, String uuid, double x, double y, double z) {
        bex p = new bex(mc.f, new GameProfile(UUID.fromString(uuid), name));
        p.s = p.P = x;
        p.t = p.Q = y;
        p.u = p.R = z;
        // The fields are set before the entity enters the world list, which frame() walks to call
        // hook 7.
        mc.f.d(p);
        return p;
    }

    /** The chat lines shown so far, with their codes. */
    List<String> printed() {
        return mc.q.d().printed;
    }

    /** What the client sent to the server so far: "chat /who", "click window=1 slot=0 ...". */
    List<String> sent() {
        List<String> out = new ArrayList<>();
        // Each packet's toString is the form the tests match, e.g. "chat /who"; the list is a
        // fresh copy.
        mc.u().sent.forEach(p -> out.add(p.toString()));
        return out;
    }

    /** The sounds played so far. */
    List<String> played() {
        return mc.W().played;
    }

    @SuppressWarnings("unchecked")
    private boolean test(int slot, Object arg) {
        // Every Predicate slot goes through here; the cast is unchecked, so a slot holding another
        // type fails only at the test call.
        return ((Predicate<Object>) hooks[slot]).test(arg);
    }
}
