package ru.dalvotor.repetitora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and plays the page: calls the ZR bridge it installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    Bridge zr;

    @Before
    public void start() {
        keystore.AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        zr = (Bridge) shadowOf(web).getJavascriptInterface("ZR");
    }

    static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    static String b64(String s) {
        return b64(s.getBytes(Bridge.UTF8));
    }

    /** The last JavaScript the app ran in the page, once it contains want (waits up to 10 s). */
    String awaitJs(String want) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(want)) return js;
            Thread.sleep(20);
        }
        fail("the page was not called with " + want + "; last: " + shadowOf(web).getLastEvaluatedJavascript());
        return null;
    }
}
