/*
 * Orders GrantRequestData by startAt through compareValues, so if startAt can be null, a null
 * start sorts before any set one.
 */
package com.syvemex.common.ui.sharingModule

import com.syvemex.common.server.model.data.GrantRequestData
import java.util.Comparator
import kotlin.comparisons.compareValues

class GrantRequestStartComparator : Comparator<GrantRequestData> {
    override fun compare(o1: GrantRequestData, o2: GrantRequestData): Int = compareValues(o1.startAt, o2.startAt)
}
