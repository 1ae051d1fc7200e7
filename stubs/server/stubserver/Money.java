package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Balance, buying books with credit, coupons, one-time tokens for the web checkout, the ledger,
 * top-up tiers and Google Play top-ups (v7/store/android/), and subscriptions (v7/subscription/).
 * Amounts are in SAR.
 */
final class Money {

    static final int OK = 0;
    static final int INVALID = 1;
    static final int NOT_FOUND = 10;
    static final int OWNED_ELSEWHERE = 101;
    static final int COUPON_ERROR = 507;

    private static final Set<String> ACTIONS = Set.of("get-balance", "get-onetime-token", "pay-via-credit", "buy-intent",
            "apply-coupon-code", "get-ledger", "get-used-tiers", "record-google-play-purchase",
            "validate-introductory-coupon-code");

    private final Api api;

    Money(Api api) {
        this.api = api;
    }

    boolean handles(String action) {
        return ACTIONS.contains(action);
    }

    Response handle(String action, Request r) {
        if (action.equals("get-used-tiers")) {
            return tiers();
        }
        Response noUser = Api.needUser(r);
        if (noUser != null) {
            return noUser;
        }
        switch (action) {
            case "get-balance": return Api.ok("balance", api.balanceJson(r.user));
            case "get-onetime-token": return oneTimeToken(r.user);
            case "pay-via-credit": return Api.ok("status", payViaCredit(r));
            case "buy-intent": return buyIntent(r.user, r.intSegment(0));
            case "apply-coupon-code": return applyCoupon(r);
            case "get-ledger": return ledger(r.user, r.intSegment(1), r.intSegment(2));
            case "record-google-play-purchase": return googlePlayPurchase(r);
            case "validate-introductory-coupon-code": return introductoryCoupon(r.param("coupon_code"));
            default: return null;
        }
    }

    Response handleSubscription(String action, Request r) {
        if (action.equals("get-subscription-plans")) {
            return plans();
        }
        Response noUser = Api.needUser(r);
        if (noUser != null) {
            return noUser;
        }
        switch (action) {
            case "subscribe": return subscribe(r);
            case "move-android": return moveSubscription(r);
            default: return null;
        }
    }

    private State state() {
        return api.state;
    }

    private static String today() {
        return Api.date(State.now(), "yyyy-MM-dd");
    }

    /** A coupon of the catalogue that has not expired and that the user has not used yet. */
    private Map<String, Object> coupon(State.User user, String code) {
        Map<String, Object> coupon = api.catalogue.byKey("coupons", "code", code.trim());
        if (coupon == null || Json.str(coupon, "expires").compareTo(today()) < 0
                || user.usedCoupons.contains(Json.str(coupon, "code"))) {
            return null;
        }
        return coupon;
    }

    private static double discount(double price, Map<String, Object> coupon) {
        return State.round(price * Json.num(coupon, "percent") / 100);
    }

    private Response oneTimeToken(State.User user) {
        String token = state().token("t");
        state().oneTimeTokens.put(token, user.id);
        return Api.ok("singlelogintoken", token);
    }

    /**
     * Buys the book from the balance. credit_intention is the credit the app showed (SAR or YQT):
     * when it no longer matches, the app is told CREDIT_CHANGED. When the price changed after the
     * user last loaded the book, the app is told PRICE_CHANGED.
     */
    private String payViaCredit(Request r) {
        State.User user = r.user;
        Map<String, Object> book = api.catalogue.book(r.intParam("book_id", -1));
        if (book == null) {
            return "BOOK_NOT_FOUND";
        }
        int bookId = Json.integer(book, "id");
        State.LibraryEntry entry = user.library.get(bookId);
        if (entry != null && entry.owned) {
            entry.archived = false;
            return "HAS_BOOK";
        }
        if (state().priceChanges.getOrDefault(bookId, 0) > user.seenPriceChanges.getOrDefault(bookId, 0)) {
            return "PRICE_CHANGED";
        }
        double price = api.price(book);
        String code = r.param("coupon_code").trim();
        Map<String, Object> coupon = null;
        if (!code.isEmpty()) {
            coupon = coupon(user, code);
            if (coupon == null) {
                return "INVALID_COUPON";
            }
            price = State.round(price - discount(price, coupon));
        }
        if (price > 0) {
            double intention;
            try {
                intention = Double.parseDouble(r.param("credit_intention"));
            } catch (NumberFormatException e) {
                return "CREDIT_CHANGED";
            }
            if (Math.abs(intention - user.balance) > 0.005 && Math.abs(intention - Math.floor(user.balance)) > 0.005) {
                return "CREDIT_CHANGED";
            }
            if (user.balance < price) {
                return "NOT_ENOUGH_CREDIT";
            }
            user.balance = State.round(user.balance - price);
            State.LedgerItem item = state().addLedger(user, "DEBIT", price, "BOOK");
            item.bookId = bookId;
        }
        if (coupon != null) {
            user.usedCoupons.add(Json.str(coupon, "code"));
        }
        if (entry == null) {
            entry = new State.LibraryEntry();
            entry.bookId = bookId;
            entry.fileId = Json.integer(book, "file_id");
            entry.added = State.now();
            user.library.put(bookId, entry);
        }
        entry.owned = true;
        entry.archived = false;
        return "SUCCESS";
    }

