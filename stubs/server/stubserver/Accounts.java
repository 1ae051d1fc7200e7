package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * v7/user/: the installation, anonymous, e-mail, phone and Facebook accounts, devices and
 * sessions, profile, countries and saving a book to the library; and the Facebook picture
 * address of a Facebook user.
 *
 * Sign-in stand-in tokens: "phone:&lt;number&gt;" for a phone sign-in and
 * "facebook:&lt;user id&gt;" for a Facebook one.
 */
final class Accounts {

    static final int OK = 0;
    static final int INVALID = 1;
    static final int NOT_FOUND = 4;
    static final int TAKEN = 5;
    static final int WRONG_PASSWORD = 6;
    static final int BAD_TOKEN = 7;
    static final int WRONG_CODE = 8;
    static final int NO_BOOK = 10;
    static final int ANONYMOUS_CREATED = 500;
    static final int SAVED = 500;
    static final int SOCIAL_OK = 502;

    private static final int REG_ANONYMOUS = 0;
    private static final int REG_EMAIL = 1;
    private static final int REG_FACEBOOK = 2;
    private static final int REG_PHONE = 3;

    private final Api api;

    Accounts(Api api) {
        this.api = api;
    }

    Response handle(String action, Request r) {
        switch (action) {
            case "authenticate-app": return authenticateApp(r);
            case "get-countries": return countries();
            case "get-regions": return regions(r.segment(0));
            default: break;
        }
        // Everything else needs a token this server issued.
        if (!Api.knownToken(r)) {
            return Api.unauthorized();
        }
        switch (action) {
            case "register-anonymous": return registerAnonymous(r);
            case "login": return login(r);
            case "forgot-password": return forgotPassword(r);
            case "login-facebook": return socialLogin(r, "facebook:");
            case "login-phone": return socialLogin(r, "phone:");
            case "request-otp": return requestOtp(r);
            case "verify-otp": return verifyOtp(r);
            default: break;
        }
        Response noUser = Api.needUser(r);
        if (noUser != null) {
            return noUser;
        }
        switch (action) {
            case "register": return register(r);
            case "get-user": return getUser(r);
            case "logout": return logout(r);
            case "change-password": return changePassword(r);
            case "remove-device": return removeDevice(r);
            case "save-book": return saveBook(r);
            case "set-profile-properties": return setProfileProperties(r);
            default: return null;
        }
    }

    private State state() {
        return api.state;
    }

    private Response authenticateApp(Request r) {
        String token = state().token("i");
        state().installations.put(token, r.device());
        return Response.json(Json.obj("access_token", token, "status", Api.status(OK, "OK")));
    }

