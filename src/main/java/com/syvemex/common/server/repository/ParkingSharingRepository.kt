/*
 * Fetches parking-sharing data for a product over HTTP (accessible shared locations, a user's
 * shared-location info, sharing rules and grant requests) and posts grant edits. Each public
 * suspend method builds its URL from baseUrl and apiPath and creates a new HttpClient with the
 * inherited auth state manager. It then parses the JSON reply with Gson and maps it into data
 * objects wrapped in SuccessResultState or ErrorResultState. The private helpers derive the
 * status, unanswered flag and consecutive-day flag that getGrantRequests attaches to each grant.
 */
package com.syvemex.common.server.repository

import android.content.Context
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.server.model.AccessibleSharedLocationsModel
import com.syvemex.common.server.model.data.GrantRequestData
import com.syvemex.common.server.model.data.GrantStatus
import com.syvemex.common.server.model.data.SharingRulesData
import com.syvemex.common.server.model.data.StatusInfo
import com.syvemex.common.server.model.data.UserSharedLocationInfoData
import com.syvemex.common.server.model.request.EditGrantBody
import com.syvemex.common.server.model.response.EditGrantResponse
import com.syvemex.common.server.model.response.GrantRequestItemResponse
import com.syvemex.common.server.model.response.GrantRequestResponse
import com.syvemex.common.server.model.response.SharingRulesResponse
import com.syvemex.common.server.model.response.UserSharedLocationInfoResponse
import com.syvemex.common.ui.viewModels.states.ErrorResultState
import com.syvemex.common.ui.viewModels.states.ResultState
import com.syvemex.common.ui.viewModels.states.SuccessResultState
import com.syvemex.common.util.Helper
import com.syvemex.common.util.addDays
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * used for checking information on ParkingSharing server
 */
