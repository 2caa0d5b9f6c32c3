package app.ranges

/**
 * A progression of values of type `Char`.
 *
 * A progression is defined by its [first] element, [last] element and non-zero [step].
 *
 * A progression is a [Iterable] so it can be used in `for`-loop via the [iterator] function.
 */
abstract class CharProgression internal constructor
/**
 * Creates a progression of characters with given bounds.
 */
(start: Char, endInclusive: Char, step: Int) : Iterable<Char> {
    // A zero step would never advance. Int.MIN_VALUE cannot be negated within Int, so both are
    // rejected before any element is computed.
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    val first: Char = start

    /**
     * The last element in the progression.
     */
    val last: Char = progression.ProgressionUtil.getProgressionLastElement(start.code, endInclusive.code, step).toChar()

    /**
     * The step of the progression.
     */
    private val step: Int = step

    // The iterator stops only on an exact match with last, so last must be reachable from first in
    // whole steps.
    override fun iterator(): CharIterator = CharProgressionIterator(first, last, step)

    companion object
}
