/*
 * Brings the stored parking-space accesses for a device into line with the server.
 * getUserAccessGrants fetches the grants for an FCM device ID and inserts or updates each one in
 * Helper.database. It then deletes the stored space and gate accesses whose reservation codes the
 * server no longer lists, and returns the fetched list. Any exception yields an ErrorResultState.
 */
package com.syvemex.common.server.repository

import android.content.Context
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.server.model.ServerParkingSpaceAccess
import com.syvemex.common.ui.viewModels.states.ErrorResultState
import com.syvemex.common.ui.viewModels.states.ResultState
import com.syvemex.common.ui.viewModels.states.SuccessResultState
import com.syvemex.common.util.Helper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ParkingSpaceAccessRepositoryKt(
    manager: AuthStateManager,
    baseUrl:String,
    clientId:String):RepositoryBase(manager,baseUrl,clientId){

    private val apiPath= "v1/ParkingPlaceAccess"

    suspend fun getUserAccessGrants(context: Context, fcmDeviceId:String):ResultState{

        val myUri= baseUrl+apiPath+"/UserAccessGrants?deviceId=$fcmDeviceId"
        val client= HttpClient(context,mAuthStateManager)
        return try {
            val response= client.get(myUri)

            val accessList = Gson().fromJson(response, object: TypeToken<List<ServerParkingSpaceAccess>>(){}.type) as List<ServerParkingSpaceAccess>

            // The upsert pass runs before the removal pass, so every code just received is already
            // stored when stale entries are compared.
            for(serverAccess in accessList){
                Helper.database.insertOrUpdateParkingSpaceAccess(serverAccess)
            }

            // remove stored accesses that the server no longer reports
            for(access in Helper.database.getParkingPlaceAccesses("")){
                // Matching uses reservationCode equality: with stored codes A and B and a server
                // list of [A], B's space and gate accesses are deleted. An empty server list
                // deletes every access the query returns.
                if(accessList.none{it.reservationCode.equals(access.reservationCode)}){
                    Helper.database.deleteParkingSpaceAccess(access.reservationCode)
                    Helper.database.deleteGateAccess(access.reservationCode)
                }
            }

            SuccessResultState(accessList)
        }catch (e:Exception){
            ErrorResultState(e.message ?: e.toString())
        }
    }
}
