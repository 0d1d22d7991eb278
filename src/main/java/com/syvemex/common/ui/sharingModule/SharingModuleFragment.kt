/*
 * Shows a calendar and a list of grant requests for the selected day, and lets the user add, edit,
 * delete and open those requests through SharingModuleViewModel. onCreateView gets the view model
 * and inflates the layout. onViewCreated then binds the views, wires the listeners and the swipe
 * handler, creates the adapter, subscribes to the view model's LiveData and finally starts the
 * first load. Every user action goes to the view model, and the screen changes only in the
 * observers, so the UI state lives in the view model. The observers read adapter and
 * selectedDayDecorator, so both must exist before initObservers runs.
 */
package com.syvemex.common.ui.sharingModule

import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.adapter.GrantRequestsAdapter
import com.syvemex.common.ui.AccessGrantActivity
import com.syvemex.common.ui.decorators.ImageDecorator
import com.syvemex.common.ui.decorators.NotAvailableDateDecorator
import com.syvemex.common.ui.decorators.SelectedDayDecorator
import com.syvemex.common.ui.dialogs.DialogBuilder
import com.syvemex.common.ui.dialogs.GrantTimePickerDialog
import com.syvemex.common.ui.dialogs.SharingInfoBottomSheet
import com.syvemex.common.ui.disableView
import com.syvemex.common.ui.setEnabledWithAlpha
import com.syvemex.common.ui.setViewVisible
import com.syvemex.common.ui.showToast
import com.syvemex.common.util.PrefHelper
import com.syvemex.common.util.addDays
import com.syvemex.common.util.getDayOfMonth
import com.syvemex.common.util.getMonth
import com.syvemex.common.util.getYear
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.DateFormatSymbols
import java.util.Calendar
import kotlin.math.abs

class SharingModuleFragment : Fragment() {

    /**
     * The lateinit views and helpers are set in onCreateView, bindViews and onViewCreated; reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SharingModuleViewModel
    private lateinit var root: View
    private lateinit var calendarLayout: MaterialCalendarView
    private lateinit var addLayout: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var infoImageView: ImageView
    private lateinit var refreshImageView: ImageView
    private lateinit var refreshLayout: SwipeRefreshLayout

    private lateinit var adapter: GrantRequestsAdapter
    private lateinit var selectedDayDecorator: SelectedDayDecorator

    /**
     * Writes "Month Year" into the x1 TextView, using month names from the default locale. It runs
     * when the view model publishes UI data and when the user pages to another month.
     */
    private fun updateTitle(calendarDay: CalendarDay) {
        // CalendarDay.month is 0-based, like DateFormatSymbols.months, so it indexes them directly.
        val month = DateFormatSymbols().months[calendarDay.month]
        val year = calendarDay.year
        root.findViewById<TextView>(R.id.x1).text = "$month $year"
    }



    /**
     * Lists every calendar day from start to end, counting both ends, e.g. Jan 30 to Feb 1 gives
     * Jan 30, Jan 31 and Feb 1. Only the clone is advanced, so the caller's start is left
     * unchanged. If start is after end the list is empty. Because before and equals compare exact
     * instants, the last day is left out when end's time of day is earlier than start's.
     */
    private fun collectDaysBetween(start: Calendar, end: Calendar): List<CalendarDay> {
        val days = mutableListOf<CalendarDay>()
        var date = start.clone() as Calendar

        while (date.before(end) || date == end) {
            days.add(CalendarDay.from(getYear(date), getMonth(date), getDayOfMonth(date)))
            date.add(Calendar.DATE, 1)
        }

        return days
    }

