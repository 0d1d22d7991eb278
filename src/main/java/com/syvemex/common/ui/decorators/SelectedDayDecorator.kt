/*
 * Marks one changeable calendar day with a selection drawable and black text; the caller stores
 * that day through setSelectedDate, and while it is null no day matches.
 */
package com.syvemex.common.ui.decorators

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class SelectedDayDecorator(
    private val drawable: Drawable
) : DayViewDecorator {

    private var selectedDate: CalendarDay? = null

    override fun shouldDecorate(day: CalendarDay): Boolean = day == selectedDate

    override fun decorate(view: DayViewFacade) {
        view.setSelectionDrawable(drawable)
        view.addSpan(ForegroundColorSpan(Color.BLACK))
    }

    /**
     * Only stores the day; the calendar shows the change when it next evaluates its decorators.
     */
    fun setSelectedDate(date: CalendarDay?) {
        this.selectedDate = date
    }
}
