/*
 * Gives a WebView page a set of @JavascriptInterface methods. They keep the journal and small
 * keyed entries as files, keep plain and encrypted values in the "zr" SharedPreferences, and save
 * and read material files confined to one folder. Sharing, links, printing, notifications,
 * network, reminders, widget and update work are handed to other classes. Many methods report
 * failure as a returned string starting with "ERR:", and an empty string usually means success.
 * File writes go through Files.writeAtomic, and activity launches are posted to the UI thread
 * through activity.runOnUiThread.
 */
package ru.dalvotor.repetitora;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Всё, что можно сделать из страницы. Наружу — только то, что
 * отмечено @JavascriptInterface.
 */
public class Bridge {
    /**
     * store() returns this value only when it does not begin with "@". As written it does, so
     * store() yields an empty string.
     */
    static final String STORE = "@STORE@";
    /**
     * Every string-to-byte conversion in this class uses it, so the journal, stash and material
     * text round-trips as UTF-8.
     */
    final static Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Used for UI-thread work, starting activities, printing and the update flush. File and
     * preference access goes through ctx instead.
     */
    private final MainActivity activity;
    private final Context ctx;
    /**
     * One Net per Bridge, shared by http, webdav, dav, httpCancel and the certificate and update
     * calls.
     */
    private final Net net;

    Bridge(MainActivity a) {
        activity = a;
        ctx = a.getApplicationContext();
        net = new Net(ctx, a);
    }

