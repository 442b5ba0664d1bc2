package fr.elnonia.shaded.asm;

/**
 * Limits on the bytes allocated and the operations performed during a computation.
 */
final class ComputeLimits {
    // The size of an int array with zero elements (to deduct it from the number of allocated bytes).
    private static final int ARRAY_HEADER_BYTES = 16;

    /**
     * Only checkNewIntArray lowers this.
     */
    private int remainingBytes;

    private long remainingOperations;

    /**
     * Create a new ComputeLimits instance with the given maximum number of allocated bytes and of operations.
     *
     * @param maxBytes the maximum number of bytes that may be allocated
     * @param maxOperations the maximum number of operations that may be performed
     */
    ComputeLimits(final int maxBytes, final long maxOperations) {
        remainingBytes = maxBytes;
        remainingOperations = maxOperations;
    }

    /**
     * Starts from the source's remaining budgets, not its original maximums; afterwards the two
     * count down independently.
     */
    ComputeLimits(final ComputeLimits limits) {
        this(limits.remainingBytes, limits.remainingOperations);
    }

    /**
     * Allocate an int array, consuming its size from the remaining bytes.
     *
     * @param length the array's length
     * @return the allocated array
     */
    int[] checkNewIntArray(final int length) {
        // For example, length 10 costs 16 + 10 * 4 = 56 bytes.
        int numBytes = ARRAY_HEADER_BYTES + length * 4;
        // A negative total is rejected along with one over budget; the budget is left unchanged
        // when the check fails.
        if (numBytes < 0 || numBytes > remainingBytes) {
            throw new LimitExceededException("Too many allocated bytes");
        }
        remainingBytes -= numBytes;
        return new int[length];
    }

    /**
     * Check that the given number of operations or more remain possible, and consume them.
     *
     * @param numOperations number of operations to consume
     */
    void checkNewOperations(final int numOperations) {
        // Compared as long; asking for exactly the remaining amount passes and leaves zero.
        if (numOperations > remainingOperations) {
            throw new LimitExceededException("Too many operations");
        }
        remainingOperations -= (long) numOperations;
    }
}
