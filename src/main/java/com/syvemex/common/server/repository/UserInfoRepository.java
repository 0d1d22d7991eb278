package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.GenericResponseModel;
import com.syvemex.common.server.model.UpdateUserModel;
import com.syvemex.common.server.model.UserInfoModel;

/**
 * Reads and updates the profile of the signed-in user.
 */
public class UserInfoRepository extends RepositoryBase {
    /**
     * Endpoint suffixes carry their own leading slash, as in baseUrl + "v1/User" + "/UserInfo".
     */
    private String basePath = "v1/User";

    public UserInfoRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
        super(authStateManager, baseUrl, clientId);
    }

    /**
     * Returns null on any failure.
     */
    public UserInfoModel getUserInfo(Context context) {
        UserInfoModel result = null;
        try {
            String response = new HttpClient(context, mAuthStateManager)
                    .executeRequestJava(baseUrl + basePath + "/UserInfo", "GET");
            // An empty body parses to null, which the caller cannot tell apart from a failure.
            result = new Gson().fromJson(response, UserInfoModel.class);
        } catch (Exception ex) {
            // runBlocking clears the interrupt it throws for; it is kept for the caller's check.
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            result = null;
        }

        return result;
    }

    /**
     * Never null: true only when the server reports the update as successful.
     */
    public Boolean updateUserInfo(Context context, UpdateUserModel model) {
        try {
            // One Gson instance serialises the request model and parses the reply.
            Gson gson = new Gson();
            String response = new HttpClient(context, mAuthStateManager)
                    .executePostRequestJava(baseUrl + basePath + "/UpdateUserInfo", gson.toJson(model), "POST");
            GenericResponseModel result = gson.fromJson(response, GenericResponseModel.class);
            // A missing or empty reply parses to null and counts as not successful, so the result
            // is false rather than null.
            return result != null && result.isSuccessful();
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            return false;
        }
    }
}
