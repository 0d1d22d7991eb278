/*
 * Orders pairs only by their Date second element; the first element, of any type, plays no part in
 * the result.
 */
package com.syvemex.common.ui.sharingModule

import java.util.Comparator
import java.util.Date
import kotlin.comparisons.compareValues

class PairDateComparator : Comparator<Pair<*, Date>> {
    override fun compare(o1: Pair<*, Date>, o2: Pair<*, Date>): Int = compareValues(o1.second, o2.second)
}
