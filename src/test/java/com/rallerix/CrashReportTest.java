package com.rallerix;

import android.app.Application;

import com.rallerix.tools.CrashReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A crash is written to the report file, and the next start sends it to the stand-in and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsReportedAndUploadedOnNextStart() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // Android installs the reporter once per process; here every test's Application does, so the
        // handler it chains to is dropped rather than leading back to an earlier test's reporter.
        Field chained = CrashReporter.class.getDeclaredField("defaultHandler");
        chained.setAccessible(true);
        chained.set(null, null);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash 4711");
        }, "crashing-thread");
        crashing.start();
        crashing.join();
        File report = new File(app.getFilesDir(), "blad.txt");
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("\n>>>>>>>>>>"));
        assertTrue(text.contains("pl.rallerix.wicar release wicar 3.60 360"));
        assertTrue(text.contains("crashing-thread\njava.lang.IllegalStateException: test crash 4711\n\tat com.rallerix.CrashReportTest"));

        int before = StandIn.admin("admin/stan").optJSONObject("result").optJSONArray("bledy").length();
        CrashReporter.install(app);
        AppHost.waitFor(() -> !report.exists());
        Thread.setDefaultUncaughtExceptionHandler(installed);
        JSONArray sent = StandIn.admin("admin/stan").optJSONObject("result").optJSONArray("bledy");
        assertEquals(before + 1, sent.length());
        JSONObject last = sent.optJSONObject(before);
        assertTrue(last.optString("plik").startsWith("bladTaxitywicar_release_360_"));
        assertEquals(text, last.optString("tresc"));
    }
}