    /** What buying the book takes: has-book, archived (restored now), use-credit or topup. */
    private Response buyIntent(State.User user, int bookId) {
        Map<String, Object> book = api.catalogue.book(bookId);
        if (book == null) {
            return Api.ok("buyintent", NOT_FOUND, "book not found", new ArrayList<>());
        }
        State.LibraryEntry entry = user.library.get(bookId);
        double price = api.price(book);
        String action;
        String tier = "";
        if (entry != null && entry.owned) {
            action = entry.archived ? "archived" : "has-book";
            entry.archived = false;
        } else if (user.balance >= price) {
            action = "use-credit";
        } else {
            action = "topup";
            tier = String.valueOf(tierFor(price - user.balance));
        }
        return Api.ok("buyintent", Json.obj("action", action, "tier-id", tier));
    }

    /** The smallest tier that covers the amount, else the largest. */
    private int tierFor(double amount) {
        Map<String, Object> smallest = null;
        Map<String, Object> largest = null;
        for (Map<String, Object> tier : api.catalogue.list("tiers")) {
            if (largest == null || credit(tier) > credit(largest)) {
                largest = tier;
            }
            if (credit(tier) >= amount && (smallest == null || credit(tier) < credit(smallest))) {
                smallest = tier;
            }
        }
        Map<String, Object> chosen = smallest != null ? smallest : largest;
        return chosen == null ? 0 : Json.integer(chosen, "id");
    }

    private static double credit(Map<String, Object> tier) {
        return Json.num(tier, "amount") + Json.num(tier, "bonus");
    }

    private Response applyCoupon(Request r) {
        Map<String, Object> book = api.catalogue.book(r.intParam("book_id", -1));
        if (book == null) {
            return Api.ok("storecoupon", NOT_FOUND, "book not found", new ArrayList<>());
        }
        Map<String, Object> coupon = coupon(r.user, r.param("coupon_code"));
        if (coupon == null) {
            return Api.ok("storecoupon", COUPON_ERROR, "invalid coupon", new ArrayList<>());
        }
        double price = api.price(book);
        double discount = discount(price, coupon);
        return Api.ok("storecoupon", Json.obj("coupon_code", Json.str(coupon, "code"), "original_price", price,
                "discount_amount", discount, "total", State.round(price - discount),
                "user_balance", Json.obj("balance", r.user.balance)));
    }

    /** get-ledger/AR/&lt;count&gt;/&lt;page&gt;: newest first. */
    private Response ledger(State.User user, int count, int page) {
        count = count <= 0 ? 30 : count;
        List<Object> out = new ArrayList<>();
        List<State.LedgerItem> items = user.ledger;
        for (int i = Math.max(0, page) * count; i < items.size() && i < (Math.max(0, page) + 1) * count; i++) {
            State.LedgerItem item = items.get(i);
            Object source = item.sourceType.equals("BOOK") ? api.bookJson(api.catalogue.book(item.bookId))
                    : Json.obj("description", item.description, "type", item.transactionType);
            out.add(Json.obj("id", item.id, "type", item.type, "amount", item.amount, "amount_usd", api.catalogue.usd(item.amount),
                    "status", "COMPLETE", "created", Api.date(item.created, "yyyy-MM-dd HH:mm"),
                    "source_type", item.sourceType, "source", source));
        }
        return Api.ok("ledgeritem", out);
    }

