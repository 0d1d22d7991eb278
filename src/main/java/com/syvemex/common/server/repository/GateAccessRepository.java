/*
 * Wraps the gate-access endpoints: availability, booking and cancelling, the ticket list,
 * check-in, exit, check-out and status. Each public method builds its URL from baseUrl and
 * basePath, serializes its request with the shared date-formatting Gson, sends it through get or
 * post and parses the reply into its model. Each method catches exceptions from the request, URL
 * encoding or parsing on its own.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.AccessGroupAvailabilityInfoModel;
import com.syvemex.common.server.model.CheckInModel;
import com.syvemex.common.server.model.CheckInResponseModel;
import com.syvemex.common.server.model.CheckOutModel;
import com.syvemex.common.server.model.ExitModel;
import com.syvemex.common.server.model.ExitResponseModel;
import com.syvemex.common.server.model.GenericResultModel;
import com.syvemex.common.server.model.ReserveParkingSpaceModel;
import com.syvemex.common.server.model.StatusModel;
import com.syvemex.common.server.model.StatusResponse;
import com.syvemex.common.util.Helper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Parking sessions, tickets and bookings of the signed-in user. Except getStatus, every method
 * returns null when the request fails.
 */
public class GateAccessRepository extends RepositoryBase {
    /**
     * Every endpoint is baseUrl + v1/GateAccess + a path starting with a slash, for example
     * v1/GateAccess/Tickets.
     */
    private String basePath = "v1/GateAccess";

    /**
     * Dates go out in the same local "yyyy-MM-dd'T'HH:mm:ss" form as Helper.formatIsoDateTime.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public GateAccessRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
        super(authStateManager, baseUrl, clientId);
    }

    public AccessGroupAvailabilityInfoModel getAccessGroupAvailability(Context context, int accessGroupId, Date startTime, Date endTime) {
        try {
            // Query values are URL-encoded because the formatted times contain colons; a time of
            // 09:30:00 goes out as 09%3A30%3A00.
            String url = baseUrl + basePath + "/Availability?accessGroupId=" + accessGroupId
                    + "&startTime=" + URLEncoder.encode(Helper.formatIsoDateTime(startTime), "UTF-8")
                    + "&endTime=" + URLEncoder.encode(Helper.formatIsoDateTime(endTime), "UTF-8");
            return gson.fromJson(get(context, url), AccessGroupAvailabilityInfoModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public GenericResultModel cancelReservation(Context context, String reservationCode) {
        try {
            // The body is a one-entry JSON object holding reservationCode, so no request class is
            // needed for this call.
            String body = gson.toJson(Collections.singletonMap("reservationCode", reservationCode));
            return gson.fromJson(post(context, baseUrl + basePath + "/CancelReservation", body), GenericResultModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public GenericResultModel reserveParkingSpace(Context context, ReserveParkingSpaceModel model) {
        try {
            return gson.fromJson(post(context, baseUrl + basePath + "/ReserveParkingSpace", gson.toJson(model)), GenericResultModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public List<StatusModel> getTickets(Context context) {
        try {
            // The anonymous TypeToken subclass keeps the element type StatusModel, which erasure
            // would otherwise drop, so Gson builds StatusModel items instead of maps.
            Type listType = new TypeToken<ArrayList<StatusModel>>() {
            }.getType();
            // A reply that parses to null is returned as null too, just like a failed request.
            return gson.fromJson(get(context, baseUrl + basePath + "/Tickets"), listType);
        } catch (Exception ex) {
            return null;
        }
    }

    public ExitResponseModel exit(Context context, ExitModel model) {
        try {
            // Parse failures are caught like transport failures, so a null result does not tell
            // the caller which of the two happened.
            return gson.fromJson(post(context, baseUrl + basePath + "/Exit", gson.toJson(model)), ExitResponseModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public CheckInResponseModel checkIn(Context context, CheckInModel model) {
        try {
            return gson.fromJson(post(context, baseUrl + basePath + "/CheckIn", gson.toJson(model)), CheckInResponseModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public GenericResultModel checkOut(Context context, CheckOutModel model) {
        try {
            return gson.fromJson(post(context, baseUrl + basePath + "/CheckOut", gson.toJson(model)), GenericResultModel.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Never null: a failed request gives a response whose isSuccessful() is false.
     */
    public StatusResponse getStatus(Context context) {
        StatusResponse result = null;
        try {
            result = gson.fromJson(get(context, baseUrl + basePath + "/Status"), StatusResponse.class);
        } catch (Exception ex) {
            result = null;
        }

        // Both a caught exception and a null parse result reach this fallback.
        return result != null ? result : new StatusResponse();
    }

    /**
     * A new HttpClient per request; only the auth state manager held by RepositoryBase is shared
     * between calls.
     */
    private String get(Context context, String url) {
        return new HttpClient(context, mAuthStateManager).executeRequestJava(url, "GET");
    }

    private String post(Context context, String url, String body) {
        return new HttpClient(context, mAuthStateManager).executePostRequestJava(url, body, "POST");
    }
}
