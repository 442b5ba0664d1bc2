/*
 * Records every hook call for the agent tests. start logs the platform and hands out nine hooks,
 * each a Slot that appends to the shared CALLS list. Because CALLS and skip are static, tests
 * clear CALLS and set skip between checks.
 */
package fr.elnonia.game;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Test stand-in for the game side's AgentEntry, which the agent looks up by name: its nine hooks
 * record each call in {@link #CALLS} and answer {@link #skip}.
 */
public final class AgentEntry {

    public static final List<Object> CALLS = new ArrayList<>();
    public static boolean skip;

    private AgentEntry() {}

    public static Object[] start(String platform) {
        CALLS.add(platform);
        // Nine entries, indexes 0 to 8, cover every slot that Hooks reads.
        Object[] slots = new Object[9];
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot(i);
        return slots;
    }

    /** A hook of each type AgentEntry hands back; it records its slot and what it got. */
    private record Slot(int n) implements Runnable, BooleanSupplier, Predicate<Object>, Consumer<Object> {
        public void run() { CALLS.add(n); }
        /**
         * The tab hook records its slot and then answers skip.
         */
        public boolean getAsBoolean() { run(); return skip; }
        public boolean test(Object o) { accept(o); return skip; }
        /**
         * An array argument, as click sends, becomes a list so that CALLS compares by content: {0,
         * 5, 1, 0} at slot 5 is recorded as [5, [0, 5, 1, 0]].
         */
        public void accept(Object o) { CALLS.add(List.of(n, o instanceof Object[] a ? List.of(a) : o)); }
    }
}
