/*
 * Sends HTTPS requests for the web layer on a three-thread pool and reports each outcome through
 * activity.js by calling window.__zrHttp(id, result). webdav, dav and request each open a
 * connection, attach the socket factory from ssl(), send an optional Base64 body and fill a JSON
 * object with status, body or error. ssl() builds and caches one SSLContext whose trust manager
 * accepts a server chain if the system store, AndroidCAStore or a saved extra CA file accepts it.
 * setExtraCert replaces that file and clears the cache. Only request registers ids in queued and
 * live, so cancel can skip a waiting job or drop a running socket.
 */
package ru.dalvotor.repetitora;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Сеть.
 *
 *  • Своё хранилище доверия: системные корни + AndroidCAStore (пользовательские/
 *    корпоративные CA) + ОПЦИОНАЛЬНЫЙ сохранённый файл сертификата. Так сервер на
 *    самоподписанном/частном УЦ работает БЕЗ отключения проверки.
 */
class Net {
    /**
     * Used only to locate the app files directory holding the extra CA file.
     */
    private final Context ctx;
    /**
     * Receives every result as a JavaScript call, after the request has run on a pool thread.
     */
    private final MainActivity activity;
    /**
     * Read and written only while holding this object's monitor, in ssl() and in setExtraCert.
     */
    private SSLContext ssl;                       // кеш, сбрасывается при смене cert

    Net(Context ctx, MainActivity activity) {
        this.ctx = ctx;
        this.activity = activity;
    }

    /* ── Хранилище доверия ─────────────────────────────────────────── */

    private File certFile() { return new File(ctx.getFilesDir(), "extra-ca.der"); }

    /**
     * Decides whether ssl() adds a third trust manager built from the saved file.
     */
    boolean hasExtraCert() { return certFile().exists(); }

