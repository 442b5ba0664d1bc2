package fr.elnonia.shaded.asm;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 *
 * @see Label Label
 */
final class Edge {
    /** The stack size delta of this edge, relative to the originating basic block. */
    final int stackSizeDelta;

    /** The successor block of this control flow graph edge. */
    final Label successor;

    /** The next edge in the list of successors of the originating basic block. */
    Edge nextEdge;

    /**
     * Constructs a new Edge.
     *
     * @param stackSizeDelta the stack size delta.
     * @param successor the successor block.
     * @param nextEdge the next control flow graph edge.
     */
    Edge(final int stackSizeDelta, final Label successor, final Edge nextEdge) {
        // Only nextEdge is mutable, so the successor list can be relinked after construction while
        // the delta and successor stay fixed.
        this.stackSizeDelta = stackSizeDelta;
        this.successor = successor;
        this.nextEdge = nextEdge;
    }
}
