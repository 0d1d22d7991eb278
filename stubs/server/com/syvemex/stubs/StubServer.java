// Stand-in for the two servers the app talks to over HTTP, on one loopback port (system property
// stub.port, default 18080, the port in res/raw/a.json and b.json):
//  - the parking REST backend: any path ending in ".../api/v1/<Area>/<Action>" (prod "/api/",
//    staging "/staging/api/", backup "/backup/api/" and "/staging/backup/api/" all reach the same
//    BackendStore), answering from what was stored or posted;
//  - the OpenID provider: ".../connect/authorize", ".../connect/token" (prod under "/", staging
//    under "/staging/"), see OpenIdProvider.
// Every request is written to a log that tests can read.
package com.syvemex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final BackendStore store;
    private final OpenIdProvider openId;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public StubServer() {
        this(new BackendStore());
    }

    public StubServer(BackendStore store) {
        this.store = store;
        this.openId = new OpenIdProvider(store);
    }

    /** Starts on the port of system property stub.port, default 18080. */
    public synchronized void start() throws IOException {
        start(Integer.getInteger("stub.port", 18080));
    }

    /** Port 0 picks a free port; getPort() tells which. */
    public synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public BackendStore getStore() {
        return store;
    }

    public OpenIdProvider getOpenId() {
        return openId;
    }

    /** "METHOD /path?query" of every request, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    public void clearRequestLog() {
        requestLog.clear();
    }

    /** Empties the store, the provider's codes and tokens, and the log. */
    public void reset() {
        store.reset();
        openId.reset();
        requestLog.clear();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requestLog.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(rawQuery);
            String bearer = bearer(exchange.getRequestHeaders().getFirst("Authorization"));

            int connect = path.indexOf("/connect/");
            int api = path.indexOf("/api/");
            OpenIdProvider.Answer answer;
            if (connect >= 0) {
                String prefix = path.substring(0, connect);
                String action = path.substring(connect + "/connect/".length());
                String issuer = "http://127.0.0.1:" + getPort() + prefix;
                answer = openIdRoute(method, action, query, body, issuer);
            } else if (api >= 0) {
                answer = restRoute(method, path.substring(api + "/api/".length()), query, body, bearer);
            } else {
                answer = new OpenIdProvider.Answer(404, "text/plain", "not found", null);
            }
            send(exchange, answer);
        } catch (Exception e) {
            send(exchange, new OpenIdProvider.Answer(500, "text/plain", String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    private OpenIdProvider.Answer openIdRoute(String method, String action, Map<String, String> query,
                                              String body, String issuer) {
        switch (action) {
            case "authorize":
                if ("POST".equals(method)) {
                    Map<String, String> form = new LinkedHashMap<>(query);
                    form.putAll(parseForm(body));
                    return openId.authorize("POST", form);
                }
                return openId.authorize("GET", query);
            case "token":
                if (!"POST".equals(method)) return new OpenIdProvider.Answer(405, "text/plain", "POST only", null);
                return openId.token(parseForm(body), issuer);
            default:
                return new OpenIdProvider.Answer(404, "text/plain", "not found", null);
        }
    }

    private static void send(HttpExchange exchange, OpenIdProvider.Answer answer) throws IOException {
        if (answer.location != null) exchange.getResponseHeaders().set("Location", answer.location);
        if (answer.contentType != null) exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (answer.body == null) {
            exchange.sendResponseHeaders(answer.status, -1);
            return;
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    // ------------------------------------------------------------------ REST backend

    private OpenIdProvider.Answer restRoute(String method, String route, Map<String, String> query,
                                            String body, String bearer) {
        String key = method + " " + route;
        switch (key) {
            // no sign-in needed
            case "GET v1/ParkingPlaceAccess/SingleAccessGrant": {
                BackendStore.Access access = store.grantSingleAccess(query.get("reservationCode"),
                        query.get("email"), query.get("deviceId"));
                return access == null ? notFound() : json(accessJson(access));
            }
            case "POST v1/ParkingPlaceAccess/SingleAccessStatus": {
                JsonObject o = parse(body);
                BackendStore.Access access = store.getAccess(str(o, "reservationCode") == null ? "" : str(o, "reservationCode"));
                return access == null ? notFound() : json(accessStatusJson(access));
            }
            case "POST v1/ParkingPlaceAccess/OpenGateSingleAccess": {
                JsonObject o = parse(body);
                return json(store.openGate(str(o, "reservationCode"), num(o, "gateId").intValue(),
                        num(o, "latitude").doubleValue(), num(o, "longitude").doubleValue()));
            }
            case "POST v1/Account/CreateAccount": {
                JsonObject o = parse(body);
                String email = str(o, "email") != null ? str(o, "email") : str(o, "userName");
                @SuppressWarnings("unchecked")
                Map<String, Object> posted = gson.fromJson(o, Map.class);
                return json(outcomeJson(store.createAccount(email, str(o, "password"), str(o, "primaryCarPlate"),
                        o.has("primaryCarCategory") && !o.get("primaryCarCategory").isJsonNull()
                                ? o.get("primaryCarCategory").getAsInt() : null,
                        str(o, "reCaptcha"), bool(o, "autoPayment"), str(o, "defaultLanguageCode"), posted)));
            }
            case "POST v1/Account/ResetPassword": {
                JsonObject o = parse(body);
                return json(outcomeJson(store.resetPassword(str(o, "email"), str(o, "newPassword"), str(o, "passwordToken"))));
            }
            case "GET v1/Settings": {
                return json(settingsJson(store.getSettings()));
            }
            default:
                break;
        }

        BackendStore.User user = store.getUser(openId.userForAccessToken(bearer));
        if (user == null) {
            return isKnownSignedInRoute(key) ? new OpenIdProvider.Answer(401, "application/json", "{\"error\":\"invalid_token\"}", null) : notFound();
        }
        switch (key) {
            case "GET v1/ParkingPlaceAccess/UserAccessGrants": {
                List<Object> list = new ArrayList<>();
                for (BackendStore.Access a : store.accessesOf(user)) list.add(accessJson(a));
                return json(list);
            }
            case "GET v1/ParkingPlace/ReservableAccessGroups": {
                List<Object> list = new ArrayList<>();
                for (BackendStore.AccessGroup g : store.getAccessGroups()) {
                    if (!g.reservable) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("accessGroupId", g.accessGroupId);
                    m.put("name", g.name);
                    m.put("observeAvailability", g.observeAvailability);
                    list.add(m);
                }
                return json(list);
            }
            case "POST v1/Account/ChangePassword": {
                JsonObject o = parse(body);
                return json(outcomeJson(store.changePassword(user, str(o, "oldPassword"), str(o, "newPassword"))));
            }
            case "GET v1/GateAccess/Availability": {
                return json(availabilityJson(parseInt(query.get("accessGroupId")),
                        BackendStore.parseTime(query.get("startTime")), BackendStore.parseTime(query.get("endTime"))));
            }
            case "POST v1/GateAccess/CancelReservation": {
                JsonObject o = parse(body);
                return json(resultJson(store.cancelReservation(user, str(o, "reservationCode"))));
            }
            case "POST v1/GateAccess/ReserveParkingSpace": {
                JsonObject o = parse(body);
                return json(resultJson(store.reserve(user, num(o, "accessGroupId").intValue(),
                        BackendStore.parseTime(str(o, "startTime")), BackendStore.parseTime(str(o, "endTime")),
                        str(o, "carPlate"), num(o, "paymentType").intValue(), uuid(str(o, "cardId")))));
            }
            case "GET v1/GateAccess/Tickets": {
                List<BackendStore.Ticket> tickets = store.getTickets(user.email);
                List<Object> list = new ArrayList<>();
                for (int i = tickets.size() - 1; i >= 0; i--) list.add(ticketJson(tickets.get(i)));
                return json(list);
            }
            case "POST v1/GateAccess/CheckIn": {
                JsonObject o = parse(body);
                return json(outcomeJson(store.checkIn(user, str(o, "plate"))));
            }
            case "POST v1/GateAccess/Exit": {
                JsonObject o = parse(body);
                return json(outcomeJson(store.exit(user, str(o, "plate"), str(o, "ticketNumber"))));
            }
            case "POST v1/GateAccess/CheckOut": {
                JsonObject o = parse(body);
                return json(resultJson(store.checkOut(user, str(o, "ticketNumber"),
                        num(o, "paymentType").intValue(), uuid(str(o, "cardId")))));
            }
            case "GET v1/GateAccess/Status": {
                BackendStore.Ticket ticket = store.openTicket(user);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", ticket == null ? null : ticketJson(ticket));
                m.put("ok", true);
                return json(m);
            }
            case "GET v1/Payment/CreditCards": {
                List<Object> list = new ArrayList<>();
                synchronized (store) {
                    for (BackendStore.Card c : user.cards) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", c.id.toString());
                        m.put("cardNumber", c.cardNumber);
                        m.put("phoneNumber", c.phoneNumber);
                        m.put("storedOn", BackendStore.formatLocal(c.storedOn));
                        m.put("isPrimary", c.isPrimary);
                        list.add(m);
                    }
                }
                return json(list);
            }
            case "GET v1/User/UserInfo": {
                return json(userJson(user));
            }
            case "POST v1/User/UpdateUserInfo": {
                JsonObject o = parse(body);
                synchronized (store) {
                    if (str(o, "firstName") != null) user.firstName = str(o, "firstName");
                    if (str(o, "lastName") != null) user.lastName = str(o, "lastName");
                    if (str(o, "phoneNumber") != null) user.phoneNumber = str(o, "phoneNumber");
                    if (str(o, "primaryCarPlate") != null) user.primaryCarPlate = str(o, "primaryCarPlate");
                    if (o.has("primaryCarCategory") && !o.get("primaryCarCategory").isJsonNull()) {
                        user.primaryCarCategory = o.get("primaryCarCategory").getAsInt();
                    }
                    if (bool(o, "autoPayment") != null) user.autoPayment = bool(o, "autoPayment");
                }
                return json(outcomeJson(BackendStore.Outcome.ok("Saved.")));
            }
            case "GET v1/ParkingSharing/AccessibleSharedLocations": {
                List<Object> list = new ArrayList<>();
                for (BackendStore.SharedLocation l : store.sharedLocationsOf(user)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", l.id);
                    m.put("name", l.name);
                    list.add(m);
                }
                return json(list);
            }
            case "GET v1/ParkingSharing/UserSharedLocationInfo": {
                BackendStore.SharedLocation l = store.sharedLocationOf(user, query.get("productId"));
                if (l == null) return notFound();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("priorityLevel", l.priorityLevel);
                m.put("preferredParkingSpaceLevel", l.preferredParkingSpaceLevel);
                m.put("preferredParkingSpaceNumber", l.preferredParkingSpaceNumber);
                return json(m);
            }
            case "GET v1/ParkingSharing/SharingRules": {
                BackendStore.SharedLocation l = store.sharedLocationOf(user, query.get("productId"));
                return l == null ? notFound() : json(rulesJson(l));
            }
            case "GET v1/ParkingSharing/GrantRequests": {
                BackendStore.SharedLocation l = store.sharedLocationOf(user, query.get("productId"));
                if (l == null) return notFound();
                List<Object> list = new ArrayList<>();
                for (BackendStore.GrantRequest g : store.grantRequestsOf(user, l)) list.add(grantJson(g));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("grantRequests", list);
                return json(m);
            }
            case "POST v1/ParkingSharing/GrantRequests": {
                JsonObject o = parse(body);
                List<BackendStore.GrantEdit> edits = new ArrayList<>();
                JsonArray items = o.has("grantRequests") && o.get("grantRequests").isJsonArray()
                        ? o.getAsJsonArray("grantRequests") : new JsonArray();
                for (JsonElement e : items) {
                    JsonObject item = e.getAsJsonObject();
                    BackendStore.GrantEdit edit = new BackendStore.GrantEdit();
                    edit.id = str(item, "id");
                    edit.startAt = BackendStore.parseTime(str(item, "startAt"));
                    edit.endAt = BackendStore.parseTime(str(item, "endAt"));
                    edit.isDeleted = Boolean.TRUE.equals(bool(item, "isDeleted"));
                    edits.add(edit);
                }
                return json(outcomeJson(store.editGrantRequests(user, str(o, "productId"), edits)));
            }
            default:
                return notFound();
        }
    }

    private static boolean isKnownSignedInRoute(String key) {
        return key.startsWith("GET v1/") || key.startsWith("POST v1/");
    }

    // ------------------------------------------------------------------ JSON shapes of the app's models

    /** ServerParkingSpaceAccess. */
    private Map<String, Object> accessJson(BackendStore.Access a) {
        synchronized (store) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("reservationCode", a.reservationCode);
            m.put("clientEmail", a.clientEmail);
            m.put("passwordToken", a.passwordToken);
            m.put("isPasswordSet", store.isPasswordSet(a.clientEmail));
            m.put("isSingleAccess", a.isSingleAccess);
            m.put("cancelled", a.cancelled);
            m.put("enforceQrCodeScan", a.enforceQrCodeScan);
            m.put("allowMultipleEntrances", a.allowMultipleEntrances);
            m.put("observeAvailability", a.observeAvailability);
            m.put("startTime", BackendStore.formatUtc(a.startTime));
            m.put("endTime", BackendStore.formatUtc(a.endTime));
            m.put("totalPrice", a.totalPriceText());
            m.put("destinationInfo", a.destinationInfo);
            m.put("destinationDescription", a.destinationDescription);
            m.put("facilityName", a.facilityName);
            m.put("facilityAddress", a.facilityAddress);
            m.put("companyName", a.companyName);
            m.put("companyLogoUrl", a.companyLogoUrl);
            m.put("supportPhone", a.supportPhone);
            m.put("grantLabel", a.grantLabel);
            m.put("accessGroupId", a.accessGroupId);
            m.put("type", a.type);
            m.put("carPlates", new ArrayList<>(a.carPlates));
            List<Object> gates = new ArrayList<>();
            for (BackendStore.Gate g : a.gates) gates.add(gateJson(g));
            m.put("gateAccessRecords", gates);
            return m;
        }
    }

    /** ServerGateAccess. */
    private static Map<String, Object> gateJson(BackendStore.Gate g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("productPlaceGateId", g.productPlaceGateId);
        m.put("gateLabel", g.gateLabel);
        m.put("gateColor", g.gateColor);
        m.put("message", g.message);
        m.put("ip", g.ip);
        m.put("qrCode", g.qrCode);
        m.put("wiFiSSID", g.wiFiSSID);
        m.put("wiFiPassword", g.wiFiPassword);
        m.put("openGateToken", g.openGateToken);
        m.put("closeGateToken", g.closeGateToken);
        m.put("operationSuccessfulToken", g.operationSuccessfulToken);
        m.put("latitude", g.latitude);
        m.put("longitude", g.longitude);
        m.put("tokenUsed", g.tokenUsed);
        m.put("type", g.type);
        return m;
    }

    /** ServerAccessStatus. */
    private Map<String, Object> accessStatusJson(BackendStore.Access a) {
        synchronized (store) {
            int available = store.availableSpaces(a);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("availableSpaces", Math.max(0, available));
            m.put("lastChangeTime", BackendStore.formatLocal(a.lastChangeTime));
            m.put("serviceMessage", store.serviceMessage(a));
            m.put("hasEntered", a.hasEntered);
            m.put("accessGroupFull", available == 0);
            return m;
        }
    }

    /** StatusModel. */
    private Map<String, Object> ticketJson(BackendStore.Ticket t) {
        synchronized (store) {
            BackendStore.CarPark carPark = store.carPark(t.qrCode);
            Date end = t.exitedAt != null ? t.exitedAt : t.paid ? t.exitDeadline : new Date();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ticketNumber", t.ticketNumber);
            m.put("startTime", BackendStore.formatLocal(t.startTime));
            m.put("endTime", BackendStore.formatLocal(end));
            m.put("lastActivityTime", BackendStore.formatLocal(t.lastActivityTime));
            m.put("basePrice", store.basePrice(t));
            m.put("totalPrice", store.totalPrice(t));
            m.put("tax", 0.0);
            m.put("promoDiscount", store.promoDiscount(t));
            m.put("expired", store.isExpired(t));
            m.put("paidAccess", carPark != null && carPark.pricePerHour > 0);
            m.put("paid", t.paid);
            m.put("entered", t.isOpen());
            m.put("location", carPark == null ? null : carPark.location);
            m.put("address", carPark == null ? null : carPark.address);
            m.put("accessType", carPark == null ? 0 : carPark.accessType);
            return m;
        }
    }

    /** AccessGroupAvailabilityInfoModel. */
    private Map<String, Object> availabilityJson(int accessGroupId, Date start, Date end) {
        synchronized (store) {
            BackendStore.AccessGroup g = store.getAccessGroup(accessGroupId);
            String reason = store.unavailableReason(g, start, end);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("available", reason == null);
            m.put("message", reason);
            m.put("accessGroupId", accessGroupId);
            m.put("startTime", BackendStore.formatLocal(start));
            m.put("endTime", BackendStore.formatLocal(end));
            if (g != null) {
                m.put("location", g.location);
                m.put("description", g.description);
                m.put("address", g.address);
                m.put("city", g.city);
                m.put("totalPrice", reason == null ? store.bookingPrice(g, start, end) : 0.0);
                m.put("currency", g.currency);
                m.put("latitude", g.latitude);
                m.put("longitude", g.longitude);
            }
            return m;
        }
    }

    /** UserInfoModel. */
    private Map<String, Object> userJson(BackendStore.User u) {
        synchronized (store) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("aspNetUserId", u.aspNetUserId);
            m.put("firstName", u.firstName);
            m.put("lastName", u.lastName);
            m.put("email", u.email);
            m.put("emailConfirmed", u.emailConfirmed);
            m.put("phoneNumber", u.phoneNumber);
            m.put("primaryCarPlate", u.primaryCarPlate);
            m.put("primaryCarCategory", u.primaryCarCategory);
            m.put("autoPayment", u.autoPayment);
            m.put("credit", u.credit);
            m.put("creditCurrency", u.creditCurrency);
            m.put("active", u.active);
            m.put("defaultLanguageCode", u.defaultLanguageCode);
            return m;
        }
    }

    /** SystemConfigurationModel. */
    private Map<String, Object> settingsJson(BackendStore.Settings s) {
        synchronized (store) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("supportPhoneNumber", s.supportPhoneNumber);
            m.put("serviceMessageEn", s.serviceMessageEn);
            m.put("serviceMessageSr", s.serviceMessageSr);
            m.put("minAndroidVersion", s.minAndroidVersion);
            m.put("minIPhoneVersion", s.minIPhoneVersion);
            return m;
        }
    }

    /** SharingRulesResponse: times in UTC with an offset. */
    private Map<String, Object> rulesJson(BackendStore.SharedLocation l) {
        synchronized (store) {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("applySharingRulesOn", BackendStore.formatOffset(l.applySharingRulesOn, utc));
            m.put("currentPeriodStartAt", BackendStore.formatOffset(l.currentPeriodStartAt, utc));
            m.put("currentPeriodEndAt", BackendStore.formatOffset(l.currentPeriodEndAt, utc));
            m.put("actualGrantsPeriodEndAt", BackendStore.formatOffset(l.actualGrantsPeriodEndAt, utc));
            m.put("requestGrantsPeriodEndAt", BackendStore.formatOffset(l.requestGrantsPeriodEndAt, utc));
            m.put("sharedGroupLocked", l.sharedGroupLocked);
            m.put("previewSharingMode", l.previewSharingMode);
            m.put("totalNumberOfDays", l.totalNumberOfDays);
            m.put("maxGrantLengthInMinutes", l.maxGrantLengthInMinutes);
            m.put("minGrantLengthInMinutes", l.minGrantLengthInMinutes);
            return m;
        }
    }

    /** GrantRequestItemResponse: times in the local zone with an offset. */
    private Map<String, Object> grantJson(BackendStore.GrantRequest g) {
        synchronized (store) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.put("startAt", BackendStore.formatOffset(g.startAt, TimeZone.getDefault()));
            m.put("endAt", BackendStore.formatOffset(g.endAt, TimeZone.getDefault()));
            m.put("reservationCode", g.reservationCode);
            m.put("isDeleted", g.isDeleted);
            m.put("isFinalized", g.isFinalized);
            m.put("canBeModified", g.canBeModified);
            return m;
        }
    }

    /** GenericResponseModel, CheckInResponseModel, ExitResponseModel, EditGrantResponse. */
    private static Map<String, Object> outcomeJson(BackendStore.Outcome o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("successful", o.successful);
        m.put("message", o.message);
        return m;
    }

    /** GenericResultModel. */
    private static Map<String, Object> resultJson(BackendStore.Outcome o) {
        Map<String, Object> m = outcomeJson(o);
        m.put("transactionId", o.transactionId);
        m.put("replyCode", null);
        m.put("redirectUrl", o.redirectUrl);
        return m;
    }

    // ------------------------------------------------------------------ small helpers

    private OpenIdProvider.Answer json(Object value) {
        return new OpenIdProvider.Answer(200, "application/json; charset=utf-8", gson.toJson(value), null);
    }

    private static OpenIdProvider.Answer notFound() {
        return new OpenIdProvider.Answer(404, "application/json", "{\"error\":\"not_found\"}", null);
    }

    private static JsonObject parse(String body) {
        JsonElement e = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Number num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsNumber();
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    private static UUID uuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String bearer(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
