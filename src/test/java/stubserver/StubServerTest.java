package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stub server over HTTP, the way the app's clients call it: a new installation to a bought
 * book, and a phone sign-in whose device is then removed.
 */
public class StubServerTest {

    private static final String API = "api.bookstore.example/v7/";
    private static StubServer server;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static HttpResponse<String> call(String path, String token, String... form) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + path));
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> json(String path, String token, String... form) throws Exception {
        return Json.parseObject(call(path, token, form).body());
    }

    private static int code(Map<String, Object> answer) {
        return Json.integer(Json.object(answer, "status"), "code");
    }

    @Test
    public void newInstallationBuysABook() throws Exception {
        String install = Json.str(json(API + "user/authenticate-app", null, "deviceUID", "d1", "deviceName", "Phone"), "access_token");
        assertEquals(500, code(json(API + "user/register-anonymous", install, "deviceUID", "d1", "email", "a@anonymous.example", "password", "p")));
        Map<String, Object> login = json(API + "user/login", install, "deviceUID", "d1", "email", "a@anonymous.example", "password", "p", "add_device", "1");
        assertEquals(0, code(login));
        Map<String, Object> user = Json.object(login, "result");
        String token = Json.str(user, "access_token");
        assertEquals(1, Json.objects(user, "devices").size());

        assertEquals(500, code(json(API + "user/save-book", token, "book_id", "101")));
        List<Map<String, Object>> books = Json.objects(json(API + "books/get-user-books", token, "deviceUID", "d1"), "result");
        assertEquals(101, Json.integer(books.get(0), "book_id"));
        assertEquals(0.15, Json.num(books.get(0), "book_access"), 1e-9);

        List<Map<String, Object>> cms = Json.objects(json("static.ebookstore.example/prod/api/v7/store/cms/active", token), "result");
        assertTrue(cms.stream().anyMatch(s -> Json.str(s, "type").equals("userBooks")));
        assertEquals("topup", Json.str(Json.object(json(API + "store/android/buy-intent/101", token), "result"), "action"));

        call("__test/balance?amount=20&user_id=" + Json.str(Json.object(user, "user"), "id"), null);
        assertEquals("SUCCESS", Json.str(json(API + "store/android/pay-via-credit", token,
                "book_id", "101", "credit_intention", "20.0", "source", "ANDROID", "coupon_code", "WELCOME10"), "result"));
        assertEquals(6.5, Json.num(Json.object(json(API + "store/android/get-balance", token), "result"), "SAR"), 1e-9);
        Map<String, Object> download = json(API + "books/file/download-v2", token, "file_id", "1101");
        assertTrue(Json.str(Json.object(download, "result"), "body").endsWith("/files/1101/full.body"));
        assertEquals(11, code(json(API + "books/file/download-v2", token, "file_id", "1106")));
    }

    @Test
    public void phoneSignInAndRemovedDevice() throws Exception {
        String install = Json.str(json(API + "user/authenticate-app", null, "deviceUID", "d2"), "access_token");
        assertEquals(0, code(json(API + "user/request-otp", install, "phone_number", "+966500000001")));
        String otp = Json.str(json("__test/otp?phone=%2B966500000001", null), "otp");
        Map<String, Object> first = json(API + "user/verify-otp", install, "deviceUID", "d2", "phone_number", "+966500000001", "otp", otp);
        assertEquals(502, code(first));
        String firstToken = Json.str(Json.object(first, "result"), "access_token");

        Map<String, Object> second = json(API + "user/login-phone", install, "deviceUID", "d3", "access_token", "phone:+966500000001");
        assertEquals(502, code(second));
        List<Map<String, Object>> devices = Json.objects(Json.object(second, "result"), "devices");
        assertEquals(2, devices.size());
        String secondToken = Json.str(Json.object(second, "result"), "access_token");
        assertEquals(0, code(json(API + "user/remove-device", secondToken, "device_id", Json.str(devices.get(0), "id"))));
        assertEquals(401, call(API + "store/android/get-balance", firstToken).statusCode());
        assertEquals(200, call(API + "store/android/get-balance", secondToken).statusCode());
    }
}
