/*
 * Decides when the /who command and the game alert are due after a Bed Wars start. Join and quit
 * lines feed the player count, the start banner sets the start time through gameStarted, and the
 * caller polls due with the current tab size. Each action comes out once per game until reset.
 * mayCommand keeps one shared clock of the last command, so every command that asks it stays a
 * second from the one before.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.List;

/**
 * The timing of a game start: {@code /who} goes out as the game starts, the alert once the
 * configured delay has passed and the tab holds everyone who joined, and commands keep a gap
 * between them so the server does not turn them away.
 */
public final class GamePlan {

    /** What is due. */
    public enum Action { WHO, ALERT }

    /** The least time between two commands we send. */
    static final long COMMAND_GAP_MS = 1000L;
    /** Someone may leave without a quit line; the alert stops waiting for the tab after this. */
    static final long TAB_WAIT_MS = 3000L;

    /** Zero until the game starts. */
    private long startedAt;
    private long alertDelay;
    /**
     * Starting one gap before zero lets the very first mayCommand pass at any now of zero or more.
     */
    private long lastCommandAt = -COMMAND_GAP_MS;
    /** Players in the game as the join and quit lines count them. */
    private int players;
    /**
     * Latches that keep due from returning either action twice in one game.
     */
    private boolean whoDone, alertDone;

    /** The count a join line gives, yourself included. */
    public void playerCount(int count) {
        players = count;
    }

    public void playerQuit() {
        // Kept from going below zero when quits outnumber counted joins.
        if (players > 0) players--;
    }

    public void gameStarted(long now) {
        // Only the first start banner counts; later ones keep the original time.
        if (startedAt == 0) startedAt = now;
    }

    public boolean started() {
        return startedAt != 0;
    }

    /** How long after the start the alert waits, in milliseconds. */
    public void alertDelay(long ms) {
        alertDelay = ms;
    }

    /** Forgets the game; the last command time stays, since the server still counts it. */
    public void reset() {
        startedAt = 0;
        players = 0;
        whoDone = false;
        alertDone = false;
    }

    /** The actions due now, each once per game; tabPlayers counts the tab, yourself included. */
    public List<Action> due(long now, int tabPlayers) {
        List<Action> out = new ArrayList<>();
        if (startedAt == 0) return out;
        // Who waits for a free command slot and takes it; if a command went out less than a second
        // ago, it is tried again on a later call.
        if (!whoDone && mayCommand(now)) {
            whoDone = true;
            out.add(Action.WHO);
        }
        // Example: start at 10000, delay 5000 and now 15500 give late 500. The alert goes out as
        // soon as the tab holds as many as the joins counted, or at late 3000 (now 18000)
        // regardless.
        long late = now - startedAt - alertDelay;
        if (!alertDone && late >= 0 && (tabPlayers >= players || late >= TAB_WAIT_MS)) {
            alertDone = true;
            out.add(Action.ALERT);
        }
        return out;
    }

    /** Whether a command may be sent now; a yes counts as sending one. */
    public boolean mayCommand(long now) {
        if (now - lastCommandAt < COMMAND_GAP_MS) return false;
        lastCommandAt = now;
        return true;
    }
}
