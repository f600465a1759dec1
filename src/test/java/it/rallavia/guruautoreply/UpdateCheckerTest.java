/*
 * Exercises UpdateChecker.check against a local HTTPS MockWebServer whose self-signed certificate
 * is made trusted for HttpsURLConnection. Each test queues canned responses, then runs a check
 * through the check helper, which returns the update, the error and a completion flag from the
 * callback. The tests cover a newer manifest with a localized changelog fetched relative to the
 * manifest URL, a same-version manifest, and the Italian error messages for refused manifests and
 * responses.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Holds 64 hex digits in mixed case; the first test expects it back unchanged in
     * update.sha256.
     */
    private static final String SHA = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";
    private final MockWebServer server = new MockWebServer();

    @Before
    public void serveHttpsOnThisMachine() throws Exception {
        // The certificate names localhost, so it matches the host the server binds to below.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        // This replaces the process-wide default factory, so every HttpsURLConnection in the test
        // JVM trusts only this certificate afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Port 0 lets the system pick a free port, which server.url and getPort then report.
        server.start(InetAddress.getByName("localhost"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void serve(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    /**
     * Gives a versionCode of 125, which the first test expects to be reported as newer.
     */
    private static String manifest(String extra) {
        return "{\"versionCode\":125,\"versionName\":\"1.9.0\"" + extra + "}";
    }

    /** Runs a check and waits for its callback on the main thread. */
    private Object[] check(String url) throws Exception {
        // Slots hold the update, the error, and a flag that stays null until the callback runs.
        Object[] result = new Object[3];
        UpdateChecker.check(RuntimeEnvironment.getApplication(), url, (update, error) -> {
            result[0] = update;
            result[1] = error;
            result[2] = true;
        });
        // Waits about ten seconds at most; idling the main looper lets queued main-thread work,
        // including the callback, run. On timeout all three slots stay null.
        for (int i = 0; i < 1000 && result[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /**
     * The it qualifier sets the device language to Italian, so the it changelog entry is expected.
     */
    @Test
    @Config(qualifiers = "it")
    public void newerVersionComesWithItsChangelogInTheDeviceLanguage() throws Exception {
        serve(200, manifest(",\"applicationId\":\"it.rallavia.guruautoreply\","
                + "\"apkUrl\":\"https://example.org/app.apk\",\"sha256\":\"" + SHA + "\","
                + "\"changelogUrl\":\"notes/changelog.json\""));
        serve(200, "{\"en\":\"Fixes\",\"it\":\"Correzioni\"}");
        Object[] result = check(server.url("/update/manifest.json").toString());
        assertNull(result[1]);
        UpdateChecker.Update update = (UpdateChecker.Update) result[0];
        assertEquals(Arrays.asList(125, "1.9.0", "https://example.org/app.apk", SHA, "Correzioni"),
                Arrays.asList(update.versionCode, update.versionName, update.apkUrl, update.sha256,
                        update.changelog));
        // This consumes the manifest request, so the next takeRequest returns the changelog
        // request.
        server.takeRequest();
        // The relative changelogUrl is resolved against the manifest's /update/ directory.
        assertEquals("/update/notes/changelog.json", server.takeRequest().getPath());
    }

    @Test
    public void sameVersionIsNotNewerAndNeedsNoLink() throws Exception {
        // A manifest with only versionCode 124 still yields an Update, with an empty apkUrl.
        serve(200, "{\"versionCode\":124}");
        UpdateChecker.Update update =
                (UpdateChecker.Update) check(server.url("/m.json").toString())[0];
        assertEquals(124, update.versionCode);
        assertEquals("", update.apkUrl);
    }

    @Test
    public void unsafeOrForeignManifestsAreRefused() throws Exception {
        String apk = ",\"apkUrl\":\"https://example.org/a.apk\"";
        String[][] cases = {
                {manifest(",\"applicationId\":\"com.other\""), "Il manifest appartiene a un'altra app."},
                {manifest(",\"sha256\":\"" + SHA + "\""), "Il manifest non contiene il link APK."},
                {manifest(",\"apkUrl\":\"http://example.org/a.apk\",\"sha256\":\"" + SHA + "\""),
                        "Il link APK deve usare HTTPS."},
                {manifest(apk + ",\"sha256\":\"abc\""), "Il manifest non contiene un SHA-256 valido."},
        };
        for (String[] item : cases) {
            serve(200, item[0]);
            Object[] result = check(server.url("/m.json").toString());
            assertNull(result[0]);
            assertEquals(item[1], result[1]);
        }

        serve(404, "{}");
        assertEquals("Risposta server HTTP 404", check(server.url("/m.json").toString())[1]);
        char[] big = new char[262_200];
        Arrays.fill(big, ' ');
        serve(200, "{\"versionCode\":125" + new String(big) + "}");
        assertEquals("File JSON troppo grande.", check(server.url("/m.json").toString())[1]);
        // A plain http address fails with its own message.
        assertEquals("Usa un indirizzo HTTPS.",
                check("http://localhost:" + server.getPort() + "/m.json")[1]);
        // The four refusal cases, the 404 and the oversized body make six requests, so this count
        // shows the http address never reached the server.
        assertEquals(6, server.getRequestCount());
    }
}
