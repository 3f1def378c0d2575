/*
 * Orders pairs by their Int first value from largest to smallest, ignoring the second.
 */
package com.caldavia.catalog

class PairDescendingComparator : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int {
        // The arguments are swapped to reverse natural order, so 5 sorts before 2.
        return compareValues(b.first, a.first)
    }
}
