/*
 * Fetches the access groups that can be reserved from the ParkingPlace endpoint through the
 * authenticated HttpClient, then decodes the JSON list with Gson. Any failure in the request or in
 * parsing yields null, so callers must tell null (failed) apart from an empty list.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.ReservableAccessGroupModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ParkingPlaceRepository extends RepositoryBase {
    private String basePath = "v1/ParkingPlace";

    public ParkingPlaceRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
         super(authStateManager, baseUrl, clientId);
    }

    public List<ReservableAccessGroupModel> getReservableAccessGroups(Context context) {
        List<ReservableAccessGroupModel> result = null;
        try {
            String response = new HttpClient(context, mAuthStateManager)
                    .executeRequestJava(baseUrl + basePath + "/ReservableAccessGroups", "GET");

            // The anonymous TypeToken subclass keeps the generic element type, which erasure would
            // drop from a plain class literal.
            Type listType = new TypeToken<ArrayList<ReservableAccessGroupModel>>() {
            }.getType();

            result = new Gson().fromJson(response, listType);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }
}
