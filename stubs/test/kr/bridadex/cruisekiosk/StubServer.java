/*
 * Stand-in for the kiosk server, which can't be had here: okhttp's mockwebserver3 with HTTPS on
 * loopback and a certificate of its own, doing the server contract of ../shared/design.md. It checks
 * the install ID/password pair it was given, issues random tokens and refuses calls without one,
 * records each heartbeat, serves the newest version with its APK bytes and the /kiosk/ page.
 */
package kr.bridadex.cruisekiosk;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class StubServer implements Closeable {
    /** Heartbeat bodies that came with a valid token, oldest first. */
    public final List<JSONObject> heartbeats = new CopyOnWriteArrayList<>();

    private final String enrollId, password;
    private final MockWebServer web = new MockWebServer();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final SSLSocketFactory clientSsl;
    private volatile int versionCode = 1;
    private volatile String versionName = "1.0.0";
    private volatile byte[] apk = new byte[0];

    public StubServer(String enrollId, String password) throws IOException {
        this.enrollId = enrollId;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName(loopback.getCanonicalHostName()).build();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
        clientSsl = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory();
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return answer(r); }
        });
        web.start(loopback, 0);
    }

    /** The base URL, to be stored as the app's base_url. */
    public String url() { return web.url("/").toString().replaceAll("/$", ""); }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory clientSsl() { return clientSsl; }

    /** A token as an enrolled device holds it. */
    public String issueToken() {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.add(t);
        return t;
    }

    /** Offers a newer app version whose APK is these bytes. */
    public void offer(int code, String name, byte[] bytes) { versionCode = code; versionName = name; apk = bytes; }

    @Override public void close() throws IOException { web.close(); }

    private MockResponse answer(RecordedRequest r) {
        String auth = r.getHeaders().get("Authorization");
        boolean authed = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        String body = r.getBody() == null ? "" : r.getBody().utf8();
        try {
            switch (r.getMethod() + " " + r.getUrl().encodedPath()) {
                case "POST /api/device/enroll": {
                    JSONObject in = new JSONObject(body);
                    if (!enrollId.equals(in.optString("enroll_id")) || !password.equals(in.optString("password"))) break;
                    int n = tokens.size() + 1;
                    return json(new JSONObject().put("device_id", "dev-" + n).put("label", "키오스크 " + n)
                            .put("device_token", issueToken()));
                }
                case "POST /api/device/heartbeat":
                    if (!authed) break;
                    heartbeats.add(new JSONObject(body));
                    return json(new JSONObject().put("ok", true));
                case "GET /api/app/latest":
                    if (!authed) break;
                    return json(new JSONObject().put("version_code", versionCode)
                            .put("version_name", versionName).put("url", "/app/kiosk.apk"));
                case "GET /app/kiosk.apk":
                    if (!authed) break;
                    return new MockResponse.Builder().body(new Buffer().write(apk)).build();
                case "GET /kiosk/":
                    return new MockResponse.Builder().setHeader("Content-Type", "text/html; charset=utf-8")
                            .body("<html lang='ko'>\n<body>크루즈 키오스크</body></html>").build();
                default:
                    return new MockResponse.Builder().code(404).build();
            }
        } catch (Exception e) {
            return new MockResponse.Builder().code(400).build();
        }
        return new MockResponse.Builder().code(401).build();
    }

    private static MockResponse json(JSONObject o) {
        return new MockResponse.Builder().setHeader("Content-Type", "application/json; charset=utf-8")
                .body(o.toString()).build();
    }
}
