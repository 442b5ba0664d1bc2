/*
 * Creates one LookoutGame for the given platform, with its data under config/lookout in the
 * directory held by ave.A().v. Its handlers are handed back as plain functional objects in one
 * Object array.
 */
package fr.elnonia.game;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import unnamed.ave;
import unnamed.eu;

/**
 * Wires the agent entry points to a {@link LookoutGame}.
 */
public final class AgentEntry {

    private AgentEntry() {}

    public static Object[] start(String platform) {
        LookoutGame game = new LookoutGame(new File(ave.A().v, "config/lookout"), platform);

        Runnable onTick = game::onTick;
        Predicate<Object> onChatRelease = o -> o instanceof eu && game.onChat((eu) o);
        BooleanSupplier renderTab = game::renderTab;
        Runnable renderHotbar = game::renderHud;
        Runnable onWorldLoad = game::onWorldChange;
        // The argument must be an Object array holding at least four Integers; any other shape
        // fails with a cast or index exception.
        Predicate<Object> onWindowClick = args -> {
            Object[] a = (Object[]) args;
            return game.windowClick((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
        };
        System.out.println("[Lookout] 1.0.1 ready on " + platform + " (backend " + game.backend() + ")");
        Predicate<Object> onCommand = msg -> msg instanceof String && game.onCommand((String) msg);
        Consumer<Object> afterLabel = game::afterLabel;

        Runnable renderLevel = game::renderWorld;
        // Callers pick each handler by its position, so this order is part of the contract.
        return new Object[]{onTick, onChatRelease, renderTab, renderHotbar,
                onWorldLoad, onWindowClick, onCommand, afterLabel, renderLevel};
    }
}
