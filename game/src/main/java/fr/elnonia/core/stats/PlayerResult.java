/*
 * Wraps one player's lookup answer, and its status string decides whether stats may be read.
 * Callers test isOk before touching stats. unavailable builds the same shape locally for lookups
 * that never got an answer.
 */
package fr.elnonia.core.stats;

/**
 * One player's answer from {@code POST /v1/players}, read with Gson; the field names are the
 * JSON names.
 *
 * <p>The response maps each requested uuid, exactly as it was sent, to one of these:</p>
 * <pre>
 * {"players": {
 *   "&lt;uuid&gt;": {"status": "ok", "stats": { ...{@link BedwarsStats}... }},
 *   "&lt;uuid&gt;": {"status": "not_found"},
 *   "&lt;uuid&gt;": {"status": "unavailable", "reason": "rate_limited" | "offline" | "upstream_error"}
 * }}
 * </pre>
 * <p>{@code not_found} means no such player has ever played, which is what a nick looks like.</p>
 */
public final class PlayerResult {

    /** ok, not_found or unavailable. */
    public String status;
    /** Why the stats are unavailable; set only with that status. */
    public String reason;
    /** Set only when the status is ok. */
    public BedwarsStats stats;

    /** A placeholder for a lookup that got no answer, e.g. unavailable("rate_limited"). */
    public static PlayerResult unavailable(String reason) {
        // Built without stats, so isOk and isNotFound are both false for it.
        PlayerResult r = new PlayerResult();
        r.status = "unavailable";
        r.reason = reason;
        return r;
    }

    public boolean isOk() {
        // The constant comes first, so a null status reads as not ok instead of throwing.
        return "ok".equals(status);
    }

    public boolean isNotFound() {
        return "not_found".equals(status);
    }
}
