/*
 * Sends the account requests (password reset, password change, account creation) as JSON POSTs
 * through one helper. Each public method passes its action path and model to post, which
 * serializes the model, sends it with the stored auth state and turns any failure into an
 * unsuccessful reply.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.ChangePasswordModel;
import com.syvemex.common.server.model.CreateAccountModel;
import com.syvemex.common.server.model.GenericResponseModel;
import com.syvemex.common.server.model.ResetPasswordRequestModel;

/**
 * Account requests. Every method returns a model: a failed request gives one whose isSuccessful()
 * is false.
 */
public class AccountRepository extends RepositoryBase {
    /**
     * Joined as baseUrl + basePath + action, so resetPassword posts to baseUrl followed by
     * v1/Account/ResetPassword; each action must therefore start with a slash.
     */
    private String basePath = "v1/Account";

    public AccountRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
        super(authStateManager, baseUrl, clientId);
    }

    public GenericResponseModel resetPassword(Context context, ResetPasswordRequestModel model) {
        return post(context, "/ResetPassword", model);
    }

    public GenericResponseModel changePassword(Context context, ChangePasswordModel model) {
        return post(context, "/ChangePassword", model);
    }

    public GenericResponseModel createAccount(Context context, CreateAccountModel model) {
        return post(context, "/CreateAccount", model);
    }

    private GenericResponseModel post(Context context, String action, Object model) {
        GenericResponseModel result = null;
        try {
            Gson gson = new Gson();
            String response = new HttpClient(context, mAuthStateManager)
                    .executePostRequestJava(baseUrl + basePath + action, gson.toJson(model), "POST");
            result = gson.fromJson(response, GenericResponseModel.class);
        } catch (Exception ex) {
            // Any exception, whether from the request or from parsing the reply, is dropped here.
            result = null;
        }

        // A caught exception and a reply that parses to null both end here as a fresh model whose
        // successful field is false.
        return result != null ? result : new GenericResponseModel();
    }
}