class ParkingSharingRepository(
    manager: AuthStateManager,
    baseUrl:String,
    clientId:String):RepositoryBase(manager,baseUrl,clientId) {
    private val apiPath= "v1/ParkingSharing"
    /**
     * A grant counts as unanswered only while it can still be modified and has no reservation
     * code; canBeModified=true with reservationCode=null gives true, and any code or
     * canBeModified=false gives false.
     */
    private fun isUnanswered(response: GrantRequestItemResponse):Boolean{
        return response.canBeModified&&response.reservationCode==null
    }

    /**
     * The order of the branches matters: a grant that is not finalized is pending even if it
     * already has a reservation code. A finalized grant is approved with a code and rejected
     * without one.
     */
    private fun getStatusInfo(context: Context, response: GrantRequestItemResponse):StatusInfo{
        return when {
            !response.isFinalized-> StatusInfo(
                context.getString(R.string.grant_status_pending),
                R.drawable.ic_grant_pending,
                GrantStatus.PENDING
            )
            response.reservationCode!=null-> StatusInfo(
                context.getString(R.string.grant_status_approved),
                R.drawable.ic_grant_approved,
                GrantStatus.APPROVED
            )
            else-> StatusInfo(
                context.getString(R.string.grant_status_rejected),
                R.drawable.ic_grant_rejected,
                GrantStatus.REJECTED
            )
        }
    }

    /**
     * True only when endAt parses to exactly the value addDays(1) gives for the parsed startAt.
     * Anything thrown while parsing reaches the catch in getGrantRequests and fails the whole
     * list.
     */
    private fun isConsecutiveDay(response: GrantRequestItemResponse):Boolean{
        val startAt=Helper.getDateTimeOffsetFormat(response.startAt)
        val nextDay= startAt.addDays(1)
        return nextDay==Helper.getDateTimeOffsetFormat(response.endAt)
    }


    /**
     * Unlike the other methods, any failure here, network or parsing, returns null instead of an
     * ErrorResultState, so callers must treat null as the error case. The TypeToken subclass keeps
     * the List element type available to Gson at runtime.
     */
    suspend fun getAccessibleSharedLocationsModel(context: Context):List<AccessibleSharedLocationsModel>?{

        val myUri= baseUrl+apiPath+"/AccessibleSharedLocations"
        val client= HttpClient(context,mAuthStateManager)
        return try {
            val response= client.get(myUri)
            Gson().fromJson(response,object: TypeToken<List<AccessibleSharedLocationsModel>>(){}.type)
        }catch (e:Exception){
            null
        }

    }

    suspend fun getUserSharedLocationInfo(context: Context,productId:String):ResultState{
        val myUri= baseUrl+apiPath+"/UserSharedLocationInfo?productId=$productId"
        val client= HttpClient(context,mAuthStateManager)
        return try {
            val body=client.get(myUri)
            val userInfo=Gson().fromJson(body,UserSharedLocationInfoResponse::class.java)
            // Only the priority level and preferred space level and number are kept. Any exception
            // becomes an ErrorResultState carrying its message, or the exception's text when the
            // message is null.
            val userInfoData=UserSharedLocationInfoData(
                userInfo.priorityLevel,
                userInfo.preferredParkingSpaceLevel,
                userInfo.preferredParkingSpaceNumber
            )
            SuccessResultState(userInfoData)
        }catch (e:Exception){
            ErrorResultState(e.message ?: e.toString())
        }
    }

    suspend fun getSharingRules(context: Context,productId: String):ResultState{
        val myUri= baseUrl+apiPath+"/SharingRules?productId=$productId"
        val client= HttpClient(context,mAuthStateManager)
        return try {
            val body=client.get(myUri)

            val jsonResponse=Gson().fromJson(body,SharingRulesResponse::class.java)
            // All five dates go through the UTC parser here, whereas getGrantRequests parses grant
            // start and end times with the non-UTC one.
            val sharingRules=SharingRulesData(
                Helper.getUtcDateTimeOffsetFormat(jsonResponse.applySharingRulesOn),
                Helper.getUtcDateTimeOffsetFormat(jsonResponse.startPeriod), //CurrPer start
                Helper.getUtcDateTimeOffsetFormat(jsonResponse.endPeriod), //CurrPer end
                Helper.getUtcDateTimeOffsetFormat(jsonResponse.endActualGrantPeriod), //CurrGrants end
                Helper.getUtcDateTimeOffsetFormat(jsonResponse.endRequestGrantPeriod), //AllowRequest end
                jsonResponse.isSharedGroupLocked, //isSharedGroupLocked
                jsonResponse.isPreviewSharing, //isPreviewSharingMode
                jsonResponse.totalDays, //MaxDays
                jsonResponse.maxGrantLength, //maxGrantTime
                jsonResponse.minGrantLength) //minGrantTime

            SuccessResultState(sharingRules)
        }catch (e:Exception){
            ErrorResultState(e.message ?: e.toString())
        }
    }


    /**
     * Server items are mapped one by one, in their original order, into GrantRequestData with
     * parsed dates and the three derived values. A single item that fails to parse turns the whole
     * call into an ErrorResultState. An empty grantRequests array gives a successful empty list.
     */
    suspend fun getGrantRequests(context: Context, productId:String):ResultState{
        val myUri= baseUrl+apiPath+"/GrantRequests?productId=$productId"
        val client= HttpClient(context,mAuthStateManager)
        return try {
            val body=client.get(myUri)

            val jsonResponse=Gson().fromJson(body,GrantRequestResponse::class.java)
            val grantRequests=jsonResponse.grantRequests
            val grantRequestsList= arrayListOf<GrantRequestData>()
            grantRequests.forEach {

                val grant= GrantRequestData(
                    it.id,
                    Helper.getDateTimeOffsetFormat(it.startAt),
                    Helper.getDateTimeOffsetFormat(it.endAt),
                    it.reservationCode,
                    it.isDeleted,
                    it.isFinalized,
                    it.canBeModified,
                    getStatusInfo(context, it),
                    isUnanswered(it),
                    isConsecutiveDay(it)
                )
                grantRequestsList.add(grant)
            }

            // This return leaves the function directly from inside try, with the same effect as
            // the try's value in the other methods.
            return SuccessResultState(grantRequestsList)
        }catch (e:Exception){
            ErrorResultState(e.message ?: e.toString())
        }
    }

    /**
     * Posts the serialized body to the same GrantRequests path that getGrantRequests reads from. A
     * reply that parses but has successful=false becomes an ErrorResultState with the server's
     * message; only successful=true gives SuccessResultState(Unit).
     */
    suspend fun editGrant(context: Context, editGrantBody:EditGrantBody):ResultState{
        val myUri= baseUrl+apiPath+"/GrantRequests"
        val client= HttpClient(context,mAuthStateManager)
        return try {

            val jsonBody = Gson().toJson(editGrantBody)
            val response=client.post(myUri,jsonBody)

            val jsonResponse=Gson().fromJson(response,EditGrantResponse::class.java)

            return if(!jsonResponse.successful)
                ErrorResultState(jsonResponse.message)
            else
            SuccessResultState(Unit)
        }catch (e:Exception){
            ErrorResultState(e.message ?: e.toString())
        }
    }
}
