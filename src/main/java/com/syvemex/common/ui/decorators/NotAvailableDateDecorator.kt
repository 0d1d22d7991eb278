/*
 * Paints a background drawable behind every calendar day that is absent from the given list, so
 * the listed days are the ones left undecorated.
 */
package com.syvemex.common.ui.decorators

import android.graphics.drawable.Drawable
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class NotAvailableDateDecorator(
    private val dates: List<CalendarDay>,
    private val drawable: Drawable
) : DayViewDecorator {

    /**
     * With an empty list every day matches and gets the drawable.
     */
    override fun shouldDecorate(day: CalendarDay): Boolean = day !in dates

    override fun decorate(view: DayViewFacade) {
        view.setBackgroundDrawable(drawable)
    }
}
