/*
 * Exercises the transformer end to end. A custom class loader defines the game's default-package
 * classes from their bytes after passing them through Agent.transform, and the test then drives
 * those classes by reflection and compares the recorded hook calls in AgentEntry.CALLS. The
 * helpers make, get and call choose constructors, fields and methods by name and by whether the
 * given arguments fit the parameter types, with primitives boxed. Both passes of the loop share
 * one game instance, so CALLS and the collected lists are cleared at the top of each pass.
 */
package fr.elnonia.agent;

import static fr.elnonia.game.AgentEntry.CALLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;

import fr.elnonia.game.AgentEntry;

/** The agent on the relocated stand-in game: its classes are loaded through the transformer. */
class AgentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh agent whose launcher
     * flags start false; that is why the platform reads "official/vanilla".
     */
    private final Agent agent = new Agent();
    private final ClassLoader game = new ClassLoader(AgentTest.class.getClassLoader()) {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // The game's classes sit in the default package; everything else is shared.
            if (name.contains(".")) return super.loadClass(name, resolve);
            // The lock and the findLoadedClass check keep a class from being defined twice, which
            // defineClass refuses.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                byte[] b = bytes(name);
                // The loader passes itself, so getCommonSuperClass reads superclasses through it;
                // a null answer means no change, and the original bytes are defined.
                byte[] t = agent.transform(this, name, null, null, b);
                return defineClass(name, t == null ? b : t, 0, t == null ? b.length : t.length);
            }
        }
    };

    @Test
    void everyHookReachesItsSlotAndSkips(@TempDir Path dir) throws Exception {
        Object mc = make("ave", dir.toFile(), new GameProfile(UUID.randomUUID(), "Me"));
        call(mc, "join", make("bde", "Hypixel", "mc.hypixel.net"));
        Object world = make("bdb");
        // Calls made before the first tick reach Hooks while slots is still null, so nothing is
        // recorded.
        call(mc, "a", world, "");
        // Nothing is started before the first tick, and the game side starts once.
        assertEquals(List.of(), CALLS);
        // The first call starts AgentEntry and records the platform and then slot 0; the second
        // adds only slot 0.
        call(mc, "s");
        call(mc, "s");
        assertEquals(List.of("official/vanilla", 0, 0), CALLS);

        Object ingame = get(mc, "q"), chat = call(ingame, "d"), tab = call(ingame, "h");
        Object line = make("fa", "hi"), board = call(world, "Z"), objective = make("auk", "list", "List");
        Object labels = make("bjl", call(mc, "af"));
        tab.getClass().getField("header").set(tab, make("fa", "Header"));
        List<?> printed = (List<?>) get(chat, "printed"), drawn = (List<?>) get(get(mc, "k"), "drawn");
        List<?> sent = (List<?>) get(get(get(mc, "h"), "a"), "sent");
        // Each pass runs every hooked path once, with the hooks answering false and then true;
        // skip decides whether each guarded method goes on.
        for (boolean skip : new boolean[]{false, true}) {
            // The player of the world loaded last, alone in it and the view.
            Object player = get(mc, "h");
            AgentEntry.skip = skip;
            CALLS.clear();
            drawn.clear();
            printed.clear();
            sent.clear();
            call(chat, "a", line);
            // When slot 1 answers true the line never reaches printed; otherwise it is stored with
            // a trailing reset code.
            assertEquals(skip ? List.of() : List.of("hi§r"), printed);
            call(tab, "a", 100, board, objective);
            // When slot 2 answers true, the original tab body, which now lives under the renamed
            // method, never runs, so nothing is drawn.
            assertEquals(skip, drawn.isEmpty());
            call(ingame, "a", 0.5f);
            // The result is null in both passes, so the difference between them shows only in
            // CALLS.
            assertNull(call(get(mc, "c"), "a", 0, 5, 1, 0, player));
            call(player, "e", "/who");
            // Two entries appear when the line goes through and none when slot 6 skips it.
            assertEquals(skip ? 0 : 2, sent.size());
            call(labels, "b", player, 0.0, 0.0, 0.0);
            call(labels, "a", player, "Me", 0.0, 0.0, 0.0, 64);
            call(get(mc, "entityRenderer"), "a", 2, 0.5f, 0L);
            // A fresh world is loaded last, so each pass ends with slot 4, and the next pass reads
            // that world's player.
            call(mc, "a", make("bdb"), "");
            // Expected order: slot 1 with the line, 2, 3, slot 5 with the four click ints turned
            // into a list by Slot.accept, 6 with the command, 7 twice for the same player, 8, then
            // 4.
            assertEquals(List.of(List.of(1, line), 2, 3, List.of(5, List.of(0, 5, 1, 0)), List.of(6, "/who"),
                    List.of(7, player), List.of(7, player), 8, 4), CALLS);
        }
        // The vanilla tab stays callable under its name plus $lookout, past the hook.
        CALLS.clear();
        drawn.clear();
        // Calling the renamed original directly goes past no hook, so CALLS stays empty and the
        // tab is drawn whatever skip was left at.
        call(tab, "a$lookout", 100, board, objective);
        assertEquals(List.of(), CALLS);
        assertFalse(drawn.isEmpty());
    }

    @Test
    void leavesOtherClassesAsTheyAre() {
        // A class outside every scheme comes back as null, which means unchanged.
        assertNull(agent.transform(game, "eu", null, null, bytes("eu")));
        // A hooked class that cannot be read is loaded as it came.
        assertNull(agent.transform(game, "avt", null, null, Arrays.copyOf(bytes("avt"), 40)));
    }

    /**
     * Reads the raw class bytes through the game loader, which finds them as resources through its
     * parent.
     */
    private byte[] bytes(String name) {
        try (InputStream in = game.getResourceAsStream(name + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object make(String name, Object... args) throws ReflectiveOperationException {
        // The first constructor returned whose parameters fit is used, so two overloads that both
        // accept the arguments are decided by that order.
        for (Constructor<?> c : game.loadClass(name).getDeclaredConstructors()) {
            if (fits(c, args)) return c.newInstance(args);
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(Object target, String field) throws ReflectiveOperationException {
        return target.getClass().getField(field).get(target);
    }

    /** Calls the method of that name, in the class or above, whose parameters take these arguments. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Walks up through the superclasses so inherited and private methods are found too;
        // setAccessible opens the ones that are not public.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m, args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Executable e, Object[] args) {
        Class<?>[] types = e.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            // wrap turns a primitive parameter type into its box, so an Integer fits an int
            // parameter; a null argument never fits, because isInstance is false for null.
            if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) return false;
        }
        return true;
    }
}