    /**
     * One preferences file holds both plain values ("p_" keys) and encrypted ones ("s_" keys). The
     * prefixes keep the same page key from colliding across the two.
     */
    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("zr", Context.MODE_PRIVATE);
    }

    private File dataFile() {
        return new File(ctx.getFilesDir(), "journal.json");
    }

    @JavascriptInterface
    public String load() {
        try {
            File f = dataFile();
            return f.exists() ? new String(Files.read(f), UTF8) : "";
        } catch (IOException e) {
            Log.w(ctx, "Чтение журнала: " + e);
            return "ERR:не удалось прочитать журнал: " + e.getMessage();
        }
    }

    @JavascriptInterface
    public String save(String json) {
        // Refuses null and anything not starting with "{", so an empty, truncated or array payload
        // never replaces the journal. For example "" or " {…}" (leading space) are rejected.
        if (json == null || !json.startsWith("{"))
            return "ERR:данные повреждены, сохранение отменено";
        try {
            byte[] data = json.getBytes(UTF8);
            // The journal is replaced first and the daily copy is made second. If daily() throws,
            // save reports ERR even though journal.json already holds the new data.
            Files.writeAtomic(dataFile(), data);
            daily(data);
            return "";
        } catch (IOException e) {
            Log.w(ctx, "Сохранение журнала: " + e);
            return "ERR:не удалось сохранить: " + e.getMessage();
        }
    }

    // Дневные копии журнала; хранятся последние 30.
    private void daily(byte[] data) throws IOException {
        // A failure to create the folder silently skips the backup without failing the save.
        File dir = new File(ctx.getFilesDir(), "backups");
        if (!dir.exists() && !dir.mkdirs()) return;
        // Locale.US and the yyyy-MM-dd pattern give names like journal-YYYY-MM-DD.json, whose
        // string order matches date order; the sort below relies on that.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File f = new File(dir, "journal-" + day + ".json");
        // Only the first save of a day is kept. Later saves that day leave the existing copy
        // untouched.
        if (f.exists()) return;
        Files.writeAtomic(f, data);
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names);
        // Deletes the lowest-sorting names beyond 30. With 33 entries, i runs 0..2 and the three
        // earliest are removed; with 30 or fewer the loop does not run.
        for (int i = 0; i < names.length - 30; i++) new File(dir, names[i]).delete();
    }

    @JavascriptInterface
    public void log(String level, String text) {
        // Level and text are passed to Log.write unchanged.
        Log.write(ctx, level, text);
    }

    @JavascriptInterface
    public String share(String name, String b64, String mime) {
        try {
            // Replaces backslash, slash, colon, * ? " < > | and control characters 0x00–0x1f with
            // "_". For example "a/b:c.pdf" becomes "a_b_c.pdf". A null name throws here and comes
            // back as ERR through the catch.
            String clean = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
            if (clean.isEmpty()) clean = "file";
            File dir = new File(ctx.getCacheDir(), "share");
            // The mkdirs result is not checked; a missing folder surfaces as an IOException from
            // writeAtomic.
            if (!dir.exists()) dir.mkdirs();
            // Invalid base64 makes Base64.decode throw IllegalArgumentException, which the generic
            // catch turns into ERR.
            Files.writeAtomic(new File(dir, clean), Base64.decode(b64, Base64.DEFAULT));
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://ru.dalvotor.repetitora.share/" + Uri.encode(clean)));
            send.putExtra(Intent.EXTRA_SUBJECT, clean);
            // Lets the receiving app read the content URI without holding a permission of its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // JavascriptInterface calls arrive on a WebView background thread, so the chooser is
            // started on the UI thread. The method returns the name before the chooser appears.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.startActivity(Intent.createChooser(send, "Отправить или сохранить"));
                }
            });
            return clean;
        } catch (Exception e) {
            return "ERR:не удалось подготовить файл: " + e.getMessage();
        }
    }

    @JavascriptInterface
    public String openUrl(String url) {
        // Only the lowercased copy is checked; the original url is parsed. A null url becomes "",
        // fails every prefix test, and returns ERR before url.length() is reached.
        String l = url == null ? "" : url.toLowerCase(Locale.ROOT);
        // Allowed schemes are https, http, mailto, tg, zoommtg and tel, and anything longer than
        // 4096 characters is refused.
        if (!(l.startsWith("https://") || l.startsWith("http://") || l.startsWith("mailto:") ||
              l.startsWith("tg:") || l.startsWith("zoommtg:") || l.startsWith("tel:")) || url.length() > 4096)
            return "ERR:такую ссылку открыть нельзя";
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is added so the target opens in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try { activity.startActivity(i); }
                catch (ActivityNotFoundException e) {
                    // By now the method has already returned "", so the missing-handler case is
                    // reported to the page as a toast through activity.js.
                    activity.js("toast('Нет приложения, которое открывает эту ссылку')");
                }
            }
        });
        return "";
    }

    @JavascriptInterface
    public void print(String html) {
        // The HTML is handed to the activity's print().
        activity.print(html);
    }

    @JavascriptInterface
    public String notify(String title, String text) {
        // Masking with 0x0FFFFFFF keeps the low 28 bits of the clock, so the id is always a
        // non-negative int that differs between calls made at different milliseconds.
        Notif.show(ctx, (int) (System.currentTimeMillis() & 0x0FFFFFFF), title, text);
        return "";
    }

    @JavascriptInterface
    public String schedule(String json) {
        // Any exception from Reminders.schedule is logged and returned as "ERR:" plus its message.
        try { Reminders.schedule(ctx, json); return ""; }
        catch (Exception e) { Log.w(ctx, "Напоминания: " + e); return "ERR:" + e.getMessage(); }
    }

    /**
     * Uses the same character replacement as share, then strips leading dots and falls back to def
     * when nothing is left. Traces: "../x" → ".._x" → "_x"; ".." → "" → def; null → def.
     */
    static String clean(String s, String def) {
        String c = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        while (c.startsWith(".")) c = c.substring(1);
        return c.isEmpty() ? def : c;
    }

    @JavascriptInterface
    public String stashGet(String key) {
        // Limits keys to 1–40 lowercase letters, digits and hyphens, so a key cannot contain a dot
        // or separator and always maps to a file directly inside stash.
        if (!key.matches("[a-z0-9-]{1,40}")) return "ERR:неверное имя";
        File f = new File(new File(ctx.getFilesDir(), "stash"), key + ".json");
        // A key that was never set reads as "".
        try { return f.exists() ? new String(Files.read(f), UTF8) : ""; }
        catch (IOException e) { return "ERR:" + e.getMessage(); }
    }

    @JavascriptInterface
    public String stashSet(String key, String json) {
        if (!key.matches("[a-z0-9-]{1,40}")) return "ERR:неверное имя";
        File dir = new File(ctx.getFilesDir(), "stash");
        // The mkdirs result is ignored; a failure shows up as an IOException from writeAtomic.
        dir.mkdirs();
        File f = new File(dir, key + ".json");
        try {
            // Null or empty json removes the entry. The delete result is not checked, so removing
            // a missing key still returns "".
            if (json == null || json.isEmpty()) f.delete();
            else Files.writeAtomic(f, json.getBytes(UTF8));
            return "";
        } catch (IOException e) { return "ERR:" + e.getMessage(); }
    }

    /**
     * Resolves rel canonically and requires the result to lie strictly inside materials. For
     * example "../journal.json" resolves to files/journal.json and throws. An empty rel resolves
     * to the root itself, which also fails the separator check.
     */
    private File material(String rel) throws IOException {
        File root = new File(ctx.getFilesDir(), "materials").getCanonicalFile();
        File f = new File(root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator))
            throw new IOException("файл вне папки материалов");
        return f;
    }

    @JavascriptInterface
    public String saveMaterial(String folder, String name, String b64) {
        try {
            // Both parts pass through clean(), so the folder holds no separators or leading dots
            // and empty input becomes "Общее" or "файл".
            String dir = clean(folder, "Общее");
            String fn = clean(name, "файл");
            // material() rejects the root itself, so a dummy child "x" is checked and its parent
            // taken. This confirms the folder lies inside materials.
            File d = material(dir + "/x").getParentFile();
            d.mkdirs();
            File f = new File(d, fn);
            int n = 2;
            // The split is at the last dot. "plan.pdf" gives base "plan" and ext ".pdf", and a
            // name without a dot gets no extension.
            String base = fn.contains(".") ? fn.substring(0, fn.lastIndexOf('.')) : fn;
            String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : "";
            while (f.exists()) f = new File(d, base + " (" + (n++) + ")" + ext);
            Files.writeAtomic(f, Base64.decode(b64, Base64.DEFAULT));
            // The returned path has the "Материалы/…" form that readMaterial strips.
            return "Материалы/" + dir + "/" + f.getName();
        } catch (Exception e) {
            return "ERR:не удалось сохранить файл: " + e.getMessage();
        }
    }

    @JavascriptInterface
    public String readMaterial(String path) {
        try {
            // The leading "Материалы/" is removed if present; the remainder is confined by
            // material(). Every failure, including a null path, collapses into "ERR:файл не
            // найден".
            File f = material(path.replaceFirst("^Материалы/", ""));
            // The limit is 15 × 1048576 = 15728640 bytes, checked before reading. A missing file
            // reports length 0 and then fails in Files.read.
            if (f.length() > 15 * 1048576) return "ERR:файл слишком большой";
            return Base64.encodeToString(Files.read(f), Base64.NO_WRAP);
        } catch (Exception e) {
            return "ERR:файл не найден";
        }
    }

    @JavascriptInterface
    public String openMaterial(String path) {
        // Reading through readMaterial gives the same folder confinement and size limit before
        // anything is shared.
        String b64 = readMaterial(path);
        if (b64.startsWith("ERR:")) return b64;
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The MIME type is chosen case-insensitively from the extension: .png, .jpg or .jpeg;
        // everything else is sent as application/octet-stream.
        String mime = name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" :
            name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg)$") ? "image/jpeg" :
            "application/octet-stream";
        // Returns share's result, which is the sanitized file name or an "ERR:" message.
        return share(name, b64, mime);
    }

    @JavascriptInterface
    public String prefGet(String key) {
        // An unset key reads as "".
        return prefs().getString("p_" + key, "");
    }

    @JavascriptInterface
    public void prefSet(String key, String value) {
        // commit() writes synchronously before returning, unlike apply().
        prefs().edit().putString("p_" + key, value).commit();
    }

    @JavascriptInterface
    public String secretGet(String key) {
        String v = prefs().getString("s_" + key, "");
        // An empty stored value means unset and is returned without decryption.
        if (v.isEmpty()) return "";
        try { return Secret.decrypt(v); }
        catch (Exception e) { Log.w(ctx, "Секрет не читается: " + e); return ""; }
    }

    @JavascriptInterface
    public String secretSet(String key, String value) {
        try {
            // Null or empty input stores "", which secretGet treats as unset, so this also clears
            // a secret.
            String enc = (value == null || value.isEmpty()) ? "" : Secret.encrypt(value);
            prefs().edit().putString("s_" + key, enc).commit();
            return "";
        } catch (Exception e) { return "ERR:не удалось защитить ключ: " + e.getMessage(); }
    }

    @JavascriptInterface
    public void http(String url, String method, String body, String headers, String id, int timeoutSec) {
        // The timeout is converted from seconds to milliseconds. The id is the same one httpCancel
        // takes.
        net.request(id, method, url, headers, body, timeoutSec * 1000);
    }

    @JavascriptInterface
    public void widget(String json) {
        ZRWidget.save(ctx, json);
    }

    @JavascriptInterface
    public void listen() {
        activity.listen();
    }

    @JavascriptInterface
    public void webdav(String url, String login, String pass, String method, String body, String id) {
        net.webdav(id, method, url, login, pass, body);
    }

    @JavascriptInterface
    public void dav(String url, String login, String pass, String method, String body, String headers, String id) {
        net.dav(id, method, url, login, pass, body, headers);
    }

    @JavascriptInterface
    public void httpCancel(String id) {
        net.cancel(id);
    }

    @JavascriptInterface
    public String setExtraCert(String b64) {
        // The certificate is passed to Net as raw bytes decoded from base64, and Net's string
        // result is returned as is.
        return net.setExtraCert(Base64.decode(b64, Base64.DEFAULT));
    }

    @JavascriptInterface
    public String hasExtraCert() {
        // Returned as "1" or "0" so the page receives a string.
        return net.hasExtraCert() ? "1" : "0";
    }

    @JavascriptInterface
    public void updDownload(String url, String name, String sha256) {
        Updater.download(ctx, net, url, name, sha256);
    }

    @JavascriptInterface
    public String updState() {
        return Updater.json(ctx);
    }

    @JavascriptInterface
    public String updInstall() {
        // activity.flushSaveSoon() is called before Updater.install.
        activity.flushSaveSoon();
        return Updater.install(ctx);
    }

    @JavascriptInterface
    public void updBusy(boolean busy) {
        // Sets the static Updater.busy flag straight from the page.
        Updater.busy = busy;
    }

    @JavascriptInterface
    public String store() {
        return STORE.startsWith("@") ? "" : STORE;
    }

    @JavascriptInterface
    public String info() {
        try {
            JSONObject o = new JSONObject();
            // Version name comes from the package manager and the Android release from Build. Any
            // exception returns "{}" instead.
            o.put("version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
            o.put("android", Build.VERSION.RELEASE);
            o.put("docs", "");
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Мелкое чтение/запись: файл целиком. */
    static class Files {
        static byte[] read(File f) throws IOException {
            FileInputStream in = new FileInputStream(f);
            try {
                // The output buffer is presized to the file length (at least 16). Reading goes in
                // 64 KiB chunks until read returns 0 or -1, and the stream is closed in finally.
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, f.length()));
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        }

        static void writeAtomic(File f, byte[] data) throws IOException {
            // The temp file sits beside the target, so the rename stays on one filesystem. Its
            // name is hidden with a leading dot.
            File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
                // Syncing before the rename forces the bytes to storage, so after a crash the
                // target holds either the old content or the complete new content.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // If the rename fails, the temp file is removed and an IOException is thrown, leaving
            // the previous file in place.
            if (!tmp.renameTo(f)) {
                tmp.delete();
                throw new IOException("не удалось заменить файл");
            }
        }
    }
}
