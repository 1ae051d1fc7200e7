package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is not the JSON API: update.json, the generated cover pictures, the web checkout that tops
 * up the balance and reports to the app's "Android" JavaScript object, the dictionary page, and
 * the hooks for tests under /__test/.
 */
final class Pages {

    private final Api api;
    private final Map<String, byte[]> pictures = new HashMap<>();
    private BookFiles bookFiles;

    Pages(Api api) {
        this.api = api;
    }

    /** update.json, covers/&lt;book|author|banner&gt;-&lt;id&gt;.png and the book files (see BookFiles). */
    Response files(Request r) {
        if (bookFiles == null) {
            bookFiles = new BookFiles(api.catalogue);
        }
        Response book = bookFiles.serve(r);
        if (book != null) {
            return book;
        }
        if (r.path.size() == 1 && r.path.get(0).equals("update.json")) {
            return Response.json(api.state.update);
        }
        if (r.path.size() == 2 && r.path.get(0).equals("covers") && r.path.get(1).matches("(book|author|banner)-\\d+\\.png")) {
            String name = r.path.get(1);
            String kind = name.substring(0, name.indexOf('-'));
            int id = Integer.parseInt(name.substring(name.indexOf('-') + 1, name.length() - 4));
            String color = api.catalogue.coverColor(kind, id);
            if (color != null) {
                byte[] png = pictures.computeIfAbsent(name, k -> kind.equals("book") ? Png.solid(300, 450, color)
                        : kind.equals("author") ? Png.solid(200, 200, color) : Png.solid(900, 330, color));
                return new Response(200, "image/png", png);
            }
        }
        return Api.notFound();
    }

    // ---- Web checkout: site/single-login-pf/<tier or book id>/<one-time token> ----

    Response checkout(Request r) {
        if (r.path.size() != 4 || !r.path.get(0).equals("site") || !r.path.get(1).equals("single-login-pf")) {
            return Api.notFound();
        }
        if ("POST".equalsIgnoreCase(r.method)) {
            return pay(r);
        }
        Integer userId = api.state.oneTimeTokens.remove(r.path.get(3));
        State.User user = userId == null ? null : api.state.users.get(userId);
        if (user == null) {
            return result(false, "انتهت صلاحية رابط الدفع.");
        }
        int id = r.intSegment(2);
        State.Checkout checkout = new State.Checkout();
        checkout.id = api.state.token("c");
        checkout.userId = user.id;
        Map<String, Object> tier = api.catalogue.byId("tiers", id);
        Map<String, Object> book = api.catalogue.book(id);
        if (tier != null) {
            checkout.amount = Json.num(tier, "price");
            checkout.tierId = id;
            checkout.target = Json.str(tier, "name");
        } else if (book != null) {
            // Tops up what the balance lacks for the book.
            checkout.amount = State.round(Math.max(0, api.price(book) - user.balance));
            checkout.target = Json.str(book, "title");
            if (checkout.amount == 0) {
                return result(true, "رصيدك يكفي لشراء الكتاب.");
            }
        } else {
            return result(false, "لا يوجد منتج بهذا الرقم.");
        }
        api.state.checkouts.put(checkout.id, checkout);
        return form(checkout, "");
    }

    private Response pay(Request r) {
        State.Checkout checkout = api.state.checkouts.get(r.param("checkout"));
        if (checkout == null) {
            return result(false, "انتهت صلاحية عملية الدفع.");
        }
        if (r.param("action").equals("cancel")) {
            api.state.checkouts.remove(checkout.id);
            return result(false, "أُلغيت عملية الدفع.");
        }
        String card = State.digits(r.param("card_number"));
        // Only the shape of the card details is checked: a Luhn-valid number of 13 to 19 digits,
        // an expiry shaped like MM/YY and a CVV of 3 or 4 digits are enough. No card is charged or
        // authorised before the balance is credited, unlike a real card payment, which the card
        // issuer must approve.
        if (!luhn(card) || !r.param("expiry").matches("\\d{2}/\\d{2}") || !r.param("cvv").matches("\\d{3,4}")) {
            return form(checkout, "بيانات البطاقة غير صحيحة.");
        }
        api.state.checkouts.remove(checkout.id);
        State.User user = api.state.users.get(checkout.userId);
        double credit = checkout.amount;
        if (checkout.tierId != 0) {
            credit += Json.num(api.catalogue.byId("tiers", checkout.tierId), "bonus");
        }
        String type = card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTER" : "CC";
        api.state.credit(user, credit, type, checkout.target);
        return result(true, "تم شحن رصيدك بمبلغ " + credit + " ر.س.");
    }

