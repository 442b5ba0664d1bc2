package fr.elnonia.shaded.asm;

/**
 * Exception thrown when a limit has been exceeded.
 *
 * @see ComputeLimits
 */
public final class LimitExceededException extends RuntimeException {
    private static final long serialVersionUID = -1007650817078992929L;

    /**
     * Unchecked, so ComputeLimits callers need not declare it.
     */
    public LimitExceededException(final String message) {
        super(message);
    }
}
