package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server stores, in memory: installations, accounts with their devices and
 * sessions, libraries, shelves, marks, reading sessions, ratings, money and subscriptions. All
 * access goes through the server's lock.
 */
final class State {

    static final class Device {
        int id;
        String uid;
        String name;
        long created;
        long lastLogin;
    }

    static final class Session {
        String token;
        int userId;
        String deviceUid;
    }

    static final class LibraryEntry {
        int bookId;
        int fileId;
        boolean owned;
        boolean archived;
        int position;
        int positionDate;
        long added;
    }

    static final class Shelf {
        int id;
        String name;
        final List<Integer> bookIds = new ArrayList<>();
    }

    static final class Rating {
        int bookId;
        int userId;
        String displayName;
        String avatar = "";
        int rate;
        String comment;
        long created;
    }

    static final class LedgerItem {
        int id;
        String type;
        double amount;
        String sourceType;
        /** Book id for BOOK entries. */
        int bookId;
        /** Payment type (GOOGLE_PLAY, VISA, REWARD...) and text for the other entries. */
        String transactionType;
        String description;
        long created;
    }

    /** A subscription bought with a store purchase token. */
    static final class Subscription {
        String purchaseToken;
        String bundleId;
        int subscriptionId;
        int userId;
        long expiry;
        int introductoryCouponId;
    }

    /** A web checkout opened with a one-time token and not paid yet. */
    static final class Checkout {
        String id;
        int userId;
        String target;
        double amount;
        int tierId;
    }

    static final class User {
        int id;
        int regType;
        boolean registered;
        String email = "";
        String password = "";
        String nickname = "";
        String firstName = "";
        String lastName = "";
        String gender = "";
        String dateOfBirth = "";
        String mobile = "";
        String facebookId = "";
        String avatar = "";
        String countryId = "";
        int regionId;
        boolean verified;
        long created;
        final Map<String, Device> devices = new LinkedHashMap<>();
        double balance;
        final Map<Integer, LibraryEntry> library = new LinkedHashMap<>();
        final List<Shelf> shelves = new ArrayList<>();
        final List<Map<String, Object>> marks = new ArrayList<>();
        final Map<String, Map<String, Object>> readingSessions = new LinkedHashMap<>();
        final List<LedgerItem> ledger = new ArrayList<>();
        final Set<String> usedCoupons = new HashSet<>();
        final Set<Integer> rewardsPaid = new HashSet<>();
        /** Book id to how many of its price changes the user has loaded the book since. */
        final Map<Integer, Integer> seenPriceChanges = new HashMap<>();
    }

    final SecureRandom random = new SecureRandom();

    /** Installation token to the device uid it was issued for. */
    final Map<String, String> installations = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    /** Phone number (digits only) to the last code issued for it. */
    final Map<String, String> otps = new HashMap<>();
    final Map<String, Integer> oneTimeTokens = new HashMap<>();
    final Map<String, Checkout> checkouts = new HashMap<>();
    /** Book id to its ratings, keyed by user id. */
    final Map<Integer, Map<Integer, Rating>> ratings = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final Set<String> googlePurchases = new HashSet<>();
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    final Map<String, Object> update = new LinkedHashMap<>();
    /** Book id to its price where it differs from the catalogue's, and to how often it changed. */
    final Map<Integer, Double> prices = new HashMap<>();
    final Map<Integer, Integer> priceChanges = new HashMap<>();
    /** Whether get-subscription-plans offers the plans. */
    boolean plansOffered = true;

    int nextUserId = 1001;
    int nextDeviceId = 1;
    int nextShelfId = 1;
    int nextLedgerId = 5001;
    /** Book copies added by tests since the last reset (see Pages /__test/books). */
    int copies;

    State(Catalogue catalogue) {
        update.putAll(catalogue.update());
        Map<Integer, String> readers = new HashMap<>();
        for (Map<String, Object> reader : catalogue.list("readers")) {
            readers.put(Json.integer(reader, "id"), Json.str(reader, "name"));
        }
        for (Map<String, Object> seed : catalogue.list("ratings")) {
            Rating rating = new Rating();
            rating.bookId = Json.integer(seed, "book");
            rating.userId = Json.integer(seed, "reader");
            rating.displayName = readers.getOrDefault(rating.userId, "");
            rating.rate = Json.integer(seed, "rate");
            rating.comment = Json.str(seed, "comment");
            rating.created = (long) Json.num(seed, "created");
            ratings.computeIfAbsent(rating.bookId, k -> new LinkedHashMap<>()).put(rating.userId, rating);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String token(String prefix) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    User newUser() {
        User user = new User();
        user.id = nextUserId++;
        user.created = now();
        users.put(user.id, user);
        return user;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (!user.email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    User userByMobile(String phone) {
        String digits = digits(phone);
        for (User user : users.values()) {
            if (!digits.isEmpty() && digits(user.mobile).equals(digits)) {
                return user;
            }
        }
        return null;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /**
     * Adds the device to the account, or refreshes it when it is there already.
     */
    void addDevice(User user, String uid, String deviceName) {
        Device device = user.devices.get(uid);
        if (device == null) {
            device = new Device();
            device.id = nextDeviceId++;
            device.uid = uid;
            device.name = "";
            device.created = now();
            user.devices.put(uid, device);
        }
        device.lastLogin = now();
        if (deviceName != null && !deviceName.isEmpty()) {
            device.name = deviceName;
        }
    }

    /**
     * Opens a session of the account on the device, adding the device to the account when asked
     * or when it is listed already.
     */
    Session signIn(User user, String deviceUid, String deviceName, boolean addDevice) {
        String uid = deviceUid == null ? "" : deviceUid;
        if (addDevice || user.devices.containsKey(uid)) {
            addDevice(user, uid, deviceName);
        }
        Session session = new Session();
        session.token = token("u");
        session.userId = user.id;
        session.deviceUid = uid;
        sessions.put(session.token, session);
        return session;
    }

    /**
     * Ends every session of the account on that device.
     */
    void signOut(User user, String deviceUid) {
        sessions.values().removeIf(s -> s.userId == user.id && s.deviceUid.equals(deviceUid));
    }

    LedgerItem addLedger(User user, String type, double amount, String sourceType) {
        LedgerItem item = new LedgerItem();
        item.id = nextLedgerId++;
        item.type = type;
        item.amount = amount;
        item.sourceType = sourceType;
        item.created = now();
        user.ledger.add(0, item);
        return item;
    }

    void credit(User user, double amount, String transactionType, String description) {
        user.balance = round(user.balance + amount);
        LedgerItem item = addLedger(user, "CREDIT", amount, "REWARD".equals(transactionType) ? "REWARD" : "TRANSACTION");
        item.transactionType = transactionType;
        item.description = description;
    }

    /** The user's subscriptions that have not expired, by purchase. */
    List<Subscription> activeSubscriptions(User user) {
        List<Subscription> out = new ArrayList<>();
        long now = now();
        for (Subscription s : subscriptions.values()) {
            if (s.userId == user.id && s.expiry > now) {
                out.add(s);
            }
        }
        return out;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
