/*
 * Static dispatcher that the bytecode inserted by Agent calls; it holds the hook array the game
 * side returns and routes each call to one index of it. tick must run before any other hook does
 * anything, because every other method checks slots for null and does nothing until it is set.
 */
package fr.elnonia.agent;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * What the hooked game methods call. The first tick starts the game side and keeps the hooks it
 * hands back; each call after that goes to its slot, and a call before it does nothing.
 */
public final class Hooks {

    /** The hooks of {@code AgentEntry.start}, read by position; null until the first tick. */
    private static Object[] slots;

    private Hooks() {}

    /**
     * Hook 0, the game's tick. The game side is looked up through the game's own class loader, so
     * that it sees the game's classes wherever a launcher loads them.
     */
    public static void tick(Object minecraft, String platform) throws ReflectiveOperationException {
        if (slots == null) {
            // Class.forName with initialize true runs AgentEntry's static initializer, and start
            // is invoked statically; its result must be an Object array whose every index holds
            // the interface its caller casts to, such as a BooleanSupplier at index 2.
            slots = (Object[]) Class.forName("fr.elnonia.game.AgentEntry", true, minecraft.getClass().getClassLoader())
                    .getMethod("start", String.class).invoke(null, platform);
        }
        // Slot 0 runs on every tick, the first one included, right after start.
        run(0);
    }

    /** Hooks 3 (overlay), 4 (world load) and 8 (world pass). */
    public static void run(int slot) {
        if (slots != null) ((Runnable) slots[slot]).run();
    }

    /** Hooks 1 (chat line in) and 6 (chat line out): true skips the line. */
    @SuppressWarnings("unchecked")
    public static boolean test(int slot, Object arg) {
        return slots != null && ((Predicate<Object>) slots[slot]).test(arg);
    }

    /** Hook 2: true when the vanilla tab list is not to be drawn. */
    public static boolean tab() {
        return slots != null && ((BooleanSupplier) slots[2]).getAsBoolean();
    }

    /** Hook 5, a window click: true when the click is not to be made. */
    public static boolean click(int window, int slot, int button, int mode) {
        // The four ints are boxed into one Object array and handed to slot 5's predicate as a
        // single argument.
        return test(5, new Object[]{window, slot, button, mode});
    }

    /** Hook 7, after an entity's label or name. */
    @SuppressWarnings("unchecked")
    public static void label(Object entity) {
        if (slots != null) ((Consumer<Object>) slots[7]).accept(entity);
    }
}
