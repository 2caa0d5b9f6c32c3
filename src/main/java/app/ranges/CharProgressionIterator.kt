/*
 * Walks a char progression by stepping an int code from first toward last, and stops once last
 * itself has been returned.
 */
package app.ranges

import java.util.NoSuchElementException

/** An iterator over a progression of values of type `Char`.
 * */
class CharProgressionIterator(first: Char, last: Char, private val step: Int) : CharIterator() {
    private val last = last.code
    private var hasNextFlag = if (step > 0) first <= last else first >= last
    private var nextValue = if (hasNextFlag) first.code else last.code

    override fun hasNext(): Boolean = hasNextFlag

    override fun nextChar(): Char {
        val value = nextValue
        // Iteration ends only on an exact match with last, so last must lie a whole number of
        // steps from first.
        if (value == last) {
            if (!hasNextFlag) throw NoSuchElementException()
            hasNextFlag = false
        }
        else {
            nextValue += step
        }
        return value.toChar()
    }
}
