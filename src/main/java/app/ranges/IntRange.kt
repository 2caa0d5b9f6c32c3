package app.ranges

/**
 * A range of values of type `Int`.
 */
class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {

    /**
     * The minimum value in the range.
     */
    override val start: Int get() = first

    /**
     * The maximum value in the range.
     */
    override val endInclusive: Int get() = last

    /**
     * Checks whether the specified [value] belongs to the range.
     */
    override operator fun contains(value: Int): Boolean = first <= value && value <= last

    /**
     * Checks whether the range is empty.
     */
    override fun isEmpty(): Boolean = first > last

    /**
     * Every empty range equals every other, and hashCode returns -1 for all of them to match.
     */
    override fun equals(other:Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * 31 * first + last may overflow. The value wraps, which is harmless for a hash.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    /**
     * Bounds 1 and 0 give first > last, which makes the range empty.
     */
    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
