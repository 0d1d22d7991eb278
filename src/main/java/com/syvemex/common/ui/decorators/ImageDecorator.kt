/*
 * Paints one fixed background drawable behind exactly one calendar day, the one whose CalendarDay
 * equals the date given at construction; every other day is left alone.
 */
package com.syvemex.common.ui.decorators

import android.graphics.drawable.Drawable
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class ImageDecorator(
    private val date: CalendarDay,
    private val drawable: Drawable
) : DayViewDecorator {
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return day == date
    }

    override fun decorate(view: DayViewFacade) {
        view.setBackgroundDrawable(drawable)
    }
}