    private static boolean luhn(String digits) {
        if (digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + escape(title) + "</title></head>"
                + "<body>" + body + "</body></html>";
    }

    private static Response form(State.Checkout checkout, String error) {
        String body = "<h1>الدفع بالبطاقة</h1>"
                + "<p id=\"target\">" + escape(checkout.target) + "</p>"
                + "<p id=\"amount\">المبلغ: " + String.format("%.2f", checkout.amount) + " ر.س</p>"
                + (error.isEmpty() ? "" : "<p id=\"error\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"\">"
                + "<input type=\"hidden\" name=\"checkout\" value=\"" + checkout.id + "\">"
                + "<label>رقم البطاقة <input name=\"card_number\" inputmode=\"numeric\"></label><br>"
                + "<label>تاريخ الانتهاء <input name=\"expiry\" placeholder=\"MM/YY\"></label><br>"
                + "<label>CVV <input name=\"cvv\" inputmode=\"numeric\"></label><br>"
                + "<button type=\"submit\" name=\"action\" value=\"pay\">ادفع</button> "
                + "<button type=\"submit\" name=\"action\" value=\"cancel\">إلغاء</button>"
                + "</form>";
        return Response.html(page("الدفع", body));
    }

    /** The last page of a checkout: it tells the app through its JavaScript bridge. */
    private static Response result(boolean success, String message) {
        String call = success ? "success" : "failed";
        return Response.html(page("الدفع", "<p id=\"result\" data-result=\"" + call + "\">" + escape(message) + "</p>"
                + "<script>if (window.Android) { window.Android." + call + "(); }</script>"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Dictionary: POST h, w, ddict, search ----

    /** Looks the word up in the word list, English to Arabic and back; prefixes when none is exact. */
    Response dictionary(Request r) {
        String query = r.param("search").trim();
        String needle = Store.normalize(query);
        StringBuilder exact = new StringBuilder();
        StringBuilder near = new StringBuilder();
        for (Map<String, Object> entry : api.catalogue.list("dictionary")) {
            String en = Json.str(entry, "en");
            String ar = Json.str(entry, "ar");
            String row = "<li><b>" + escape(en) + "</b> : " + escape(ar) + "</li>";
            if (needle.isEmpty()) {
                continue;
            }
            if (Store.normalize(en).equals(needle) || Store.normalize(ar).equals(needle)) {
                exact.append(row);
            } else if (Store.normalize(en).startsWith(needle) || Store.normalize(ar).startsWith(needle)) {
                near.append(row);
            }
        }
        String found = exact.length() > 0 ? exact.toString() : near.toString();
        String body = "<h2>" + escape(query) + "</h2>"
                + (found.isEmpty() ? "<p id=\"none\">لا توجد نتائج</p>" : "<ul id=\"results\">" + found + "</ul>");
        return Response.html(page(query, body));
    }

    // ---- Test hooks ----

    /**
     * /__test/otp?phone=... the last code sent to the phone; /__test/balance?amount=..&amp;(user_id|email|phone)=..
     * adds credit; /__test/update?forceUpdate=..&amp;androidLatestVersion=..&amp;androidLatestForceUpdateVersion=..
     * sets update.json; /__test/price?book_id=..&amp;price=.. changes a book's price;
     * /__test/plans?offered=0|1 withdraws or offers the subscription plans;
     * /__test/books?of=&lt;book id&gt;&amp;count=.. adds copies of a book;
     * /__test/ratings?book_id=..&amp;count=.. adds other readers' ratings of a book;
     * /__test/old-file?book_id=..&amp;(user_id|email|phone)=.. makes the user's copy of the book an older
     * file than its latest (file id + 10000);
     * /__test/library?book_id=..&amp;(user_id|email|phone)=.. gives the user the book as bought;
     * /__test/reset starts again from the seed.
     */
    Response test(Request r) {
        switch (r.segment(0)) {
            case "otp": {
                String digits = State.digits(r.param("phone"));
                String code = api.state.otps.get(digits);
                return code == null ? Api.notFound() : Response.json(Json.obj("phone", digits, "otp", code));
            }
            case "balance": {
                State.User user = testUser(r);
                double amount;
                try {
                    amount = Double.parseDouble(r.param("amount"));
                } catch (NumberFormatException e) {
                    return Response.json(400, Json.obj("error", "amount is required"));
                }
                if (user == null) {
                    return Api.notFound();
                }
                api.state.credit(user, amount, "CC", "test top-up");
                return Response.json(Json.obj("user_id", user.id, "balance", user.balance));
            }
            case "update": {
                for (String key : new String[]{"forceUpdate", "androidLatestVersion", "androidLatestForceUpdateVersion"}) {
                    if (!r.param(key).isEmpty()) {
                        api.state.update.put(key, r.intParam(key, 0));
                    }
                }
                return Response.json(api.state.update);
            }
            case "old-file": {
                State.User user = testUser(r);
                State.LibraryEntry entry = user == null ? null : user.library.get(r.intParam("book_id", -1));
                if (entry == null) {
                    return Api.notFound();
                }
                entry.fileId += 10000;
                return Response.json(Json.obj("book_id", entry.bookId, "file_id", entry.fileId));
            }
            case "library": {
                State.User user = testUser(r);
                Map<String, Object> book = api.catalogue.book(r.intParam("book_id", -1));
                if (user == null || book == null) {
                    return Api.notFound();
                }
                State.LibraryEntry entry = user.library.computeIfAbsent(Json.integer(book, "id"), id -> new State.LibraryEntry());
                entry.bookId = Json.integer(book, "id");
                entry.fileId = Json.integer(book, "file_id");
                entry.added = State.now();
                entry.owned = true;
                return Response.json(Json.obj("user_id", user.id, "book_id", entry.bookId));
            }
            case "price": {
                Map<String, Object> book = api.catalogue.book(r.intParam("book_id", -1));
                double price;
                try {
                    price = Double.parseDouble(r.param("price"));
                } catch (NumberFormatException e) {
                    return Response.json(400, Json.obj("error", "price is required"));
                }
                if (book == null) {
                    return Api.notFound();
                }
                int id = Json.integer(book, "id");
                api.state.prices.put(id, price);
                api.state.priceChanges.merge(id, 1, Integer::sum);
                return Response.json(Json.obj("book_id", id, "price", price));
            }
            case "plans":
                api.state.plansOffered = r.intParam("offered", 1) == 1;
                return Response.json(Json.obj("offered", api.state.plansOffered));
            case "books": {
                // copies of a seed book, for lists longer than a page
                Map<String, Object> seed = api.catalogue.book(r.intParam("of", -1));
                int count = r.intParam("count", 0);
                if (seed == null || count <= 0) {
                    return Response.json(400, Json.obj("error", "of (a book id) and count are required"));
                }
                for (int i = 1; i <= count; i++) {
                    api.state.copies++;
                    api.catalogue.addCopy(seed, 10000 + api.state.copies, 20000 + api.state.copies,
                            Json.str(seed, "title") + " " + api.state.copies);
                }
                return Response.json(Json.obj("added", count));
            }
            case "ratings": {
                // ratings of other readers, for rating lists longer than a page
                int bookId = r.intParam("book_id", -1);
                int count = r.intParam("count", 0);
                if (api.catalogue.book(bookId) == null || count <= 0) {
                    return Response.json(400, Json.obj("error", "book_id and count are required"));
                }
                Map<Integer, State.Rating> ratings = api.state.ratings.computeIfAbsent(bookId, k -> new LinkedHashMap<>());
                for (int i = 1; i <= count; i++) {
                    State.Rating rating = new State.Rating();
                    rating.bookId = bookId;
                    rating.userId = 90000 + ratings.size();
                    rating.displayName = "قارئ " + (ratings.size() + 1);
                    rating.rate = 1 + i % 5;
                    rating.comment = "";
                    rating.created = State.now() - i;
                    ratings.put(rating.userId, rating);
                }
                return Response.json(Json.obj("book_id", bookId, "ratings", ratings.size()));
            }
            case "reset":
                api.reset();
                return Response.json(Json.obj("reset", true));
            default:
                return Api.notFound();
        }
    }

    private State.User testUser(Request r) {
        if (!r.param("user_id").isEmpty()) {
            return api.state.users.get(r.intParam("user_id", -1));
        }
        if (!r.param("email").isEmpty()) {
            return api.state.userByEmail(r.param("email"));
        }
        if (!r.param("phone").isEmpty()) {
            return api.state.userByMobile(r.param("phone"));
        }
        return r.user;
    }
}
