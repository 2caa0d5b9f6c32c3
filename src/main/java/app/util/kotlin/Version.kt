/*
 * Represents a major.minor.patch version packed into one int, so comparison, equality and hashing
 * all work on that single code.
 */
package app.util.kotlin

/**
 * A class for performing version comparisons.
 */
class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {
    companion object {
        @JvmField
        val FALLBACK: Version = CurrentVersionValue.get()
    }

    private val code: Int = encode(major, minor, patch)

    /**
     * Each part must fit in a byte. For example, 1.2.3 packs to 65536 + 512 + 3 = 66051, and the
     * largest code, for 255.255.255, is 16777215.
     */
    private fun encode(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return major.shl(16) + minor.shl(8) + patch
    }

    /**
     * Subtraction cannot overflow because every code stays below 2^24, and the sign of the
     * difference gives the order.
     */
    fun compare(other: Version): Int {
        return code - other.code
    }

    override fun compareTo(other: Version): Int = this.compare(other)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        return code == other.code
    }

    override fun hashCode(): Int = this.code

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