    private fun initObservers() {
        // Each control gets the inverse of the refreshing flag through setEnabledWithAlpha, so the
        // calendar, buttons and list change state together with the spinner.
        viewModel.isRefreshingResult.observe(this.viewLifecycleOwner) { isRefreshing ->
            refreshLayout.isRefreshing = isRefreshing

            calendarLayout.setEnabledWithAlpha(!isRefreshing)
            infoImageView.setEnabledWithAlpha(!isRefreshing)
            refreshImageView.setEnabledWithAlpha(!isRefreshing)
            recyclerView.setEnabledWithAlpha(!isRefreshing)
        }

        // The A0 hint view is shown only when hintText is not null, and its text is set in both
        // cases.
        viewModel.filteredGrantsResult.observe(this.viewLifecycleOwner) { result ->
            adapter.setItems(result.grants)
            addLayout.setViewVisible(result.canAddMore)

            root.findViewById<TextView>(R.id.A0).apply {
                visibility = if (result.hintText != null) View.VISIBLE else View.GONE
                text = result.hintText
            }
        }


        // The selection is pushed into both the calendar and selectedDayDecorator;
        // invalidateDecorators makes the calendar redraw with the new day. The grants for that
        // date are then requested, so every date change loads its list.
        viewModel.dateChangedResult.observe(this.viewLifecycleOwner) { date ->
            calendarLayout.setSelectedDate(date)
            selectedDayDecorator.setSelectedDate(date)
            calendarLayout.invalidateDecorators()
            viewModel.getGrantRequestsForSpecificDate(requireActivity(), date)
        }

        // Rebuilds the calendar's bounds and decorators each time UI data arrives.
        viewModel.uiResult.observe(this.viewLifecycleOwner) { uiData ->
            val startCalendar = Calendar.getInstance().apply {
                time = uiData.calendarData.startPeriod
            }
            // The same adjusted end sets both the maximum date and the range of available days
            // below, so the two stay in step.
            val endCalendar = Calendar.getInstance().apply {
                time = uiData.calendarData.endPeriod
                addDays(this, -1)
            }

            calendarLayout.state().edit()
                .setMinimumDate(CalendarDay.from(
                    getYear(startCalendar),
                    getMonth(startCalendar),
                    getDayOfMonth(startCalendar),
                ))
                .setMaximumDate(
                    CalendarDay.from(
                        getYear(endCalendar),
                        getMonth(endCalendar),
                        getDayOfMonth(endCalendar)

                    )
                )
                .commit()

            // removeDecorators also drops selectedDayDecorator, so it is added back first. Without
            // that, the selected day would lose its highlight after each refresh.
            calendarLayout.removeDecorators()
            calendarLayout.addDecorator(selectedDayDecorator)

            val availableDays = collectDaysBetween(startCalendar, endCalendar)
            // The !! throws if the drawable cannot be loaded.
            val disableDecorator = NotAvailableDateDecorator(availableDays, ContextCompat.getDrawable(requireActivity(), R.drawable.s)!!)

            calendarLayout.addDecorator(disableDecorator)

            // Each status entry pairs a date with a drawable resource id, and each becomes its own
            // ImageDecorator for that day.
            uiData.calendarData.status.forEach { dateIcon ->
                val calendar =
                    Calendar.getInstance().apply { time  =  dateIcon.first }
                val icon = ContextCompat.getDrawable(requireActivity(), dateIcon.second)!!
                val calendarDay = CalendarDay.from(
                    getYear(calendar),
                    getMonth(calendar),
                    getDayOfMonth(calendar),
                )

                val imageDecorator =
                    ImageDecorator(calendarDay, icon)
                calendarLayout.addDecorator(imageDecorator)
            }


            updateTitle(uiData.currentSelectedDate)
        }

        // Any refreshResult emission triggers a full refresh. The value it carries is ignored.
        viewModel.refreshResult.observe(this.viewLifecycleOwner) {
           viewModel.loadPageData(requireActivity())
        }


        // View model errors reach the user only as toasts.
        viewModel.errorResult.observe(this.viewLifecycleOwner) { message ->
            requireActivity().showToast(message)
        }


        // Shows or hides the m1 view according to the flag from the view model.
        viewModel.lockUiResult.observe(this.viewLifecycleOwner)  { isVisible ->
            root.findViewById<View>(R.id.m1).apply {
                setViewVisible(visible = isVisible)
            }
        }

        // The observer returns early when getContentIfNotHandled gives null, so
        // AccessGrantActivity is launched only for content that comes back non-null.
        viewModel.grantAccessResult.observe(this.viewLifecycleOwner) { info->
            val access = info.getContentIfNotHandled() ?: return@observe

            val intent = Intent(activity, AccessGrantActivity::class.java)
            intent.putExtra("reservationCode", access.reservationCode)
            intent.putExtra("totalPrice", access.totalPrice)
            // isFree is true only when totalPrice equals one of the two literal strings compared
            // here; any other format counts as not free.
            intent.putExtra(
                "isFree",
                access.totalPrice == "0.00 RSD" || access.totalPrice == " RSD"
            )
            intent.putExtra("type", access.type)
            intent.putExtra("accessGroupId", access.accessGroupId)
            // Plates are joined with single spaces, e.g. ["A1", "B2"] becomes "A1 B2".
            intent.putExtra("carPlates", access.carPlates.joinToString(separator =  " "))

            resultLauncher.launch(
                intent
            )
        }

        viewModel.infoResult.observe(this.viewLifecycleOwner) { sharingInfo ->
            val sharingInfoData = sharingInfo.getContentIfNotHandled() ?: return@observe

            SharingInfoBottomSheet(
                sharingInfoData
            ).show(parentFragmentManager, "ModalBottomSheet")
        }
    }