    private Response tiers() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> tier : api.catalogue.list("tiers")) {
            out.add(Json.obj("id", Json.integer(tier, "id"), "amount", Json.integer(tier, "amount"), "bonus", Json.integer(tier, "bonus"),
                    "name", Json.str(tier, "name"), "bundle", Json.str(tier, "bundle"), "color", Json.str(tier, "color"),
                    "offer_desc", Json.str(tier, "offer_desc"), "price_usd", api.catalogue.usd(Json.num(tier, "price")),
                    "price", Json.num(tier, "price")));
        }
        return Api.ok("tier", out);
    }

    /** A top-up bought in Google Play: credits its tier once per purchase. */
    private Response googlePlayPurchase(Request r) {
        Map<String, Object> tier = api.catalogue.byKey("tiers", "bundle", r.param("bundle_id"));
        String key = !r.param("purchase_token").isEmpty() ? r.param("purchase_token") : r.param("transaction_id");
        if (tier == null || key.isEmpty()) {
            return Api.ok("balance", INVALID, "unknown product or purchase", new ArrayList<>());
        }
        if (state().googlePurchases.add(key)) {
            state().credit(r.user, Json.num(tier, "amount") + Json.num(tier, "bonus"), "GOOGLE_PLAY", Json.str(tier, "name"));
        }
        return Api.ok("balance", api.balanceJson(r.user));
    }

    private Response introductoryCoupon(String code) {
        Map<String, Object> coupon = api.catalogue.byKey("introductory_coupons", "code", code.trim());
        if (coupon == null || Json.str(coupon, "expiry_date").compareTo(today()) < 0) {
            return Api.ok("introductorycoupon", INVALID, "invalid coupon", new ArrayList<>());
        }
        return Api.ok("introductorycoupon", Json.obj("id", Json.integer(coupon, "id"), "coupon_code", Json.str(coupon, "code"),
                "expiry_date", Json.str(coupon, "expiry_date"), "description", Json.str(coupon, "description")));
    }

    private Response plans() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> plan : state().plansOffered ? api.catalogue.list("plans") : List.<Map<String, Object>>of()) {
            out.add(Json.obj("bundle_id", Json.str(plan, "bundle_id"), "title", Json.str(plan, "title"),
                    "price", Json.str(plan, "price"), "promotion_text", Json.str(plan, "promotion_text")));
        }
        return Api.ok("subscriptionplan", out);
    }

    /**
     * Records a store subscription purchase for the user. A purchase token already recorded for
     * another account answers 101 (the app then offers move-android).
     */
    private Response subscribe(Request r) {
        Map<String, Object> plan = api.catalogue.byKey("plans", "bundle_id", r.param("bundle_id"));
        String token = r.param("purchase_token");
        if (plan == null || token.isEmpty()) {
            return Api.ok("balance", INVALID, "unknown plan or purchase", new ArrayList<>());
        }
        State.Subscription existing = state().subscriptions.get(token);
        if (existing != null && existing.userId != r.user.id) {
            return Api.ok("balance", OWNED_ELSEWHERE, "the subscription belongs to another account", new ArrayList<>());
        }
        if (existing == null) {
            long period = Json.integer(plan, "days") * 86400L;
            long start;
            try {
                start = Long.parseLong(r.param("purchase_date").trim());
            } catch (NumberFormatException e) {
                start = 0;
            }
            start = start > 100_000_000_000L ? start / 1000 : start;
            if (start + period <= State.now()) {
                start = State.now();
            }
            State.Subscription s = new State.Subscription();
            s.purchaseToken = token;
            s.bundleId = Json.str(plan, "bundle_id");
            s.subscriptionId = Json.integer(plan, "subscription_id");
            s.userId = r.user.id;
            s.expiry = start + period;
            int couponId = r.intParam("introductory_coupon_id", -1);
            s.introductoryCouponId = api.catalogue.byId("introductory_coupons", couponId) != null ? couponId : 0;
            state().subscriptions.put(token, s);
        }
        return Api.ok("balance", api.balanceJson(r.user));
    }

    private Response moveSubscription(Request r) {
        State.Subscription s = state().subscriptions.get(r.param("purchase_token"));
        if (s == null) {
            return Api.ok("balance", INVALID, "no such subscription", new ArrayList<>());
        }
        s.userId = r.user.id;
        return Api.ok("balance", api.balanceJson(r.user));
    }
}
