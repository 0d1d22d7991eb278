/*
 * Each invoke returns a new, empty MutableLiveData for a CalendarDay; no instance or value is
 * shared.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData
import com.prolificinteractive.materialcalendarview.CalendarDay

object DateChangedResultFactory : Function0<MutableLiveData<CalendarDay>> {
    override fun invoke(): MutableLiveData<CalendarDay> = MutableLiveData()
}
