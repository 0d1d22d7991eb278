/*
 * Drives a parking-space sharing screen by loading sharing rules, grant requests and sharing info,
 * then publishing results to the UI through LiveData fields. `initialize` must run first because
 * it reads `productId` and builds both repositories. The lateinit rules, calendar and info data
 * must be assigned before the date, hint and flag helpers read them. Creating, editing and
 * removing a grant all send an `EditGrantBody` for `productId` to the same `editGrant` call and
 * pass the result to helper objects. Date helpers turn the selected `CalendarDay` and stored
 * `GrantTemplate` preferences into default ranges and display flags.
 */
package com.syvemex.common.ui.sharingModule

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.model.GrantTemplate
import com.syvemex.common.model.SharingInfoData
import com.syvemex.common.server.model.ServerParkingSpaceAccess
import com.syvemex.common.server.model.data.GrantRequestData
import com.syvemex.common.server.model.data.GrantRequestType
import com.syvemex.common.server.model.data.GrantStatus
import com.syvemex.common.server.model.data.SharingRulesData
import com.syvemex.common.server.model.request.EditGrantBody
import com.syvemex.common.server.model.request.GrantRequestBody
import com.syvemex.common.server.repository.ParkingSharingRepository
import com.syvemex.common.server.repository.ParkingSpaceAccessRepositoryKt
import com.syvemex.common.ui.EventWrapper
import com.syvemex.common.ui.viewModels.states.onError
import com.syvemex.common.ui.viewModels.states.onSuccess
import com.syvemex.common.util.Helper
import com.syvemex.common.util.PrefHelper
import com.syvemex.common.util.addDays
import com.syvemex.common.util.addMinutes
import com.syvemex.common.util.atNineAm
import com.syvemex.common.util.formatDateTime
import com.syvemex.common.util.formatIsoDateTime
import com.syvemex.common.util.getDayOfMonth
import com.syvemex.common.util.getHour
import com.syvemex.common.util.getMinute
import com.syvemex.common.util.startOfDay
import com.syvemex.common.util.withTime
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SharingModuleViewModel(
    private val authStateManager: AuthStateManager,
    private val configuration: Configuration
) : ViewModel() {

    // Backend services
    internal var sharingRepository: ParkingSharingRepository? = null
    /**
     * Null until `initialize` runs; `startDetails` ends its coroutine without publishing anything
     * while this is null.
     */
    private var spaceAccessRepository: ParkingSpaceAccessRepositoryKt? = null
    /**
     * Read from preferences in `initialize` and sent with every `editGrant` body.
     */
    internal lateinit var productId: String

    // Selected calendar day
    internal lateinit var currentSelectedDate: CalendarDay

    // Fetched data
    internal lateinit var calendarData: CalendarData
    /**
     * Read by `getDateRange`, `getGrantRequestTypes`, `buildHintText` and `matchesTemplate`, so it
     * must be assigned before any of them is called.
     */
    internal lateinit var sharingRulesData: SharingRulesData
    internal lateinit var sharingInfoData: SharingInfoData
    /**
     * Starts empty, so date filtering finds no grants until a load fills it.
     */
    internal var grantRequests: List<GrantRequestData> = emptyList()

    // Result
    val isRefreshingResult by lazy { MutableLiveData<Boolean>() }
    val uiResult by lazy { MutableLiveData<UiData>() }
    val lockUiResult by lazy { MutableLiveData<Boolean>() }
    val filteredGrantsResult by lazy { MutableLiveData<GrantsResult>() }
    val errorResult by lazy { MutableLiveData<String>() }
    val dateChangedResult by lazy { MutableLiveData<CalendarDay>() }
    val refreshResult by lazy { MutableLiveData<Unit>() }
    /**
     * Wrapped in `EventWrapper` like `infoResult`, unlike the plain values above.
     */
    val grantAccessResult by lazy { MutableLiveData<EventWrapper<ServerParkingSpaceAccess>>() }
    val infoResult by lazy { MutableLiveData<EventWrapper<SharingInfoData>>() }

    /**
     * `isDateSelectable` treats `startPeriod` as inclusive and `endPeriod` as exclusive.
     */
    data class CalendarData(
        val startPeriod: Date,
        val endPeriod: Date,
        val status: List<Pair<Date, Int>>
    )

    /**
     * `canAddMore` is whether the filtered day is selectable, and `hintText` is null when no hint
     * applies.
     */
    data class GrantsResult(
        val grants: List<GrantRequestData>,
        val canAddMore: Boolean,
        val hintText: String?
    )

    data class UiData(
        val calendarData: CalendarData,
        val currentSelectedDate: CalendarDay
    )

    // Initialize this vm
    fun initialize(
        context: Context,
        selectedDate: CalendarDay,
    ) {
        /**
         * Stores the text form of the preference value as the product id.
         */
        this.productId = PrefHelper(context).getString("key:product_id").toString()

        /**
         * Both repositories are built from the same auth manager, API URI and client id.
         */
        sharingRepository = ParkingSharingRepository(
            authStateManager,
            configuration.getApiUri(),
            configuration.getClientId()
        )
        spaceAccessRepository = ParkingSpaceAccessRepositoryKt(
            authStateManager,
            configuration.getApiUri(),
            configuration.getClientId()
        )

        this.currentSelectedDate = selectedDate
    }

    // Load page data
    fun loadPageData(context: Context) {
        // Raised before the coroutine starts, so the flag is already set while the three fetches
        // run.
        isRefreshingResult.value = true
        viewModelScope.launch(Dispatchers.Main) {
            // All three fetches start before any await, so they overlap instead of running one
            // after another.
            val sharingRulesDeferred = async { fetchSharingRules(context) }
            val grantRequestsDeferred = async { fetchGrantRequests(context) }
            val userSharedLocationInfoDeferred = async { fetchUserSharedLocationInfo(context) }

            val sharingRulesState = sharingRulesDeferred.await()
            val grantRequestsState = grantRequestsDeferred.await()
            val userSharedLocationInfoState = userSharedLocationInfoDeferred.await()
            // A null rules state ends the load without calling either handler, and the other two
            // results are dropped.
            if (sharingRulesState == null) return@launch
            // The three loads run in parallel; the rules, once loaded, apply the other two results.
            sharingRulesState
                .onSuccess<SharingRulesData> {
                    loadSharingRules(it, userSharedLocationInfoState, grantRequestsState, context)
                }
                .onError { reportRulesError("Failed to load data.") }
        }
    }

    /**
     * Stores the day first, so observers of `dateChangedResult` and later `getSelectedDate` calls
     * see the same value.
     */
    fun setSelectedDate(date: CalendarDay) {
        currentSelectedDate = date
        dateChangedResult.value = currentSelectedDate
    }

    fun startDetails(context: Context, reservationCode: String) {
        isRefreshingResult.value = true

        viewModelScope.launch(Dispatchers.Main) {
            // If the repository is null, the coroutine stops here and neither handler runs.
            val result = spaceAccessRepository?.getUserAccessGrants(context, Helper.getUniqueId(context)) ?: return@launch
            result
                .onSuccess<ArrayList<ServerParkingSpaceAccess>> { showReservationAccess(this@SharingModuleViewModel, reservationCode, it) }
                .onError { showReservationError(this@SharingModuleViewModel, "Failed to load data.") }
        }
    }

    fun publishSharingInfo() {
        // Needs `sharingInfoData` to be assigned, otherwise reading the lateinit field throws.
        infoResult.value = EventWrapper(sharingInfoData)
    }

    fun createOrEditGrantRequest(
        context: Context,
        isFullDay: Boolean,
        startDate: Date,
        endDate: Date,
        previousValues: GrantRequestData? = null
    ) {
        isRefreshingResult.value = true

        var _startAt = startDate
        var _endAt = endDate
        // For a full day the end date is ignored: a start of the 5th at 14:30 becomes the 5th
        // 00:00 to the 6th 00:00.
        if (isFullDay) {
            _startAt = _startAt.startOfDay()
            // Derived from the truncated start, not from `endDate`.
            _endAt = _startAt.addDays(1)
        } else if (endDate.getHour() == 0 && endDate.getMinute() == 0 &&
            endDate.getDayOfMonth() == startDate.getDayOfMonth()
        ) {
            // It is day grant request so just add 1 day
            _endAt = _endAt.addDays(1)
        } else if ((endDate.getHour() != 0 || endDate.getMinute() != 0) &&
            endDate.getDayOfMonth() != startDate.getDayOfMonth()
        ) {
            // End lies on a later day with a time set, so move it back one day
            _endAt = _endAt.addDays(-1)
        }

        // A null `previousValues` sends a null id and false flags; an edit carries over the
        // existing id, code and flags.
        val newGrant = GrantRequestBody(
            id = previousValues?.id,
            startAt = _startAt.formatIsoDateTime(),
            endAt = _endAt.formatIsoDateTime(),
            reservationCode = previousValues?.reservationCode,
            isDeleted = false,
            isFinalized = previousValues?.isFinalized ?: false,
            canBeModified = previousValues?.canBeModified ?: false
        )
        viewModelScope.launch(Dispatchers.Main) {
            val repository = sharingRepository ?: return@launch
            val body = EditGrantBody(productId, arrayListOf(newGrant))
            val reqResult =
                repository.editGrant(context, body)
            reqResult
                .onSuccess<Unit> { SaveGrantTemplate(context, _startAt, _endAt, isFullDay, this@SharingModuleViewModel)() }
                .onError { ErrorMessagePoster(this@SharingModuleViewModel)("Failed to create grant request.") }
        }
    }

    /**
     * Removal resends the grant's current values with `isDeleted` set, through the same edit call
     * used for creation.
     */
    fun deleteGrantRequest(context: Context, grant: GrantRequestData) {
        isRefreshingResult.value = true
        // Removal resends the grant's current values with isDeleted set, through the same edit
        // endpoint used for creation.
        val grantRequestBody = GrantRequestBody(
            id = grant.id,
            startAt = grant.startAt.formatIsoDateTime(),
            endAt = grant.endAt.formatIsoDateTime(),
            reservationCode = grant.reservationCode,
            isDeleted = true,
            isFinalized = grant.isFinalized,
            canBeModified = grant.canBeModified
        )
        viewModelScope.launch(Dispatchers.Main) {
            val repository = sharingRepository ?: return@launch
            val body = EditGrantBody(productId, arrayListOf(grantRequestBody))
            val result = repository.editGrant(context, body)
            result
                .onSuccess<Unit> { DeleteDoneNotifier(this@SharingModuleViewModel)() }
                .onError { DeleteErrorPoster(this@SharingModuleViewModel)("Failed to remove grant request.") }
        }
    }

    /**
     * Note that `CalendarDay` months are 0-based like `Calendar` months, so they are passed
     * through unchanged.
     */
    fun getSelectedDate(): Date {
        // CalendarDay months are 0-based like Calendar months, so they are passed as they are.
        // The time of day is left at the current clock time.
        return Calendar.getInstance()
            .apply { set(currentSelectedDate.year, currentSelectedDate.month, currentSelectedDate.day) }
            .time
    }

    /**
     * Picks the range in this order: an existing grant's own times, then the stored template's
     * times on the selected day, then 09:00 plus the rules' minimum length.
     */
    fun getDateRange(context: Context, grantRequestData: GrantRequestData? = null): Pair<Date, Date> {
        val template = PrefHelper(context).getObject("key:grant_request_template", GrantTemplate::class.java)
        val startDate: Date
        val endDate: Date
        if (grantRequestData != null) {
            startDate = grantRequestData.startAt
            endDate = grantRequestData.endAt
        } else if (matchesTemplate(context)) {
            val selectedDate = getSelectedDate()
            startDate = selectedDate.atNineAm()
                .withTime(template!!.startHour, template.startMinute)
            endDate = selectedDate.atNineAm()
                .withTime(template.endHour, template.endMinute)
        } else {
            val selectedDate = getSelectedDate()
            startDate = selectedDate.atNineAm()
            // With a minimum length of 120, the default range is 09:00 to 11:00 on the selected
            // day.
            endDate = selectedDate.atNineAm().addMinutes(sharingRulesData.minGrantLengthInMinutes)
        }
        return Pair(startDate, endDate)
    }

    /**
     * 1440 minutes is one day. With min and max both 1440 only `ALL_DAY` is offered; max 1440 with
     * min 60 offers both types; any other max offers only `PART_OF_DAY`.
     */
    fun getGrantRequestTypes(): List<GrantRequestType> = when {
        sharingRulesData.minGrantLengthInMinutes == 1440 &&
                sharingRulesData.maxGrantLengthInMinutes == 1440 -> listOf(GrantRequestType.ALL_DAY)
        sharingRulesData.maxGrantLengthInMinutes == 1440 -> listOf(
            GrantRequestType.ALL_DAY,
            GrantRequestType.PART_OF_DAY
        )
        else -> listOf(GrantRequestType.PART_OF_DAY)
    }

    /**
     * Builds midnight of the given day and matches grants whose start falls on that same midnight.
     */
    fun getGrantRequestsForSpecificDate(context: Context, calendarDay: CalendarDay) {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, calendarDay.year)
            set(Calendar.MONTH, calendarDay.month)
            set(Calendar.DAY_OF_MONTH, calendarDay.day)
        }

        val selectedDate = calendar.time.startOfDay()
        val grants = grantRequests.filter { it.startAt.startOfDay() == selectedDate }
            .sortedBy { it.startAt }
        val canAddMore = selectedDate.isDateSelectable()
        val hintText = buildHintText(context, selectedDate)

        // `postValue` is used, so this may be called off the main thread, and the value arrives
        // later.
        filteredGrantsResult.postValue(GrantsResult(grants, canAddMore, hintText))
    }

    fun getGrantDisplayFlags(item: GrantRequestData): Int {
        val canEdit = canModifyGrant(item)
        val isSelectable = item.startAt.isDateSelectable()

        // The result is the sum of 8 when the grant can be edited and 4 when its start is
        // selectable, so both conditions together give 12.
        return when {
            canEdit && isSelectable -> 12
            canEdit && !isSelectable -> 8
            !canEdit && isSelectable -> 4
            else -> 0
        }
    }

    fun canAddGrant(context: Context, grantRequestToEdit: GrantRequestData? = null): Boolean {
        val preferences = PrefHelper(context)
        // Check if preferences contain full-day request settings
        val template = preferences.getObject("key:grant_request_template", GrantTemplate::class.java)
        // An edited grant decides on its own, before any template is looked at.
        if (grantRequestToEdit != null) {
            return grantRequestToEdit.isAllDay
        }

        if (template != null) {
            // A template whose lengths no longer match the current rules is ignored, and adding is
            // allowed.
            return if (matchesTemplate(context)) template.isAllDay else true
        }

        return true
    }

    /**
     * A date qualifies when it is no earlier than today's midnight and lies inside the calendar
     * period.
     */
    private fun Date.isDateSelectable() =
        this >= Date().startOfDay() &&
                this >= calendarData.startPeriod &&
                this < calendarData.endPeriod

    private fun buildHintText(context: Context, date: Date): String? {

        val endDate = sharingRulesData.endActualGrantPeriod
        val applyOn = sharingRulesData.applySharingRulesOn

        val dayGrants = grantRequests.filter { it.startAt.startOfDay() == date }
        val hasPendingGrants = dayGrants.any { it.statusInfo.status == GrantStatus.PENDING }

        // Branch order matters: pending grants win over the empty-day hint. The first hint needs
        // the date to be before `endActualGrantPeriod` and that date to differ from
        // `applySharingRulesOn`.
        return when {
            hasPendingGrants && date < endDate && endDate != applyOn ->
                context.getString(R.string.sharing_hint_pending_request)

            hasPendingGrants ->
                context.getString(R.string.sharing_hint_pending_until) + applyOn.formatDateTime()

            dayGrants.isEmpty() && date.isDateSelectable() ->
                context.getString(R.string.sharing_hint_no_grants)

            else -> null
        }
    }

    internal fun formatDuration(context: Context, minutes: Int): String {
        // Whole hours use the hours unit, so 120 gives "2" and 0 gives "0". Any other value stays
        // in minutes, so 90 gives "90".
        return if (minutes % 60 == 0) {
            "${minutes / 60} ${context.getString(R.string.unit_hours)}"
        } else {
            "$minutes ${context.getString(R.string.unit_minutes)}"
        }
    }

    /**
     * False only when the rules allow nothing but all-day grants, as in the min and max both 1440
     * case.
     */
    private fun canSelectPartOfDay() =
        !(getGrantRequestTypes().size == 1 && getGrantRequestTypes().contains(GrantRequestType.ALL_DAY))

    /**
     * A template counts only while its min and max lengths both equal the current rules.
     */
    private fun matchesTemplate(context: Context): Boolean {
        val template =
            PrefHelper(context).getObject("key:grant_request_template", GrantTemplate::class.java) ?: return false
        return template.minGrantLengthInMinutes == sharingRulesData.minGrantLengthInMinutes && template.maxGrantLengthInMinutes == sharingRulesData.maxGrantLengthInMinutes
    }

    /**
     * Editing additionally requires that part-of-day grants are allowed.
     */
    private fun canModifyGrant(grantRequestData: GrantRequestData) =
        canSelectPartOfDay() && grantRequestData.canBeEdited
}
