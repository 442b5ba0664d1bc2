/*
 * Keeps the current party members from Hypixel party chat. line strips codes and tests the forms
 * in turn: a join, or joining someone's party, adds a name; a leave or removal drops one; a member
 * list adds each listed name; the end of the party clears all. Members live in one map keyed by
 * lower-case name, so any spelling finds a player while members shows the spelling last seen.
 */
package fr.elnonia.core.chat;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The members of your Hypixel party, followed from the party chat lines. Names keep the spelling
 * the server used; lookups ignore case.
 */
public final class PartyTracker {
    /** An optional rank, then the name: "[MVP+] Steve" or "Steve". */
    private static final String NAME = "(?:\\[[^\\]]+\\] )?(\\w{1,16})";
    /**
     * "[MVP+] Steve joined the party." adds Steve.
     */
    private static final Pattern JOINED = Pattern.compile("^" + NAME + " joined the party\\.$");
    /**
     * Joining another player's party adds its leader.
     */
    private static final Pattern JOINED_THEIRS = Pattern.compile("^You have joined " + NAME + "'s party!$");
    private static final Pattern LEFT = Pattern.compile("^" + NAME
            + " (?:has left the party\\.|has been removed from the party\\.|was removed from your party .+)$");
    /**
     * Each of these lines adds its names without clearing first, so the map grows across the lines
     * of one /party list.
     */
    private static final Pattern LIST = Pattern.compile(
            "^(?:You'll be partying with|Party Leader|Party Moderators|Party Members): (.+)$");
    /**
     * In each of these the party is gone for you, so every member is forgotten.
     */
    private static final Pattern ENDED = Pattern.compile("^(?:You left the party\\."
            + "|You are not currently in a party\\.|The party was disbanded .+|.+ has disbanded the party!"
            + "|You have been kicked from the party .+)$");
    /**
     * Matched whole against each list entry, so an entry holding more than a rank and a name is
     * skipped.
     */
    private static final Pattern LISTED = Pattern.compile(NAME);

    private final Map<String, String> members = new LinkedHashMap<>();

    /** Reads one chat line (codes allowed); lines about anything else change nothing. */
    public void line(String chat) {
        String t = ChatText.strip(chat).trim();
        Matcher m;
        if ((m = JOINED.matcher(t)).matches() || (m = JOINED_THEIRS.matcher(t)).matches()) {
            add(m.group(1));
        } else if ((m = LEFT.matcher(t)).matches()) {
            // Removal goes through the lower-case key, so the spelling in the line need not match
            // the stored one.
            members.remove(m.group(1).toLowerCase(Locale.ROOT));
        } else if ((m = LIST.matcher(t)).matches()) {
            // "A, [VIP] B" after "partying with"; "[MVP+] A ● B ●" in the /party list.
            for (String part : m.group(1).split(", | ● ?")) {
                // Example: "[MVP+] A ● B ●" splits into "[MVP+] A" and "B"; split drops the empty
                // piece after the last dot.
                Matcher n = LISTED.matcher(part.trim());
                if (n.matches()) add(n.group(1));
            }
        } else if (ENDED.matcher(t).matches()) {
            members.clear();
        }
    }

    private void add(String name) {
        // A name seen again replaces the stored spelling but keeps its place in the order.
        members.put(name.toLowerCase(Locale.ROOT), name);
    }

    public Collection<String> members() {
        // A view backed by the map, so it changes as lines come in.
        return members.values();
    }

    public boolean contains(String name) {
        // null gives false.
        return name != null && members.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public boolean inParty() {
        return !members.isEmpty();
    }
}
