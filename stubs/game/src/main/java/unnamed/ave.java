// Stands in for Minecraft 1.8.9 (Minecraft) in the game stand-in; never shipped.
package unnamed;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import org.lwjgl.input.Keyboard;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

/**
 * The game. The host creates it, joins a server, loads worlds, and then calls the tick
 * ({@link #s()}) and draws frames ({@code entityRenderer}) while feeding it input.
 */
public class ave {

    private static ave instance;

    /** The game directory. */
    public final File v;
    public final GameProfile profile;
    private final Thread thread = Thread.currentThread();
    /** Window size, in pixels. */
    public int d = 854, e = 480;
    public final avh t = new avh();
    public final avn k;
    public final avo q;
    public final bfk entityRenderer = new bfk(this);
    public bdb f;
    public bew h;
    public axu m;
    /** What the crosshair points at, or null. */
    public auh s;
    public bda c;
    public bde server;
    private pk view;
    public boolean running = true;
    private final biu renderManager = new biu(this);
    private final bjh renderItem = new bjh();
    private final bmj textures = new bmj();
    private final bpz sounds = new bpz();
    private final bnp skins = new bnp();
    private final bfw framebuffer;
    private final MinecraftSessionService sessions = new MinecraftSessionService() {};
    private final Queue<FutureTask<Object>> tasks = new ConcurrentLinkedQueue<>();

    public ave(File gameDir, GameProfile profile) {
        instance = this;
        v = gameDir;
        this.profile = profile;
        k = new avn(t, new jy("textures/font/ascii.png"), textures, false);
        q = new avo(this);
        framebuffer = new bfw(d, e, true);
    }

    public static ave A() { return instance; }

    /** Whether the overlay shows (F1 not pressed). */
    public static boolean v() { return instance == null || !instance.t.hideGUI; }

    public bde D() { return server; }

    public bmj P() { return textures; }

    public bpz W() { return sounds; }

    public MinecraftSessionService aa() { return sessions; }

    public bnp ab() { return skins; }

    public pk ac() { return view; }

    public biu af() { return renderManager; }

    public bjh ag() { return renderItem; }

    public bfw b() { return framebuffer; }

    public bcy u() { return h == null ? null : h.a; }

    public void m() { running = false; }

    /** Runs the task on the game thread: now if called there, else at the next tick. */
    public ListenableFuture<Object> a(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
            return Futures.immediateFuture(null);
        }
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        tasks.add(future);
        return future;
    }

    /** Opens a screen, closing the one open; null closes. */
    public void a(axu screen) {
        // A null screen only closes here; Minecraft opens the main menu instead when no world is
        // loaded, and the game-over screen when the player is dead.
        if (m != null) m.m();
        m = screen;
        if (screen != null) {
            avr res = new avr(this);
            screen.a(this, res.a(), res.b());
        }
    }

    /** Connects to a server: the connection and controller the next world's player gets. */
    public void join(bde server) {
        this.server = server;
        c = new bda(this, new bcy(this));
    }

    /** Enters a world (null leaves): a new player for it, who is also the view. */
    public void a(bdb world, String loadingMessage) {
        // The loading message is ignored here; Minecraft shows it on its loading screen while the
        // world is set up.
        f = world;
        h = world == null ? null : c.a(world);
        view = h;
        if (world != null) world.d(h);
    }

    /**
     * The tick: scheduled tasks, then the open screen takes the input and ticks; without a
     * screen, the chat and command keys open the chat.
     */
    public void s() throws IOException {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (m != null) m.p();
        if (m != null) m.e();
        while (m == null && Keyboard.next()) {
            if (!Keyboard.getEventKeyState()) continue;
            if (Keyboard.getEventKey() == t.ak.key) a(new awv());
            else if (Keyboard.getEventKey() == t.am.key) a(new awv("/"));
        }
    }
}
