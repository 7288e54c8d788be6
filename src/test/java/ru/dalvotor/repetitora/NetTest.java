package ru.dalvotor.repetitora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 13, 14, 15 and 18 against a local HTTPS server whose certificate a private CA signed
 * (src/test/resources/tls: ca.der, and server.p12 with its chain, made with keytool, password changeit).
 * The server answers "method|Depth|Authorization|X-Test|body".
 */
public class NetTest extends BridgeTest {
    private static final byte[] APK = "это не настоящий apk".getBytes(Bridge.UTF8);
    private static final String AUTH = "Basic " + b64("учитель:пароль");
    private HttpsServer server;
    private KeyStore keys;
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    private String ca() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/tls/ca.der")) { return b64(in.readAllBytes()); }
    }

    @Before
    public void serve() throws Exception {
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/tls/server.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        if (path.equals("/slow")) {
            slowStarted.countDown();
            try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
        }
        byte[] reply = path.equals("/app.apk") ? APK : String.join("|", m, x.getRequestHeaders().getFirst("Depth"),
                x.getRequestHeaders().getFirst("Authorization"), x.getRequestHeaders().getFirst("X-Test"),
                new String(body, Bridge.UTF8)).getBytes(Bridge.UTF8);
        x.getResponseHeaders().add("X-Reply", "ok");
        x.getResponseHeaders().add("ETag", "\"e1\"");
        x.sendResponseHeaders(m.equals("PUT") ? 201 : m.equals("PROPFIND") || m.equals("REPORT") ? 207 : 200, reply.length);
        x.getResponseBody().write(reply);
        x.close();
    }

    private String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /** The result that the app handed to window.__zrHttp for id. */
    private JSONObject result(String id) throws Exception {
        String js = awaitJs("__zrHttp(\"" + id + "\",");
        return new JSONObject(js.substring(js.indexOf(",{") + 1, js.length() - 1));
    }

    @Test
    public void httpAnswersThroughThePageHook() throws Exception {
        assertEquals("", zr.setExtraCert(ca()));
        zr.http(url("/echo"), "POST", b64("тело"), "{\"X-Test\":\"1\"}", "post", 10);
        JSONObject r = result("post");
        assertEquals(200, r.getInt("status"));
        assertEquals("POST|null|null|1|тело", r.getString("body"));
        assertEquals("ok", r.getJSONObject("headers").getString("X-reply"));
        zr.http(url("/echo"), "GET", "", "{}", "get", 10);
        assertEquals("GET|null|null|null|", result("get").getString("body"));
        zr.http(url("/echo").replace("https:", "http:"), "GET", "", "{}", "plain", 10);
        assertEquals("только https", result("plain").getString("error"));
        // Cancel aborts a request that the server holds for 5 s.
        long t0 = System.nanoTime();
        zr.http(url("/slow"), "GET", "", "{}", "slow", 30);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        zr.httpCancel("slow");
        assertTrue(result("slow").has("error"));
        assertTrue(System.nanoTime() - t0 < TimeUnit.SECONDS.toNanos(4));
    }

    @Test
    public void extraCertTrustsOnlyACa() throws Exception {
        assertEquals("0", zr.hasExtraCert());
        zr.http(url("/echo"), "GET", "", "{}", "untrusted", 10);
        assertTrue(result("untrusted").getBoolean("cert"));
        String site = b64(keys.getCertificate("server").getEncoded());
        assertTrue(zr.setExtraCert(site).startsWith("ERR:это сертификат сайта"));
        assertEquals("ERR:это не файл сертификата", zr.setExtraCert(b64("привет")));
        assertEquals("0", zr.hasExtraCert());
        assertEquals("", zr.setExtraCert(ca()));
        assertEquals("1", zr.hasExtraCert());
        zr.http(url("/echo"), "GET", "", "{}", "trusted", 10);
        assertEquals(200, result("trusted").getInt("status"));
    }

    @Test
    public void webdavAndDavSendBasicAuth() throws Exception {
        zr.setExtraCert(ca());
        zr.webdav(url("/dav/a.json"), "учитель", "пароль", "PUT", b64("{}"), "put");
        assertEquals(201, result("put").getInt("status"));
        zr.webdav(url("/dav/"), "учитель", "пароль", "PROPFIND", "", "list");
        JSONObject r = result("list");
        assertEquals(207, r.getInt("status"));
        assertEquals("PROPFIND|1|" + AUTH + "|null|", r.getString("body"));
        // dav: REPORT, whitelisted headers only, ETag back.
        zr.dav(url("/cal/"), "учитель", "пароль", "REPORT", b64("<q/>"),
                "{\"Depth\":\"0\",\"X-Test\":\"нет\"}", "report");
        r = result("report");
        assertEquals(207, r.getInt("status"));
        assertEquals("REPORT|0|" + AUTH + "|null|<q/>", r.getString("body"));
        assertEquals("\"e1\"", r.getString("etag"));
    }

    private JSONObject awaitUpdate(String state) throws Exception {
        for (int i = 0; i < 500; i++) {
            JSONObject s = new JSONObject(zr.updState());
            if (s.getString("state").equals(state)) return s;
            Thread.sleep(20);
        }
        fail("update state never became " + state + ": " + zr.updState());
        return null;
    }

    @Test
    public void updateIsCheckedThenInstalled() throws Exception {
        zr.setExtraCert(ca());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) sha.append(String.format("%02X", b));
        zr.updDownload(url("/app.apk"), "zr.apk", "00" + sha.substring(2).toLowerCase());
        assertTrue(awaitUpdate("error").getString("error").contains("контрольная сумма"));
        File dir = new File(activity.getFilesDir(), "update");
        assertEquals(0, dir.list().length);
        zr.updDownload(url("/app.apk"), "zr.apk", sha.toString());
        awaitUpdate("ready");
        zr.updBusy(true);
        assertTrue(zr.updInstall().startsWith("ERR:"));
        zr.updBusy(false);
        assertEquals("", zr.updInstall());
        assertEquals("window.zrSave&&zrSave()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("installing", new JSONObject(zr.updState()).getString("state"));
        // The committed session reports to InstallReceiver.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(InstallReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }

    @Test
    public void installReceiverConfirmsOrReportsFailure() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        new InstallReceiver().onReceive(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        JSONObject s = new JSONObject(zr.updState());
        assertEquals("error", s.getString("state"));
        assertEquals("установку отменили", s.getString("error"));
    }
}