    /** Сохранить файл сертификата (DER/PEM). Вернёт "" при успехе или строку ошибки. */
    String setExtraCert(byte[] raw) {
        // generateCertificates accepts DER or PEM input and may return several certificates from
        // one bundle.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(raw));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n = 0;
            for (Certificate c : certs) {
                X509Certificate x = (X509Certificate) c;
                // getBasicConstraints is -1 for a non-CA certificate, so one leaf anywhere in the
                // bundle rejects the whole file and nothing is written.
                if (x.getBasicConstraints() < 0)
                    return "ERR:это сертификат сайта, а нужен корневой сертификат удостоверяющего центра";
                // Each certificate is re-encoded as DER and concatenated, so a PEM upload is
                // stored as back-to-back DER blocks that ssl() reads back in one pass.
                out.write(x.getEncoded());
                n++;
            }
            // An empty collection leaves any previously saved file as it was.
            if (n == 0) return "ERR:это не файл сертификата";
            Bridge.Files.writeAtomic(certFile(), out.toByteArray());
            // Only the next ssl() call sees the new file; connections that already hold a socket
            // factory keep the old trust.
            synchronized (this) { ssl = null; }   // пересобрать контекст с новым cert
            return "";
        } catch (Exception e) {
            // Any exception, including one from the write, yields the same message.
            return "ERR:это не файл сертификата";
        }
    }

    /** Построить SSLContext: системные + AndroidCAStore + extra-ca.der. */
    synchronized SSLContext ssl() throws Exception {
        // The cached context is returned until setExtraCert clears it; if a build throws, ssl
        // stays null and the next call tries again.
        if (ssl != null) return ssl;
        final List<X509TrustManager> tms = new ArrayList<>();
        // tm(null) initialises the factory with the platform's default store.
        tms.add(tm(null));                               // системное хранилище
        try {                                            // пользовательские/корп. CA
            KeyStore userCas = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore needs no stream or password; if it cannot be opened, only the system
            // and extra stores take part.
            userCas.load(null, null);
            tms.add(tm(userCas));
        } catch (Exception ignored) {}
        if (hasExtraCert()) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // Aliases run extra0, extra1 and so on, one per certificate read back from the file.
            int i = 0;
            for (Certificate c : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(Bridge.Files.read(certFile())))) {
                ks.setCertificateEntry("extra" + i++, c);
            }
            tms.add(tm(ks));
        }
        // Доверяет, если ЛЮБОЙ из наборов доверяет (системные, пользовательские, extra)
        // — таким образом добавление cert РАСШИРЯЕТ доверие, а не заменяет.
        X509TrustManager composite = new X509TrustManager() {
            // No client certificates are offered or checked.
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
                throw new CertificateException("клиентские сертификаты не используются");
            }
            // Managers are tried in insertion order (system, user CAs, extra file); the first that
            // accepts the chain ends the check.
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                CertificateException last = null;
                // A rejection by one store is kept and the loop moves on, so the exception finally
                // thrown comes from the last store tried.
                for (X509TrustManager t : tms) {
                    try { t.checkServerTrusted(c, a); return; } catch (CertificateException e) { last = e; }
                }
                // last stays null only if tms is empty.
                throw last == null ? new CertificateException("нет доверенных сертификатов") : last;
            }
            // No issuer list is advertised to the peer.
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are passed, and the default random source is used.
        tls.init(null, new TrustManager[]{composite}, null);
        ssl = tls;
        return tls;
    }

    /**
     * Returns the first X509TrustManager the default factory yields for ks, where a null ks means
     * the platform default store.
     */
    private static X509TrustManager tm(KeyStore ks) throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init(ks);
        for (TrustManager t : f.getTrustManagers())
            if (t instanceof X509TrustManager) return (X509TrustManager) t;
        throw new IllegalStateException("нет X509TrustManager");
    }

    /* ── WebDAV ────────────────────────────────────────────────────── */

    void webdav(final String id, final String method, final String urlStr, final String login,
                final String pass, final String bodyB64) {
        // Runs on the shared pool. The URL and method are checked before any connection is opened,
        // and the callback fires whether the request succeeded or failed.
        pool.execute(new Runnable() { public void run() {
        JSONObject r = new JSONObject();
        HttpURLConnection conn = null;
        try {
            // A plain http URL fails here and comes back as an error entry.
            if (!urlStr.startsWith("https://")) throw new IllegalArgumentException("только https");
            if (!"PUT".equals(method) && !"MKCOL".equals(method)
                    && !"PROPFIND".equals(method) && !"DELETE".equals(method) && !"GET".equals(method))
                throw new IllegalArgumentException("неверный запрос");
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            if (conn instanceof HttpsURLConnection)
                ((HttpsURLConnection) conn).setSSLSocketFactory(ssl().getSocketFactory());
            // HttpURLConnection rejects WebDAV verbs such as MKCOL and PROPFIND with
            // ProtocolException, so setMethod writes the verb into the connection directly.
            try { conn.setRequestMethod(method); }
            catch (ProtocolException e) { setMethod(conn, method); }
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            // A 3xx status is returned as it is instead of being followed to another host.
            conn.setInstanceFollowRedirects(false);
            // NO_WRAP keeps the Base64 of "login:pass" free of line breaks, which would otherwise
            // split the header.
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((login + ":" + pass).getBytes(Bridge.UTF8), Base64.NO_WRAP));
            // Depth 1 asks the server for the collection and its immediate members only.
            if ("PROPFIND".equals(method)) conn.setRequestProperty("Depth", "1");
            if (bodyB64 != null && !bodyB64.isEmpty()) {
                byte[] body = Base64.decode(bodyB64, Base64.DEFAULT);
                conn.setDoOutput(true);
                // The fixed length must be set before getOutputStream; it streams the body with a
                // Content-Length rather than buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body); os.close();
            }
            // The request is actually sent here, and the body upload completes first.
            int status = conn.getResponseCode();
            r.put("status", status);
            // Only a successful PROPFIND returns a body; the other methods report the status
            // alone.
            if ("PROPFIND".equals(method) && status < 400) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n, total = 0;
                // The limit is checked before each write, so reading stops once 2 MiB is reached,
                // e.g. after 128 full chunks of 16 KiB; the last chunk can push the total past the
                // limit by up to 16383 bytes.
                while ((n = in.read(buf)) > 0 && total < 2 * 1024 * 1024) { out.write(buf, 0, n); total += n; }
                in.close();
                r.put("body", new String(out.toByteArray(), Bridge.UTF8));
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            try { r.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        } finally {
            if (conn != null) conn.disconnect();
        }
        // JSONObject.quote makes id a valid JS string literal, and the && guard skips the call
        // when no handler is installed.
        activity.js("window.__zrHttp&&window.__zrHttp(" + JSONObject.quote(id) + "," + r.toString() + ")");
        }});
    }

    /* ── WebDAV: доп. заголовки + доп. методы ── */

    void dav(final String id, final String method, final String urlStr, final String login,
             final String pass, final String bodyB64, final String headersJson) {
        // Differs from webdav in these ways: REPORT replaces MKCOL, the read timeout is 60 s, a
        // few extra headers are passed through, the body is read for any status, and ETag and
        // Location are returned.
        pool.execute(new Runnable() { public void run() {
            JSONObject r = new JSONObject();
            HttpURLConnection conn = null;
            try {
                if (!urlStr.startsWith("https://")) throw new IllegalArgumentException("только https");
                if (!"PROPFIND".equals(method) && !"REPORT".equals(method) && !"PUT".equals(method)
                        && !"DELETE".equals(method) && !"GET".equals(method))
                    throw new IllegalArgumentException("неверный запрос");
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                if (conn instanceof HttpsURLConnection)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(ssl().getSocketFactory());
                try { conn.setRequestMethod(method); }
                catch (ProtocolException e) { setMethod(conn, method); }
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(60000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString((login + ":" + pass).getBytes(Bridge.UTF8), Base64.NO_WRAP));
                // Names are compared exactly, so a differently cased name such as "depth" is
                // skipped without notice, as is any other name.
                if (headersJson != null && !headersJson.isEmpty()) {   // доп. заголовки из белого списка, без CR/LF
                    JSONObject reqHeaders = new JSONObject(headersJson);
                    Iterator<String> it = reqHeaders.keys();
                    while (it.hasNext()) {
                        String k = it.next(), v = reqHeaders.getString(k);
                        if ("Depth".equals(k) || "Content-Type".equals(k) || "If-Match".equals(k)
                                || "If-None-Match".equals(k)) { if (v.indexOf('\r')<0 && v.indexOf('\n')<0) conn.setRequestProperty(k, v); }
                    }
                }
                if (bodyB64 != null && !bodyB64.isEmpty()) {
                    byte[] body = Base64.decode(bodyB64, Base64.DEFAULT);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body); os.close();
                }
                int status = conn.getResponseCode();
                r.put("status", status);
                // getErrorStream can be null for some 4xx/5xx responses; the body is then an empty
                // string.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[16384]; int n, total = 0;
                    // Reading stops once at least 6 MiB has arrived.
                    while ((n = in.read(buf)) > 0 && total < 6 * 1024 * 1024) { out.write(buf, 0, n); total += n; }
                    in.close();
                }
                r.put("body", new String(out.toByteArray(), Bridge.UTF8));
                // Returning ETag lets the caller send it back later in If-Match or If-None-Match.
                String etag = conn.getHeaderField("ETag");
                String loc = conn.getHeaderField("Location");
                if (etag != null) r.put("etag", etag);
                if (loc != null) r.put("location", loc);
            } catch (Exception e) {
                try { r.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            } finally { if (conn != null) conn.disconnect(); }
            activity.js("window.__zrHttp&&window.__zrHttp(" + JSONObject.quote(id) + "," + r.toString() + ")");
        }});
    }

    // Метод, который setRequestMethod не принимает, записывается рефлексией в поле «method»
    // самого соединения и его вложенного delegate.
    private static void setMethod(HttpURLConnection c, String m) throws Exception {
        // The protected "method" field in HttpURLConnection holds the verb; setting it skips the
        // check in setRequestMethod.
        Field f = HttpURLConnection.class.getDeclaredField("method");
        f.setAccessible(true);
        f.set(c, m);
        try {                                              // delegate, если есть
            // Looked up only on the runtime class, not its superclasses; implementations without a
            // delegate field are left with just the outer field set.
            Field df = c.getClass().getDeclaredField("delegate");
            df.setAccessible(true);
            Object d = df.get(c);
            if (d instanceof HttpURLConnection) f.set(d, m);
        } catch (Exception ignored) {}
    }

    /* ── универсальный запрос ──────────────────────────────── */

    // Живые соединения запросов — чтобы cancel реально обрывал сокет.
    private final Map<String, HttpURLConnection> live = new ConcurrentHashMap<>();
    // Запросы, ждущие потока в очереди: cancel снимает id, и запрос не запускается.
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    /** Оборвать активный или ещё ждущий в очереди запрос id. */
    void cancel(String id) {
        // Removing the id from queued makes a job that has not started yet throw "отменён" when it
        // starts. Disconnecting a live connection makes a blocked read or write fail, and the
        // worker reports that as an error.
        queued.remove(id);
        HttpURLConnection c = live.remove(id);
        if (c != null) c.disconnect();
    }

    /**
     * Shared by webdav, dav and request; a fourth concurrent call waits in the executor's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);   // 3 потока

    /**
     * Accepts any method setRequestMethod allows, and any headers. The id must be unique among
     * pending calls, because queued and live are keyed by it.
     */
    void request(final String id, final String method, final String urlStr,
                 final String headersJson, final String bodyB64, final int timeoutMs) {
        // The id is added before the job is submitted, so a cancel that arrives while the job
        // waits is seen at its start.
        queued.add(id);
        pool.execute(new Runnable() { public void run() {
        JSONObject r = new JSONObject();
        HttpURLConnection conn = null;
        try {
            // remove returns false when cancel already took the id.
            if (!queued.remove(id)) throw new IOException("отменён");
            if (!urlStr.startsWith("https://")) throw new IllegalArgumentException("только https");
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // The connection is registered before the handshake, so cancel can drop it during
            // connect, TLS or transfer.
            live.put(id, conn);                          // зарегистрировать для cancel
            if (conn instanceof HttpsURLConnection)
                ((HttpsURLConnection) conn).setSSLSocketFactory(ssl().getSocketFactory());
            // There is no reflection fallback here; a WebDAV verb throws ProtocolException and is
            // reported as an error.
            conn.setRequestMethod(method);
            conn.setConnectTimeout(20000);
            // The read timeout never goes below 10 s: timeoutMs 3000 gives 10000, and 0 also gives
            // 10000 instead of an unlimited wait.
            conn.setReadTimeout(Math.max(10000, timeoutMs));
            conn.setInstanceFollowRedirects(false);
            // headersJson is parsed unconditionally, and its values are set without the whitelist
            // that dav applies.
            JSONObject reqHeaders = new JSONObject(headersJson);
            Iterator<String> it = reqHeaders.keys();
            while (it.hasNext()) { String k = it.next(); conn.setRequestProperty(k, reqHeaders.getString(k)); }
            if (bodyB64 != null && !bodyB64.isEmpty()) {
                byte[] body = Base64.decode(bodyB64, Base64.DEFAULT);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body); os.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[16384]; int n, total = 0;
                // Same cut-off rule as the other readers, with an 8 MiB limit.
                while ((n = in.read(buf)) > 0 && total < 8 * 1024 * 1024) { out.write(buf, 0, n); total += n; }
                in.close();
            }
            JSONObject hdrs = new JSONObject();
            // The null key holds the status line and is skipped; only the first value of a
            // repeated header is kept.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
                if (e.getKey() != null && !e.getValue().isEmpty()) hdrs.put(e.getKey(), e.getValue().get(0));
            r.put("status", status);
            r.put("headers", hdrs);
            r.put("body", new String(out.toByteArray(), Bridge.UTF8));
        } catch (Exception e) {
            try {
                r.put("error", String.valueOf(e.getMessage()));
                // Marks failures where the server chain was not trusted, so the caller can tell
                // them from other network errors.
                if (e instanceof SSLHandshakeException || e.getCause() instanceof CertificateException)
                    r.put("cert", true);                 // сертификат сервера не доверен
                // Separates a connect or read timeout from other failures.
                if (e instanceof SocketTimeoutException) r.put("timeout", true);
            } catch (Exception ignored) {}
        } finally { live.remove(id); if (conn != null) conn.disconnect(); }
        activity.js("window.__zrHttp&&window.__zrHttp(" + JSONObject.quote(id) + "," + r.toString() + ")");
        }});
    }
}