    /**
     * Registered while the property is initialised, which happens as the fragment is constructed
     * and so before the fragment starts, as the Activity Result API requires. The callback does
     * nothing with the result.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {

    }

    /**
     * Finds the views and sets their one-time setup: the module title from PrefHelper, the
     * selected-day decorator and the add and reload click handlers. It needs root, so it can run
     * only after onCreateView.
     */
    private fun bindViews() {
        calendarLayout = root.findViewById(R.id.P)
        infoImageView = root.findViewById(R.id.P0)
        refreshImageView = root.findViewById(R.id.g2)
        recyclerView = root.findViewById(R.id.f2)
        refreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.C2).apply { disableView() }


        // Set module title
        root.findViewById<TextView>(R.id.H3).text =
            PrefHelper(requireActivity()).getString(
                "key:sharing_module_title"
            )

        // Apply decorators
        selectedDayDecorator = SelectedDayDecorator(
            ContextCompat.getDrawable(requireActivity(), R.drawable.v)!!
        )

        calendarLayout.addDecorator(selectedDayDecorator)

        addLayout = root.findViewById(R.id.c)
        // Add Grant button click
        addLayout.setOnClickListener {

            // The date range, the all-day option and the default date all come from the view
            // model. The dialog's listener creates a new request because no item is passed.
            val dateRange = viewModel.getDateRange(requireActivity())
            GrantTimePickerDialog(requireActivity())
                .setTitle(requireActivity().getString(R.string.O))
                .setButtonText(requireActivity().getString(R.string.N))
                .setGrantTypes(viewModel.getGrantRequestTypes())
                .setAllDay(viewModel.canAddGrant(requireActivity()))
                .setStartDate(dateRange.first)
                .setEndDate(dateRange.second)
                .setDate(viewModel.getSelectedDate())
                .setListener {
                        isAllDay, startDate, endDate ->

                    viewModel.createOrEditGrantRequest(
                        requireActivity(),
                        isAllDay,
                        startDate,
                        endDate
                    )
                }
                .show()
        }

