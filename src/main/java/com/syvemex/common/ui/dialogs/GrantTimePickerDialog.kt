/*
 * Shows a non-cancelable dialog where the user picks either the whole day or a start and end time
 * for a grant, then reports the choice to a listener. Callers fill it through chained setters, and
 * setDate, setStartDate, setEndDate and setGrantTypes must all run before show(), since show()
 * reads those lateinit fields and would throw otherwise. show() inflates the layout, uses the
 * grant types to decide whether the all-day and timed tabs appear, and wires the start and end
 * buttons to time pickers that overwrite the startDate and endDate fields. OK passes the current
 * all-day flag and both dates to the listener, while cancel closes without calling it.
 */
package com.syvemex.common.ui.dialogs

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvemex.common.R
import com.syvemex.common.server.model.data.GrantRequestType
import com.syvemex.common.ui.hideView
import com.syvemex.common.ui.showView
import com.syvemex.common.util.formatDayOfMonth
import com.syvemex.common.util.formatMonthName
import com.syvemex.common.util.formatTime
import com.syvemex.common.util.formatWeekdayName
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date

class GrantTimePickerDialog(private val context: Context) {
    private var title: String? = null
    private var buttonText: String? = null
    private lateinit var date: Date
    private lateinit var startDate: Date
    private lateinit var endDate: Date
    private lateinit var grantTypes: List<GrantRequestType>
    /**
     * Only picks which tab starts selected, and only when two or more grant types are offered; the
     * value reported on OK comes from isAllDay inside show().
     */
    private var allDay = false
    private var listener: ((isAllDay: Boolean, startTime: Date, endTime: Date) -> Unit)? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setButtonText(text: String) = apply { this.buttonText = text }
    fun setDate(date: Date) = apply { this.date = date }
    fun setStartDate(date: Date) = apply { this.startDate = date }
    fun setEndDate(date: Date) = apply { this.endDate = date }
    fun setGrantTypes(types: List<GrantRequestType>) = apply { this.grantTypes = types }
    fun setAllDay(allDay: Boolean) = apply { this.allDay = allDay }
    fun setListener(listener: (Boolean, Date, Date) -> Unit) = apply { this.listener = listener }

    fun show() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.x, null)
        // Not cancelable, so only the cancel and OK buttons close it.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tabLayout = dialogView.findViewById<TabLayout>(R.id.D2)
        val timeLayout = dialogView.findViewById<LinearLayout>(R.id.C3)
        val tvTitle = dialogView.findViewById<TextView>(R.id.E3)
        val tvDayOfWeek = dialogView.findViewById<TextView>(R.id.U3)
        val tvDayOfMonth = dialogView.findViewById<TextView>(R.id.i0)
        val tvMonth = dialogView.findViewById<TextView>(R.id.w1)
        val btnStart = dialogView.findViewById<Button>(R.id.y0)
        val btnEnd = dialogView.findViewById<Button>(R.id.F3)
        val btnCancel = dialogView.findViewById<Button>(R.id.G1)
        val btnOk = dialogView.findViewById<Button>(R.id.S1)

        // Local flag reported on OK; tab selection and the grant-type check below both overwrite
        // it. It starts as true for the case where no tab-selected callback runs.
        var isAllDay = true

        // Registered before a tab is selected below, so selecting tab 1 runs this callback and
        // sets both the flag and the time row's visibility.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 means all day and hides the time row; any other tab shows it.
                isAllDay = tab?.position == 0
                if (isAllDay) {
                    timeLayout.visibility = View.GONE
                } else {
                    timeLayout.visibility = View.VISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // With fewer than two types there is nothing to choose, so the tabs are hidden and the
        // mode is fixed: a list of just ALL_DAY gives all day, while a single other type or an
        // empty list gives timed.
        if (grantTypes.size < 2) {
            isAllDay = grantTypes.size == 1 && grantTypes.contains(GrantRequestType.ALL_DAY)
            if (isAllDay) {
                timeLayout.hideView()
            } else {
                timeLayout.showView()
            }
            tabLayout.hideView()
        } else {
            tabLayout.showView()
            val tabIndex = if (allDay) 0 else 1
            tabLayout.getTabAt(tabIndex)?.select()
        }

        tvTitle.text = title
        btnOk.text = buttonText
        tvDayOfWeek.text = formatWeekdayName(date)
        tvDayOfMonth.text = formatDayOfMonth(date)
        tvMonth.text = formatMonthName(date)
        btnStart.text = formatTime(startDate)
        btnEnd.text = formatTime(endDate)

        // Each click passes the field's current value, so a second pick starts from the time
        // chosen the first time; the result updates both the field and the button label.
        btnStart.setOnClickListener { showTimePicker(startDate) { updateStartDate(it); btnStart.text = formatTime(it) } }
        btnEnd.setOnClickListener { showTimePicker(endDate) { updateEndDate(it); btnEnd.text = formatTime(it) } }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            listener?.invoke(isAllDay, startDate, endDate)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Opens the system time picker preset to currentDate's hour and minute, in 24-hour form when
     * the device uses it. The chosen time replaces only the hour and minute and keeps
     * currentDate's day, seconds and milliseconds, so picking 14:05 over 09:30:15 gives 14:05:15
     * on the same day.
     */
    private fun showTimePicker(currentDate: Date, onTimeSelected: (Date) -> Unit) {
        val calendar = Calendar.getInstance().apply { time = currentDate }
        TimePickerDialog(
            context,
            { _, hour, minute ->
                val newCal = Calendar.getInstance().apply {
                    time = currentDate
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                }
                onTimeSelected(newCal.time)
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        ).show()
    }

    private fun updateStartDate(newDate: Date) {
        startDate = newDate
    }

    private fun updateEndDate(newDate: Date) {
        endDate = newDate
    }
}
