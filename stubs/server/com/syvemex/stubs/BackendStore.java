// Stand-in for the data of the parking REST backend (the server behind "api_uri" in res/raw/a.json
// and b.json): users, cards, accesses with their gates, access groups and bookings, car parks and
// tickets, system settings and parking-sharing locations with their grant requests. Everything is
// in memory; tests seed it through the add* methods and read back what the app stored or posted.
// The rules a real server would apply (prices, availability, payment) are kept simple and are
// computed from this state only. No payment is ever made: a request that costs money is answered
// as unpaid unless a test has called setPaymentsAccepted(true).
package com.syvemex.stubs;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class BackendStore {

    /** Result of an operation: the answer's "successful" flag and "message". */
    public static class Outcome {
        public final boolean successful;
        public final String message;
        public final String transactionId;
        /** A bank page where an unpaid payment goes on (3-D Secure), or null. */
        public String redirectUrl;

        Outcome(boolean successful, String message, String transactionId) {
            this.successful = successful;
            this.message = message;
            this.transactionId = transactionId;
        }

        static Outcome ok(String message) {
            return new Outcome(true, message, null);
        }

        static Outcome fail(String message) {
            return new Outcome(false, message, null);
        }
    }

    public static class User {
        public String aspNetUserId = UUID.randomUUID().toString();
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public String primaryCarPlate;
        public int primaryCarCategory;
        public boolean autoPayment;
        public double credit;
        public String creditCurrency = "RSD";
        public String defaultLanguageCode = "en";
        public boolean emailConfirmed = true;
        public boolean active = true;
        public final List<Card> cards = new ArrayList<>();

        public Card addCard(String cardNumber) {
            Card card = new Card();
            card.cardNumber = cardNumber;
            card.isPrimary = cards.isEmpty();
            card.phoneNumber = phoneNumber;
            cards.add(card);
            return card;
        }
    }

    public static class Card {
        public UUID id = UUID.randomUUID();
        public String cardNumber;
        public String phoneNumber;
        public Date storedOn = new Date();
        public boolean isPrimary;
    }

    public static class Gate {
        public int productPlaceGateId;
        public String gateLabel;
        public String gateColor = "2E7D32";
        public String message;
        public String ip;
        public String qrCode;
        public String wiFiSSID;
        public String wiFiPassword;
        public String openGateToken;
        public String closeGateToken;
        public String operationSuccessfulToken;
        public double latitude;
        public double longitude;
        public boolean tokenUsed;
        public int type;
        /** A gate the server cannot reach answers "Error" to an open request. */
        public boolean online = true;
        /** Above 0, an open request from farther away than this answers "GeoFenceNotValid". */
        public double geofenceMeters;

        Gate copy() {
            Gate g = new Gate();
            g.productPlaceGateId = productPlaceGateId;
            g.gateLabel = gateLabel;
            g.gateColor = gateColor;
            g.message = message;
            g.ip = ip;
            g.qrCode = qrCode;
            g.wiFiSSID = wiFiSSID;
            g.wiFiPassword = wiFiPassword;
            g.openGateToken = openGateToken;
            g.closeGateToken = closeGateToken;
            g.operationSuccessfulToken = operationSuccessfulToken;
            g.latitude = latitude;
            g.longitude = longitude;
            g.tokenUsed = tokenUsed;
            g.type = type;
            g.online = online;
            g.geofenceMeters = geofenceMeters;
            return g;
        }
    }

    /** A reservation (invitation, booking or approved grant) with the gates it opens. */
    public static class Access {
        public String reservationCode;
        public String clientEmail;
        public String passwordToken = randomToken();
        public boolean isSingleAccess = true;
        public boolean cancelled;
        public boolean enforceQrCodeScan;
        public boolean allowMultipleEntrances = true;
        public boolean observeAvailability;
        public Date startTime = new Date(System.currentTimeMillis() - 3600_000L);
        public Date endTime = new Date(System.currentTimeMillis() + 30L * 86400_000L);
        public double price;
        public String currency = "RSD";
        public String destinationInfo;
        public String destinationDescription;
        public String facilityName;
        public String facilityAddress;
        public String companyName;
        public String companyLogoUrl;
        public String supportPhone;
        public String grantLabel;
        public int accessGroupId;
        public int type = 1;
        public final List<String> carPlates = new ArrayList<>();
        public final List<Gate> gates = new ArrayList<>();
        public final List<String> deviceIds = new ArrayList<>();
        public boolean hasEntered;
        public Date lastChangeTime;

        /** Adds a gate with generated tokens, SSID, Wi-Fi password and QR code. */
        public Gate addGate(int gateId, String label) {
            Gate gate = newGate(gateId, label);
            gates.add(gate);
            return gate;
        }

        public Gate getGate(int gateId) {
            for (Gate g : gates) {
                if (g.productPlaceGateId == gateId) return g;
            }
            return null;
        }

        /** As the app's lists show it, e.g. "0.00 RSD" for a free one. */
        public String totalPriceText() {
            return String.format(Locale.US, "%.2f %s", price, currency);
        }
    }

    public static class AccessGroup {
        public int accessGroupId;
        public String name;
        public boolean reservable = true;
        /** A group that observes availability is booked by whole days. */
        public boolean observeAvailability;
        public int capacity = 1;
        public double pricePerHour;
        public double pricePerDay;
        public String currency = "RSD";
        public String location;
        public String description;
        public String address;
        public String city;
        public String companyName;
        public String supportPhone;
        public double latitude;
        public double longitude;
        /** The type given to accesses booked in this group (the app treats 2 as monthly). */
        public int accessType = 1;
        public String serviceMessage;
        /** Gates copied onto every access booked in this group. */
        public final List<Gate> gates = new ArrayList<>();

        public Gate addGate(int gateId, String label) {
            Gate gate = newGate(gateId, label);
            gates.add(gate);
            return gate;
        }
    }

    /** A car park where a scanned code starts and ends a ticketed parking session. */
    public static class CarPark {
        public String qrCode;
        public String location;
        public String address;
        public double pricePerHour;
        /** Amount taken off the base price of each ticket. */
        public double promoDiscount;
        /** Time left to exit after paying. */
        public int exitGraceMinutes = 15;
        public int accessType = 1;
    }

    public static class Ticket {
        public String ticketNumber;
        public String email;
        public String qrCode;
        public Date startTime = new Date();
        public Date lastActivityTime = startTime;
        public boolean paid;
        public Date paidAt;
        public double paidAmount;
        public Date exitDeadline;
        public Date exitedAt;
        public String transactionId;

        public boolean isOpen() {
            return exitedAt == null;
        }
    }

    public static class Settings {
        public String supportPhoneNumber;
        public String serviceMessageEn;
        public String serviceMessageSr;
        public String minAndroidVersion;
        public String minIPhoneVersion;
    }

    public static class SharedLocation {
        public long id;
        public String name;
        public final List<String> memberEmails = new ArrayList<>();
        public Integer priorityLevel;
        public Integer preferredParkingSpaceLevel;
        public String preferredParkingSpaceNumber;
        public Date applySharingRulesOn = startOfDay(new Date(), 0);
        public Date currentPeriodStartAt = startOfDay(new Date(), 0);
        public Date currentPeriodEndAt = startOfDay(new Date(), 30);
        public Date actualGrantsPeriodEndAt = startOfDay(new Date(), 7);
        public Date requestGrantsPeriodEndAt = startOfDay(new Date(), 14);
        public boolean sharedGroupLocked;
        public boolean previewSharingMode;
        public int totalNumberOfDays = 30;
        public int maxGrantLengthInMinutes = 1440;
        public int minGrantLengthInMinutes = 60;
        /** Gates copied onto the access an approved grant request gets. */
        public final List<Gate> gates = new ArrayList<>();
        public String address;

        public Gate addGate(int gateId, String label) {
            Gate gate = newGate(gateId, label);
            gates.add(gate);
            return gate;
        }
    }

    public static class GrantRequest {
        public String id = UUID.randomUUID().toString();
        public long locationId;
        public String email;
        public Date startAt;
        public Date endAt;
        public String reservationCode;
        public boolean isDeleted;
        public boolean isFinalized;
        public boolean canBeModified = true;
    }

    /** One open request the server answered (gateId, reservation and the answer). */
    public static class GateEvent {
        public final Date time = new Date();
        public final String reservationCode;
        public final int gateId;
        public final String answer;

        GateEvent(String reservationCode, int gateId, String answer) {
            this.reservationCode = reservationCode;
            this.gateId = gateId;
            this.answer = answer;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<User> users = new ArrayList<>();
    private final List<Access> accesses = new ArrayList<>();
    private final List<AccessGroup> accessGroups = new ArrayList<>();
    private final List<CarPark> carParks = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<SharedLocation> sharedLocations = new ArrayList<>();
    private final List<GrantRequest> grantRequests = new ArrayList<>();
    private final List<GateEvent> gateEvents = new ArrayList<>();
    private final List<Map<String, Object>> createdAccounts = new ArrayList<>();
    private Settings settings = new Settings();
    private boolean paymentsAccepted = false;
    private String paymentRedirectUrl;
    private int ticketCounter = 1000;

    // ------------------------------------------------------------------ test control and seeding

    /** Empties every store and sets payments back to unpaid. */
    public synchronized void reset() {
        users.clear();
        accesses.clear();
        accessGroups.clear();
        carParks.clear();
        tickets.clear();
        sharedLocations.clear();
        grantRequests.clear();
        gateEvents.clear();
        createdAccounts.clear();
        settings = new Settings();
        paymentsAccepted = false;
        paymentRedirectUrl = null;
        ticketCounter = 1000;
    }

    /** Only tests call this: with true, a paid check-out or booking is taken as paid. */
    public synchronized void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    /** Only tests call this: an unpaid payment then answers with this bank page to go on at. */
    public synchronized void setPaymentRedirectUrl(String url) {
        paymentRedirectUrl = url;
    }

    public synchronized User addUser(String email, String password) {
        User user = new User();
        user.email = email;
        user.password = password;
        users.add(user);
        return user;
    }

    public synchronized User getUser(String email) {
        if (email == null) return null;
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** The account requests as the app posted them (CreateAccount bodies). */
    public synchronized List<Map<String, Object>> getCreatedAccounts() {
        return new ArrayList<>(createdAccounts);
    }

    public synchronized Access addAccess(String reservationCode, String clientEmail) {
        Access access = new Access();
        access.reservationCode = reservationCode;
        access.clientEmail = clientEmail;
        accesses.add(access);
        return access;
    }

    public synchronized Access getAccess(String reservationCode) {
        for (Access a : accesses) {
            if (a.reservationCode.equalsIgnoreCase(reservationCode)) return a;
        }
        return null;
    }

    public synchronized List<Access> getAccesses() {
        return new ArrayList<>(accesses);
    }

    public synchronized AccessGroup addAccessGroup(int accessGroupId, String name) {
        AccessGroup group = new AccessGroup();
        group.accessGroupId = accessGroupId;
        group.name = name;
        accessGroups.add(group);
        return group;
    }

    public synchronized AccessGroup getAccessGroup(int accessGroupId) {
        for (AccessGroup g : accessGroups) {
            if (g.accessGroupId == accessGroupId) return g;
        }
        return null;
    }

    public synchronized List<AccessGroup> getAccessGroups() {
        return new ArrayList<>(accessGroups);
    }

    public synchronized CarPark addCarPark(String qrCode, String location, double pricePerHour) {
        CarPark carPark = new CarPark();
        carPark.qrCode = qrCode;
        carPark.location = location;
        carPark.pricePerHour = pricePerHour;
        carParks.add(carPark);
        return carPark;
    }

    /** Opens a ticket as a check-in with this code would. */
    public synchronized Ticket addTicket(String email, String qrCode) {
        Ticket ticket = new Ticket();
        ticket.ticketNumber = nextTicketNumber();
        ticket.email = email;
        ticket.qrCode = qrCode;
        tickets.add(ticket);
        return ticket;
    }

    public synchronized List<Ticket> getTickets(String email) {
        List<Ticket> result = new ArrayList<>();
        for (Ticket t : tickets) {
            if (t.email.equalsIgnoreCase(email)) result.add(t);
        }
        return result;
    }

    public synchronized Settings getSettings() {
        return settings;
    }

    public synchronized SharedLocation addSharedLocation(long id, String name, String... memberEmails) {
        SharedLocation location = new SharedLocation();
        location.id = id;
        location.name = name;
        for (String e : memberEmails) location.memberEmails.add(e);
        sharedLocations.add(location);
        return location;
    }

    public synchronized SharedLocation getSharedLocation(long id) {
        for (SharedLocation l : sharedLocations) {
            if (l.id == id) return l;
        }
        return null;
    }

    /** Grant requests of a location, deleted ones included. */
    public synchronized List<GrantRequest> getGrantRequests(long locationId) {
        List<GrantRequest> result = new ArrayList<>();
        for (GrantRequest g : grantRequests) {
            if (g.locationId == locationId) result.add(g);
        }
        return result;
    }

    public synchronized GrantRequest addGrantRequest(long locationId, String email, Date startAt, Date endAt) {
        GrantRequest g = new GrantRequest();
        g.locationId = locationId;
        g.email = email;
        g.startAt = startAt;
        g.endAt = endAt;
        grantRequests.add(g);
        return g;
    }

    /**
     * Approves a request as the sharing process would: it is finalized, can no longer be modified,
     * and gets a reservation (an access with the location's gates) for its period.
     */
    public synchronized Access approveGrantRequest(String grantRequestId) {
        GrantRequest g = findGrantRequest(grantRequestId);
        if (g == null) return null;
        SharedLocation location = getSharedLocation(g.locationId);
        Access access = new Access();
        access.reservationCode = newReservationCode();
        access.clientEmail = g.email;
        access.isSingleAccess = false;
        access.passwordToken = null;
        access.startTime = g.startAt;
        access.endTime = g.endAt;
        if (location != null) {
            access.grantLabel = location.name;
            access.facilityName = location.name;
            access.facilityAddress = location.address;
            for (Gate gate : location.gates) access.gates.add(gate.copy());
        }
        accesses.add(access);
        g.isFinalized = true;
        g.canBeModified = false;
        g.reservationCode = access.reservationCode;
        return access;
    }

    /** Rejects a request: finalized, not modifiable, no reservation. */
    public synchronized GrantRequest rejectGrantRequest(String grantRequestId) {
        GrantRequest g = findGrantRequest(grantRequestId);
        if (g == null) return null;
        g.isFinalized = true;
        g.canBeModified = false;
        g.reservationCode = null;
        return g;
    }

    public synchronized List<GateEvent> getGateEvents() {
        return new ArrayList<>(gateEvents);
    }

    // ------------------------------------------------------------------ accounts

    synchronized Outcome createAccount(String email, String password, String carPlate, Integer carCategory,
                                      String reCaptcha, Boolean autoPayment, String language,
                                      Map<String, Object> posted) {
        createdAccounts.add(posted);
        if (isEmpty(email) || isEmpty(password)) return Outcome.fail("E-mail and password are required.");
        if (isEmpty(reCaptcha)) return Outcome.fail("The reCAPTCHA token is missing.");
        if (getUser(email) != null) return Outcome.fail("An account with this e-mail already exists.");
        User user = addUser(email, password);
        user.primaryCarPlate = carPlate;
        user.primaryCarCategory = carCategory == null ? 0 : carCategory;
        user.autoPayment = autoPayment != null && autoPayment;
        if (!isEmpty(language)) user.defaultLanguageCode = language;
        return Outcome.ok("The account was created.");
    }

    synchronized Outcome changePassword(User user, String oldPassword, String newPassword) {
        if (user == null) return Outcome.fail("Not signed in.");
        if (oldPassword == null || !oldPassword.equals(user.password)) return Outcome.fail("The current password is wrong.");
        if (isEmpty(newPassword)) return Outcome.fail("The new password is empty.");
        user.password = newPassword;
        return Outcome.ok("The password was changed.");
    }

    synchronized Outcome resetPassword(String email, String newPassword, String passwordToken) {
        if (isEmpty(email) || isEmpty(passwordToken)) return Outcome.fail("The link is not valid.");
        if (isEmpty(newPassword)) return Outcome.fail("The new password is empty.");
        boolean valid = false;
        for (Access a : accesses) {
            if (email.equalsIgnoreCase(a.clientEmail) && passwordToken.equals(a.passwordToken)) {
                a.passwordToken = null;
                valid = true;
            }
        }
        if (!valid) return Outcome.fail("The link is not valid.");
        User user = getUser(email);
        if (user == null) user = addUser(email, newPassword);
        user.password = newPassword;
        return Outcome.ok("The password was set.");
    }

    synchronized boolean isPasswordSet(String email) {
        User user = getUser(email);
        return user != null && !isEmpty(user.password);
    }

    // ------------------------------------------------------------------ accesses and gates

    synchronized Access grantSingleAccess(String reservationCode, String email, String deviceId) {
        if (reservationCode == null || email == null) return null;
        for (Access a : accesses) {
            if (a.reservationCode.equalsIgnoreCase(reservationCode) && email.equalsIgnoreCase(a.clientEmail)) {
                if (deviceId != null && !a.deviceIds.contains(deviceId)) a.deviceIds.add(deviceId);
                return a;
            }
        }
        return null;
    }

    synchronized List<Access> accessesOf(User user) {
        List<Access> result = new ArrayList<>();
        for (Access a : accesses) {
            if (user.email.equalsIgnoreCase(a.clientEmail)) result.add(a);
        }
        return result;
    }

    /** Spaces of the access's group not taken by accesses that have entered; -1 without a group. */
    synchronized int availableSpaces(Access access) {
        AccessGroup group = getAccessGroup(access.accessGroupId);
        if (group == null) return -1;
        int entered = 0;
        for (Access a : accesses) {
            if (a.accessGroupId == group.accessGroupId && !a.cancelled && a.hasEntered) entered++;
        }
        return group.capacity - entered;
    }

    synchronized String serviceMessage(Access access) {
        AccessGroup group = getAccessGroup(access.accessGroupId);
        if (group != null && group.serviceMessage != null) return group.serviceMessage;
        return settings.serviceMessageEn;
    }

    /** Answers an open request with one of the words the app knows: OK, TimeNotValid, ... */
    synchronized String openGate(String reservationCode, int gateId, double latitude, double longitude) {
        Access access = reservationCode == null ? null : getAccess(reservationCode);
        String answer;
        Gate gate = access == null ? null : access.getGate(gateId);
        long now = System.currentTimeMillis();
        if (access == null || access.cancelled || gate == null) {
            answer = "Error";
        } else if (now < access.startTime.getTime() || now > access.endTime.getTime()) {
            answer = "TimeNotValid";
        } else if (gate.geofenceMeters > 0
                && distanceMeters(latitude, longitude, gate.latitude, gate.longitude) > gate.geofenceMeters) {
            answer = "GeoFenceNotValid";
        } else if (!access.hasEntered && availableSpaces(access) == 0) {
            answer = "AccessGroupFull";
        } else if (!gate.online) {
            answer = "Error";
        } else {
            answer = "OK";
            access.hasEntered = true;
            access.lastChangeTime = new Date(now);
        }
        gateEvents.add(new GateEvent(reservationCode, gateId, answer));
        return answer;
    }

    // ------------------------------------------------------------------ bookings

    /** Price of booking a group for a period: whole days for date-only groups, else whole hours. */
    synchronized double bookingPrice(AccessGroup group, Date start, Date end) {
        long ms = Math.max(0, end.getTime() - start.getTime());
        if (group.observeAvailability) {
            long days = Math.max(1, (ms + 86400_000L - 1) / 86400_000L);
            return days * group.pricePerDay;
        }
        long hours = Math.max(1, (ms + 3600_000L - 1) / 3600_000L);
        return hours * group.pricePerHour;
    }

    /** Null when the group can be booked for the period, else the reason. */
    synchronized String unavailableReason(AccessGroup group, Date start, Date end) {
        if (group == null) return "Unknown access group.";
        if (start == null || end == null || !start.before(end)) return "The end must be after the start.";
        int overlapping = 0;
        for (Access a : accesses) {
            if (a.accessGroupId == group.accessGroupId && !a.cancelled
                    && a.startTime.before(end) && start.before(a.endTime)) {
                overlapping++;
            }
        }
        if (overlapping >= group.capacity) return "No parking space is free in the selected period.";
        return null;
    }

    synchronized Outcome reserve(User user, int accessGroupId, Date start, Date end, String carPlate,
                                 int paymentType, UUID cardId) {
        AccessGroup group = getAccessGroup(accessGroupId);
        String reason = unavailableReason(group, start, end);
        if (reason != null) return Outcome.fail(reason);
        if (!group.reservable) return Outcome.fail("This access group cannot be booked.");
        double price = bookingPrice(group, start, end);
        String transactionId = null;
        if (price > 0) {
            Outcome payment = pay(user, paymentType, cardId);
            if (!payment.successful) return payment;
            transactionId = payment.transactionId;
        }
        Access access = new Access();
        access.reservationCode = newReservationCode();
        access.clientEmail = user.email;
        access.passwordToken = null;
        access.isSingleAccess = false;
        access.accessGroupId = group.accessGroupId;
        access.observeAvailability = group.observeAvailability;
        access.startTime = start;
        access.endTime = end;
        access.price = price;
        access.currency = group.currency;
        access.type = group.accessType;
        access.grantLabel = group.name;
        access.facilityName = group.location;
        access.facilityAddress = group.address;
        access.destinationDescription = group.description;
        access.companyName = group.companyName;
        access.supportPhone = group.supportPhone;
        if (!isEmpty(carPlate)) access.carPlates.add(carPlate);
        for (Gate gate : group.gates) access.gates.add(gate.copy());
        accesses.add(access);
        return new Outcome(true, "The booking is confirmed.", transactionId);
    }

    synchronized Outcome cancelReservation(User user, String reservationCode) {
        Access access = reservationCode == null ? null : getAccess(reservationCode);
        if (access == null || !user.email.equalsIgnoreCase(access.clientEmail) || access.cancelled) {
            return Outcome.fail("No such booking.");
        }
        if (access.price > 0) return Outcome.fail("A paid booking cannot be cancelled.");
        access.cancelled = true;
        return Outcome.ok("The booking was cancelled.");
    }

    /** Paid only when a test accepts payments, and then only with one of the user's cards. */
    private Outcome pay(User user, int paymentType, UUID cardId) {
        if (!paymentsAccepted) {
            Outcome unpaid = Outcome.fail("The payment was not made.");
            unpaid.redirectUrl = paymentRedirectUrl;
            return unpaid;
        }
        if (paymentType != 1) return Outcome.fail("This payment type is not accepted.");
        if (cardId != null) {
            boolean known = false;
            for (Card c : user.cards) {
                if (c.id.equals(cardId)) known = true;
            }
            if (!known) return Outcome.fail("Unknown card.");
        }
        return new Outcome(true, "Paid.", UUID.randomUUID().toString());
    }

    // ------------------------------------------------------------------ tickets

    synchronized CarPark carPark(String qrCode) {
        for (CarPark c : carParks) {
            if (c.qrCode.equals(qrCode)) return c;
        }
        return null;
    }

    synchronized Ticket openTicket(User user) {
        for (Ticket t : tickets) {
            if (t.email.equalsIgnoreCase(user.email) && t.isOpen()) return t;
        }
        return null;
    }

    /** Base price: started hours (at least one) until payment, exit or now. */
    synchronized double basePrice(Ticket ticket) {
        CarPark carPark = carPark(ticket.qrCode);
        if (carPark == null) return 0;
        Date until = ticket.paidAt != null ? ticket.paidAt : ticket.exitedAt != null ? ticket.exitedAt : new Date();
        long ms = Math.max(0, until.getTime() - ticket.startTime.getTime());
        long hours = Math.max(1, (ms + 3600_000L - 1) / 3600_000L);
        return hours * carPark.pricePerHour;
    }

    synchronized double promoDiscount(Ticket ticket) {
        CarPark carPark = carPark(ticket.qrCode);
        if (carPark == null) return 0;
        return Math.min(carPark.promoDiscount, basePrice(ticket));
    }

    synchronized double totalPrice(Ticket ticket) {
        if (ticket.paid) return ticket.paidAmount;
        return basePrice(ticket) - promoDiscount(ticket);
    }

    synchronized boolean isExpired(Ticket ticket) {
        return ticket.paid && ticket.isOpen() && ticket.exitDeadline != null
                && ticket.exitDeadline.getTime() < System.currentTimeMillis();
    }

    synchronized Outcome checkIn(User user, String code) {
        CarPark carPark = code == null ? null : carPark(code);
        if (carPark == null) return Outcome.fail("Unknown code.");
        if (openTicket(user) != null) return Outcome.fail("A parking session is already active.");
        addTicket(user.email, code);
        return Outcome.ok("Checked in.");
    }

    synchronized Outcome exit(User user, String code, String ticketNumber) {
        Ticket ticket = openTicket(user);
        if (ticket == null || (ticketNumber != null && !ticketNumber.equals(ticket.ticketNumber))) {
            return Outcome.fail("No active parking session.");
        }
        if (code == null || !code.equals(ticket.qrCode)) return Outcome.fail("This code belongs to another car park.");
        if (!ticket.paid && totalPrice(ticket) > 0) return Outcome.fail("The ticket is not paid.");
        if (isExpired(ticket)) return Outcome.fail("The time to exit has passed.");
        ticket.exitedAt = new Date();
        ticket.lastActivityTime = ticket.exitedAt;
        return Outcome.ok("Goodbye.");
    }

    synchronized Outcome checkOut(User user, String ticketNumber, int paymentType, UUID cardId) {
        Ticket ticket = openTicket(user);
        if (ticket == null || (ticketNumber != null && !ticketNumber.equals(ticket.ticketNumber))) {
            return Outcome.fail("No active parking session.");
        }
        if (ticket.paid) return Outcome.fail("The ticket is already paid.");
        double price = totalPrice(ticket);
        String transactionId = null;
        if (price > 0) {
            Outcome payment = pay(user, paymentType, cardId);
            if (!payment.successful) return payment;
            transactionId = payment.transactionId;
        }
        CarPark carPark = carPark(ticket.qrCode);
        Date now = new Date();
        ticket.paid = true;
        ticket.paidAt = now;
        ticket.paidAmount = price;
        ticket.transactionId = transactionId;
        ticket.lastActivityTime = now;
        ticket.exitDeadline = new Date(now.getTime() + (carPark == null ? 15 : carPark.exitGraceMinutes) * 60_000L);
        return new Outcome(true, "Paid.", transactionId);
    }

    // ------------------------------------------------------------------ parking sharing

    synchronized List<SharedLocation> sharedLocationsOf(User user) {
        List<SharedLocation> result = new ArrayList<>();
        for (SharedLocation l : sharedLocations) {
            for (String e : l.memberEmails) {
                if (e.equalsIgnoreCase(user.email)) {
                    result.add(l);
                    break;
                }
            }
        }
        return result;
    }

    synchronized SharedLocation sharedLocationOf(User user, String productId) {
        for (SharedLocation l : sharedLocationsOf(user)) {
            if (String.valueOf(l.id).equals(productId)) return l;
        }
        return null;
    }

    synchronized List<GrantRequest> grantRequestsOf(User user, SharedLocation location) {
        List<GrantRequest> result = new ArrayList<>();
        for (GrantRequest g : grantRequests) {
            if (g.locationId == location.id && g.email.equalsIgnoreCase(user.email) && !g.isDeleted) result.add(g);
        }
        return result;
    }

    /** One posted grant request item. */
    static class GrantEdit {
        String id;
        Date startAt;
        Date endAt;
        boolean isDeleted;
    }

    /** Checks every item first and applies them only when all are valid. */
    synchronized Outcome editGrantRequests(User user, String productId, List<GrantEdit> edits) {
        SharedLocation location = sharedLocationOf(user, productId);
        if (location == null) return Outcome.fail("Unknown shared location.");
        if (location.sharedGroupLocked) return Outcome.fail("The sharing group is locked.");
        for (GrantEdit e : edits) {
            GrantRequest existing = e.id == null ? null : findGrantRequest(e.id);
            if (e.id != null && (existing == null || !existing.email.equalsIgnoreCase(user.email)
                    || existing.locationId != location.id || existing.isDeleted)) {
                return Outcome.fail("Unknown grant request.");
            }
            if (existing != null && !existing.canBeModified) return Outcome.fail("This request can no longer be changed.");
            if (e.isDeleted) continue;
            if (e.startAt == null || e.endAt == null || !e.startAt.before(e.endAt)) {
                return Outcome.fail("The end must be after the start.");
            }
            long minutes = (e.endAt.getTime() - e.startAt.getTime()) / 60_000L;
            if (minutes < location.minGrantLengthInMinutes || minutes > location.maxGrantLengthInMinutes) {
                return Outcome.fail("The length of the request is outside the allowed range.");
            }
            if (e.startAt.before(location.currentPeriodStartAt) || e.endAt.after(location.requestGrantsPeriodEndAt)) {
                return Outcome.fail("The request is outside the period open for requests.");
            }
        }
        for (GrantEdit e : edits) {
            if (e.id == null) {
                if (!e.isDeleted) addGrantRequest(location.id, user.email, e.startAt, e.endAt);
            } else {
                GrantRequest existing = findGrantRequest(e.id);
                if (e.isDeleted) {
                    existing.isDeleted = true;
                } else {
                    existing.startAt = e.startAt;
                    existing.endAt = e.endAt;
                }
            }
        }
        return Outcome.ok("Saved.");
    }

    private GrantRequest findGrantRequest(String id) {
        for (GrantRequest g : grantRequests) {
            if (g.id.equals(id)) return g;
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private synchronized String nextTicketNumber() {
        ticketCounter++;
        return "T" + ticketCounter;
    }

    synchronized String newReservationCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder("R");
            for (int i = 0; i < 7; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            if (getAccess(sb.toString()) == null) return sb.toString();
        }
    }

    static Gate newGate(int gateId, String label) {
        Gate gate = new Gate();
        gate.productPlaceGateId = gateId;
        gate.gateLabel = label;
        gate.qrCode = "GATE-" + gateId + "-" + randomToken().substring(0, 6);
        gate.wiFiSSID = "gate-" + gateId;
        gate.wiFiPassword = randomToken();
        gate.openGateToken = randomToken();
        gate.closeGateToken = randomToken();
        gate.operationSuccessfulToken = randomToken();
        return gate;
    }

    /** Base64 of 12 random bytes: 16 characters, no padding, as the app's Base64 decoder reads it. */
    static String randomToken() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    static Date startOfDay(Date date, int plusDays) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.DAY_OF_MONTH, plusDays);
        return c.getTime();
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ------------------------------------------------------------------ time formats on the wire

    /** Local "yyyy-MM-dd'T'HH:mm:ss", as Helper.parseIsoDateTime and formatIsoDateTime use. */
    static String formatLocal(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /** UTC "yyyy-MM-dd'T'HH:mm:ss'Z'", as Helper.parseUtcDateTime reads it (access start/end). */
    static String formatUtc(Date date) {
        if (date == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** ISO 8601 with offset ("XXX"), in the given zone: local for grants, UTC for sharing rules. */
    static String formatOffset(Date date, TimeZone zone) {
        if (date == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }

    /** Reads local, 'Z' and offset forms. */
    static Date parseTime(String text) {
        if (text == null) return null;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                return f.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