        // The l1 button runs the same full reload as the refresh icon.
        root.findViewById<Button>(R.id.l1).apply {
            setOnClickListener {
                viewModel.loadPageData(requireActivity())
            }
        }
    }

    /**
     * The view model is scoped to this fragment and built by SharingModuleModelFactory from the
     * auth state and configuration singletons.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Initialize the ViewModel
        viewModel = ViewModelProvider(
            this,
            SharingModuleModelFactory(
                AuthStateManager.getInstance(requireActivity()),
                Configuration.getInstance(requireActivity())
            )
        ).get(
            SharingModuleViewModel::class.java
        )

        root = inflater.inflate(R.layout.K, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()

        // Only selections go to the view model; deselection events are ignored. The calendar and
        // decorator update later, when dateChangedResult fires.
        calendarLayout.setOnDateChangedListener { widget, date, selected ->
            if (selected) viewModel.setSelectedDate(date)
        }

        calendarLayout.setOnMonthChangedListener { widget, date ->
            updateTitle(date)
        }


        refreshImageView.setOnClickListener {
            viewModel.loadPageData(requireActivity())
        }

        infoImageView.setOnClickListener {
            viewModel.publishSharingInfo()
        }

        // Reads MaterialCalendarView's declared field k by reflection and hides that view. Any
        // failure, such as a missing field or a different type, is only printed, and the calendar
        // keeps working.
        try {
            val field =  MaterialCalendarView::class.java.getDeclaredField("k")
            field.isAccessible = true;
            val iv = field.get(calendarLayout) as View
            iv.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Swipe to delete or edit implementation
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
        ) {
            
            // Colours and icons for the swipe backgrounds are loaded once when the callback is
            // created. iconMargin is the gap in pixels between the icon and the row's edge.
            private val leftBackground = ColorDrawable(ContextCompat.getColor(requireActivity(), R.color.g))
            private val rightBackground = ColorDrawable(ContextCompat.getColor(requireActivity(), R.color.a))
            private val leftIcon: Drawable? = ContextCompat.getDrawable(requireActivity(), R.drawable.t)
            private val rightIcon: Drawable? = ContextCompat.getDrawable(requireActivity(), R.drawable.h)
            private val iconMargin = 60

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // No flags while the adapter has no items
                val position = viewHolder.adapterPosition

                // getMovementFlags can be asked while the list is empty or the holder has no
                // valid position. Returning 0 then means no drag or swipe. Per item, the view
                // model decides which swipe directions are allowed.
                return if (position in adapter.items.indices) {
                    val item = adapter.items[position]
                    makeMovementFlags(0, viewModel.getGrantDisplayFlags(item))
                } else {
                    0
                }
            }

            // No drag flags are ever set, so this is not used for reordering and always refuses a
            // move.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            // notifyItemChanged returns the swiped row to its place. The row is not removed, and a
            // delete happens only through the dialog.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                adapter.notifyItemChanged(position)

                when (direction) {
                    ItemTouchHelper.LEFT -> {
                        // The delete call sits on the negative button, while the positive button
                        // only closes the dialog. Because the dialog cannot be cancelled, the user
                        // must choose one of the two.
                        DialogBuilder(requireActivity())
                            .setTitle(requireActivity().getString(R.string.W))
                            .setMessage(requireActivity().getString(R.string.V))
                            .setNegativeButton(requireActivity().getString(R.string.R)) {
                                viewModel.deleteGrantRequest(
                                    requireActivity(),
                                    adapter.items[position]
                                )
                            }
                            .setPositiveButton(
                                requireActivity().getString(R.string.A)
                            ) { }
                            .setCancelable(false)
                            .build()
                            .show()
                    }
                    ItemTouchHelper.RIGHT -> {
                        // Editing passes the swiped item to the view model, both to get its date
                        // range and all-day option and to update it when the dialog confirms.
                        val item = adapter.items[position]
                        val dateRange = viewModel.getDateRange(requireActivity(), item)

                        GrantTimePickerDialog(requireActivity())
                            .setTitle(requireActivity().getString(R.string.Z))
                            .setButtonText(requireActivity().getString(R.string.P1))
                            .setGrantTypes(viewModel.getGrantRequestTypes())
                            .setStartDate(dateRange.first)
                            .setEndDate(dateRange.second)
                            .setAllDay(viewModel.canAddGrant(requireActivity(), item))
                            .setDate(viewModel.getSelectedDate())
                            .setListener { isAllDay, startDate, endDate ->
                                viewModel.createOrEditGrantRequest(
                                    requireActivity(),
                                    isAllDay,
                                    startDate,
                                    endDate,
                                    adapter.items[position]
                                )
                            }
                            .show()
                    }
                }
            }

            // Paints a coloured background and an icon under the row while it is swiped, then lets
            // the superclass move the row. Because the superclass runs last, the row is drawn over
            // the background.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {

                val itemView = viewHolder.itemView

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Right swipe
                    if (dX > 0) {
                        rightBackground.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                        rightBackground.draw(c)

                        // Calculate icon position and scale
                        val scale = 0.5f + (minOf(1f, 2 * dX / itemView.width) * 1f)
                        // A missing icon gives zero size, and the safe calls below then skip
                        // setBounds and draw.
                        val iconHeight = ((rightIcon?.intrinsicHeight ?: 0) * scale).toInt()
                        val iconWidth = ((rightIcon?.intrinsicWidth ?: 0) * scale).toInt()
                        val iconTop = itemView.top + (itemView.height - iconHeight) / 2
                        val iconLeft = itemView.left + iconMargin
                        val iconRight = iconLeft + iconWidth

                        rightIcon?.setBounds(iconLeft, iconTop, iconRight, iconTop + iconHeight)
                        rightIcon?.draw(c)
                    }
                    // Left swipe
                    else if (dX < 0) {
                        // dX is negative here, so the background spans from right + dX to the
                        // row's right edge.
                        leftBackground.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                        leftBackground.draw(c)

                        // Calculate icon position and scale
                        val scale = 0.5f + (minOf(1f, abs(2 * dX) / itemView.width) * 1f)
                        val iconHeight = ((leftIcon?.intrinsicHeight ?: 0) * scale).toInt()
                        val iconWidth = ((leftIcon?.intrinsicWidth ?: 0) * scale).toInt()
                        val iconTop = itemView.top + (itemView.height - iconHeight) / 2
                        // The icon is placed iconMargin pixels in from the right edge.
                        val iconLeft = itemView.right - iconMargin - iconWidth
                        val iconRight = itemView.right - iconMargin

                        leftIcon?.setBounds(iconLeft, iconTop, iconRight, iconTop + iconHeight)
                        leftIcon?.draw(c)
                    }
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true)

        // Add swipe listener
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)

        // Tapping a reservation opens its details through the view model with the reservation
        // code.
        adapter = GrantRequestsAdapter(object : GrantRequestsAdapter.GrantItemClickListener {
            override fun onReservationClick(reservationCode: String) {
                viewModel.startDetails(requireActivity(), reservationCode)
            }
        })
        recyclerView.adapter = adapter

        // The observers are attached before initialize and loadPageData, so the results of those
        // calls are delivered to them.
        initObservers()

        viewModel.initialize(requireActivity(), CalendarDay.today())

        viewModel.loadPageData(requireActivity())
    }

    companion object

}
