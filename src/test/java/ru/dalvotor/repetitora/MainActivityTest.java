package ru.dalvotor.repetitora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MainActivityTest extends BridgeTest {
    /** Job 1, and the README's start command: the launcher's life cycle, the page and its bridge. */
    @Test
    public void opens() {
        controller.pause().stop().restart().start().resume();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(zr);
        System.out.println("MainActivity started: " + shadowOf(web).getLastLoadedUrl() + " with ZR = " + zr);
        controller.pause().stop().destroy();
    }

    /** Stands in for the print service: records what the app hands to PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static String name;

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            name = jobName;
            return null;
        }
    }

    /** Job 6: the html is laid out in a WebView, then handed to PrintManager (Robolectric's WebView has no adapter). */
    @Test
    @Config(shadows = PrintRecorder.class)
    public void printsThroughPrintManager() {
        zr.print("<h1>Отчёт</h1>");
        assertEquals("<h1>Отчёт</h1>", shadowOf(activity.printing).getLastLoadDataWithBaseURL().data);
        // Robolectric lays nothing out: the load is reported finished, as the engine would.
        shadowOf(activity.printing).getWebViewClient().onPageFinished(activity.printing, "about:blank");
        assertEquals("Журнал репетитора", PrintRecorder.name);
    }

    /** Job 17: the recogniser is asked for Russian free speech; its first text reaches the page's hook. */
    @Test
    public void listenHandsTheRecognisedTextToThePage() throws Exception {
        zr.listen();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("ru-RU", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("два урока", "два урок"))));
        assertEquals("window.zrHeard&&zrHeard(\"два урока\")", awaitJs("zrHeard"));
        // No recogniser on the device: the page's toast() says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        zr.listen();
        assertTrue(awaitJs("toast(").contains("недоступно"));
    }
}
