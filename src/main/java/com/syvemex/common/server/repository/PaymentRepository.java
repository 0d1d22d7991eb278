/*
 * Fetches the payment cards stored for the signed-in user with one authorized GET and parses the
 * JSON array into card models. Any failure of the request or the parse is absorbed into an empty
 * list, which CreditCardsActivity then shows as its empty state.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.UserCreditCardModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the payment cards stored for the signed-in user.
 */
public class PaymentRepository extends RepositoryBase {
    private String basePath = "v1/Payment";

    public PaymentRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
        super(authStateManager, baseUrl, clientId);
    }

    /**
     * Never null: a failed request gives an empty list, because callers use the list unchecked.
     */
    public List<UserCreditCardModel> getCreditCards(Context context) {
        List<UserCreditCardModel> result = null;
        try {
            String response = new HttpClient(context, mAuthStateManager)
                    .executeRequestJava(baseUrl + basePath + "/CreditCards", "GET");
            // TypeToken carries the element type past erasure, so each array item becomes a
            // UserCreditCardModel.
            Type listType = new TypeToken<ArrayList<UserCreditCardModel>>() {
            }.getType();
            result = new Gson().fromJson(response, listType);
        } catch (Exception ex) {
            result = null;
        }

        // Both a caught exception and a reply that parses to null get this new empty ArrayList.
        return result != null ? result : new ArrayList<>();
    }
}