    private Response countries() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> country : api.catalogue.list("countries")) {
            out.add(api.countryJson(country));
        }
        return Api.ok("country", out);
    }

    private Response regions(String countryId) {
        Map<String, Object> country = api.catalogue.country(countryId);
        if (country == null) {
            return Api.ok("region", 10, "country not found", new ArrayList<>());
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> region : Json.objects(country, "regions")) {
            out.add(api.regionJson(region));
        }
        return Api.ok("region", out);
    }

    private Response registerAnonymous(Request r) {
        String email = r.param("email").trim();
        String password = r.param("password");
        if (email.isEmpty() || password.isEmpty()) {
            return Api.legacyError(INVALID, "email and password are required");
        }
        if (state().userByEmail(email) != null) {
            return Api.legacyError(TAKEN, "email already registered");
        }
        State.User user = state().newUser();
        user.regType = REG_ANONYMOUS;
        user.email = email;
        user.password = password;
        return Api.legacyStatus(ANONYMOUS_CREATED, "anonymous account created");
    }

    private Response login(Request r) {
        State.User user = state().userByEmail(r.param("email").trim());
        if (user == null || !user.password.equals(r.param("password"))) {
            return Api.legacyError(WRONG_PASSWORD, "wrong e-mail or password");
        }
        State.Session session = state().signIn(user, r.device(), r.param("deviceName"), r.intParam("add_device", 0) == 1);
        return api.legacyUser(user, session.token, OK);
    }

    private Response forgotPassword(Request r) {
        State.User user = state().userByEmail(r.param("email").trim());
        if (user == null || !user.registered) {
            return Api.legacyError(NOT_FOUND, "no account with this e-mail");
        }
        // Nothing is e-mailed here: the answer only says a reset link was sent, and the stored
        // password stays as it was.
        return Api.legacyStatus(OK, "a reset link was sent to " + user.email);
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Turns the calling (anonymous) account into an e-mail account. */
    private Response register(Request r) {
        State.User user = r.user;
        String email = r.param("email").trim();
        String password = r.param("password");
        if (!validEmail(email) || password.length() < 6) {
            return Api.legacyError(INVALID, "invalid e-mail or password");
        }
        State.User other = state().userByEmail(email);
        if (other != null && other != user) {
            return Api.legacyError(TAKEN, "email already registered");
        }
        String name = r.param("name").trim();
        int space = name.indexOf(' ');
        user.firstName = space < 0 ? name : name.substring(0, space);
        user.lastName = space < 0 ? "" : name.substring(space + 1).trim();
        user.email = email;
        user.password = password;
        user.registered = true;
        user.regType = REG_EMAIL;
        return api.legacyUser(user, r.session.token, OK);
    }

    private Response getUser(Request r) {
        if (r.intParam("add_device", 0) == 1) {
            state().addDevice(r.user, r.session.deviceUid, r.param("deviceName"));
        }
        return api.legacyUser(r.user, r.session.token, OK);
    }

    private Response logout(Request r) {
        r.user.devices.remove(r.session.deviceUid);
        state().signOut(r.user, r.session.deviceUid);
        return Api.legacyStatus(OK, "logged out");
    }

    private Response changePassword(Request r) {
        if (!r.user.password.equals(r.param("old_password"))) {
            return Api.legacyError(WRONG_PASSWORD, "wrong password");
        }
        String password = r.param("new_password");
        if (password.length() < 6) {
            return Api.legacyError(INVALID, "the new password is too short");
        }
        r.user.password = password;
        return Api.legacyStatus(OK, "password changed");
    }

    private Response removeDevice(Request r) {
        String id = r.param("device_id");
        for (State.Device device : new ArrayList<>(r.user.devices.values())) {
            if (String.valueOf(device.id).equals(id)) {
                r.user.devices.remove(device.uid);
                state().signOut(r.user, device.uid);
                return Api.legacyStatus(OK, "device removed");
            }
        }
        return Api.legacyError(INVALID, "no such device");
    }

    /**
     * Phone and Facebook sign-in with the stand-ins' tokens. Signs in to the account of that phone
     * or Facebook user, creating it the first time.
     */
    private Response socialLogin(Request r, String prefix) {
        String token = r.param("access_token");
        String id = token.startsWith(prefix) ? token.substring(prefix.length()).trim() : "";
        if (prefix.equals("phone:")) {
            id = State.digits(id).isEmpty() ? "" : id;
        }
        if (id.isEmpty()) {
            return Api.legacyError(BAD_TOKEN, "invalid sign-in token");
        }
        State.User user = prefix.equals("phone:") ? phoneUser(id) : facebookUser(id);
        State.Session session = state().signIn(user, r.device(), r.param("deviceName"), true);
        return api.legacyUser(user, session.token, SOCIAL_OK);
    }

    private State.User phoneUser(String phone) {
        State.User user = state().userByMobile(phone);
        if (user == null) {
            user = state().newUser();
            user.regType = REG_PHONE;
            user.registered = true;
            user.mobile = phone;
        }
        return user;
    }

    private State.User facebookUser(String facebookId) {
        for (State.User user : state().users.values()) {
            if (user.facebookId.equals(facebookId)) {
                return user;
            }
        }
        State.User user = state().newUser();
        user.regType = REG_FACEBOOK;
        user.registered = true;
        user.facebookId = facebookId;
        return user;
    }

    /**
     * graph.facebook.com/&lt;user id&gt;/picture: the profile picture of a Facebook user who
     * signed in here (Facebook's own address, answered by this server like the app's).
     */
    Response facebookPicture(Request r) {
        if (r.path.size() == 2 && r.path.get(1).equals("picture")) {
            for (State.User user : state().users.values()) {
                if (!user.facebookId.isEmpty() && user.facebookId.equals(r.path.get(0))) {
                    // Every signed-in Facebook user gets the same 200x200 PNG of one solid colour,
                    // and any other id or path gives 404; Facebook itself answers with the
                    // person's own profile picture.
                    return new Response(200, "image/png", Png.solid(200, 200, "#3b5998"));
                }
            }
        }
        return Api.notFound();
    }

    /** Issues a five-digit code, the length the app's code field takes for this server's codes. */
    private Response requestOtp(Request r) {
        String digits = State.digits(r.param("phone_number"));
        if (digits.length() < 6) {
            return Api.legacyError(INVALID, "invalid phone number");
        }
        // The code is only kept in state().otps under the number's digits and is never delivered,
        // unlike a real one-time-code service, which sends it to the phone; a new request for the
        // same number replaces the old code.
        String code = String.format("%05d", state().random.nextInt(100_000));
        state().otps.put(digits, code);
        return Api.legacyStatus(OK, "code sent");
    }

    private Response verifyOtp(Request r) {
        String phone = r.param("phone_number").trim();
        String digits = State.digits(phone);
        // Codes never expire here: one stays valid until it is used or replaced by a newer
        // request.
        String code = state().otps.get(digits);
        if (code == null || !code.equals(r.param("otp").trim())) {
            return Api.legacyError(WRONG_CODE, "wrong or expired code");
        }
        state().otps.remove(digits);
        State.User user = phoneUser(phone);
        State.Session session = state().signIn(user, r.device(), r.param("deviceName"), true);
        return api.legacyUser(user, session.token, SOCIAL_OK);
    }

    private Response saveBook(Request r) {
        int bookId = r.intParam("book_id", -1);
        Map<String, Object> book = api.catalogue.book(bookId);
        if (book == null) {
            return Api.ok("status", NO_BOOK, "book not found", "BOOK_NOT_FOUND");
        }
        State.LibraryEntry entry = r.user.library.get(bookId);
        if (entry == null) {
            entry = new State.LibraryEntry();
            entry.bookId = bookId;
            entry.fileId = Json.integer(book, "file_id");
            entry.added = State.now();
            r.user.library.put(bookId, entry);
        }
        entry.archived = false;
        return Api.ok("status", SAVED, "saved", "SAVED");
    }

    /**
     * Checks every property first, then sets them all, then pays the profile rewards that the
     * change completed.
     */
    private Response setProfileProperties(Request r) {
        State.User user = r.user;
        Map<String, String> values = new LinkedHashMap<>(r.form);
        for (Map.Entry<String, String> e : values.entrySet()) {
            String value = e.getValue().trim();
            switch (e.getKey()) {
                case "email":
                    State.User other = state().userByEmail(value);
                    if (other != null && other != user) {
                        return Api.legacyError(TAKEN, "email already registered");
                    }
                    if (!validEmail(value)) {
                        return Api.legacyError(INVALID, "invalid e-mail");
                    }
                    break;
                case "nickname":
                    for (State.User u : state().users.values()) {
                        if (u != user && !value.isEmpty() && u.nickname.equalsIgnoreCase(value)) {
                            return Api.legacyError(TAKEN, "nickname already taken");
                        }
                    }
                    break;
                case "password":
                    if (e.getValue().length() < 6) {
                        return Api.legacyError(INVALID, "the password is too short");
                    }
                    break;
                case "country":
                    if (api.catalogue.country(value) == null) {
                        return Api.legacyError(INVALID, "unknown country");
                    }
                    break;
                case "region":
                    if (api.catalogue.region(parse(value)) == null) {
                        return Api.legacyError(INVALID, "unknown region");
                    }
                    break;
                default:
                    break;
            }
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            String value = e.getValue().trim();
            switch (e.getKey()) {
                case "email":
                    if (!value.equalsIgnoreCase(user.email) || !user.registered) {
                        user.verified = false;
                    }
                    user.email = value;
                    user.registered = true;
                    break;
                case "password": user.password = e.getValue(); break;
                case "nickname": user.nickname = value; break;
                case "firstName": user.firstName = value; break;
                case "lastName": user.lastName = value; break;
                case "gender": user.gender = value; break;
                case "date_of_birth": user.dateOfBirth = value; break;
                case "country":
                    user.countryId = value;
                    Map<String, Object> region = api.catalogue.region(user.regionId);
                    if (region != null && !Json.str(region, "country").equals(value)) {
                        user.regionId = 0;
                    }
                    break;
                case "region":
                    user.regionId = parse(value);
                    user.countryId = Json.str(api.catalogue.region(user.regionId), "country");
                    break;
                default:
                    break;
            }
        }
        payRewards(user);
        return api.legacyUser(user, r.session.token, OK);
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void payRewards(State.User user) {
        for (Map<String, Object> reward : api.catalogue.list("profile_rewards")) {
            int id = Json.integer(reward, "reward_id");
            if (user.rewardsPaid.contains(id)) {
                continue;
            }
            boolean done = true;
            for (String property : Json.strings(reward, "properties")) {
                done &= api.complete(user, property);
            }
            if (done) {
                user.rewardsPaid.add(id);
                state().credit(user, Json.num(reward, "amount"), "REWARD", Json.str(reward, "description"));
            }
        }
    }
}
