/*
 * Tests push handling from end to end under Robolectric: registration and unregistration with the
 * subscription server, a message notified in the device's language and shown with its images, and
 * how the parser and processor treat bad input. deliver() builds GCMIntentService and calls its
 * onHandleIntent directly by reflection. pushed() sends a receive intent through it and reads back
 * the notification posted with id 16. The default locale is saved when the test instance is built
 * and restored after each test, because the tests change it.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import es.dravaza.conanmobile.gcm.GCMMessageParser;
import es.dravaza.conanmobile.gcm.GCMMessageProcessor;
import es.dravaza.conanmobile.gcm.beans.GCMMessage;

/** Push messages: registration with the subscription server, and a message notified and shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Two contents, Spanish with an inline image and English marked default; the escaped quotes
     * give the img src attribute its own quotes inside the JSON string.
     */
    private static final String MESSAGE = "{\"content\":["
            + "{\"l\":\"es\",\"msg\":\"<p>Hola <img src=\\\"http://127.0.0.1:8080/images/logo.png\\\"/></p>\"},"
            + "{\"l\":\"en\",\"default\":true,\"msg\":\"<p>Hello</p>\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void device() throws Exception {
        Stubs.device();
        // Set up before each test; the tests call Stubs.server() again to read its subscriptions.
        Stubs.server();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Runs the push service's intent through GCMIntentService, as its worker thread would. */
    private static void deliver(Intent intent) {
        // The service is created with the intent, then onHandleIntent runs on the test thread and
        // Stubs.idle() follows, so the outcome is in place when deliver returns.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        Stubs.idle();
    }

    private Notification pushed(String json) {
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).setClass(context, GCMIntentService.class)
                .putExtra(GCMBaseIntentService.EXTRA_MESSAGE, json));
        // Null when no notification with id 16 was posted, which the malformed-JSON case relies
        // on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(16);
    }

    @Test
    public void theAppsStartRegistersAndUnregisteringCancels() throws Exception {
        // The application's start has already queued the registration service, and its intent
        // carries the id used as the subscription key.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        String id = registration.getStringExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID);
        deliver(registration);
        assertTrue(Stubs.server().subscriptions.containsKey(id));
        // Registration must store a control value for that id on the server.
        assertNotNull(Stubs.server().subscriptions.get(id).get("control"));

        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClass(context, GCMIntentService.class)
                .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, id));
        // The test waits until the id is no longer subscribed rather than asserting at once.
        Stubs.await(() -> !Stubs.subscribed(id));
    }

    @Test
    public void aMessageIsNotifiedInTheDevicesLanguageAndShownWithItsImages() throws Exception {
        // With the Spanish locale the es content is chosen, so the shown text starts with Hola and
        // holds exactly one image with a width above zero.
        Locale.setDefault(new Locale("es", "ES"));
        Notification notification = pushed(MESSAGE);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MessageDisplayerActivity shown = Robolectric.buildActivity(MessageDisplayerActivity.class, open).setup().get();
        TextView text = shown.findViewById(R.id.message_content);
        Stubs.await(() -> text.getText().toString().startsWith("Hola"));
        ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertTrue(images[0].getDrawable().getIntrinsicWidth() > 0);
        // close is given null for its View and must still finish the activity.
        shown.close(null);
        assertTrue(shown.isFinishing());

        // An image host that holds its answer does not hold the screen's start.
        CountDownLatch started = new CountDownLatch(1);
        // A local host that accepts the image request and never answers; the 5 s accept timeout
        // stops the thread waiting forever if no request comes, and the latch frees it once the
        // screen has started.
        ServerSocket silent = new ServerSocket(0);
        silent.setSoTimeout(5000);
        Thread host = new Thread(() -> {
            try (ServerSocket closing = silent; Socket held = silent.accept()) {
                started.await(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                // the screen's request ends with the host
            }
        });
        host.start();
        long start = System.nanoTime();
        Robolectric.buildActivity(MessageDisplayerActivity.class, MessageDisplayerActivity.createIntent(
                "<p><img src=\"http://127.0.0.1:" + silent.getLocalPort() + "/logo.png\"/></p>", context)).setup();
        // Setup must finish within 2 seconds although the image request gets no answer.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        started.countDown();
        host.join();

        // French has no content, so the message falls back to the default English text.
        Locale.setDefault(Locale.FRANCE);
        Intent other = shadowOf(pushed(MESSAGE).contentIntent).getSavedIntent();
        assertEquals("<p>Hello</p>", other.getStringExtra(MessageDisplayerActivity.CONTENT));
    }

    @Test
    public void theParserRejectsMalformedMessagesAndTheProcessorFallsBackToTheDefault() throws Exception {
        GCMMessageParser parser = new GCMMessageParser();
        // A content without a language is rejected, and so is a message with two defaults.
        assertNull(parser.parse(new JSONObject("{\"content\":[{\"msg\":\"sin idioma\"}]}")));
        assertNull("two defaults", parser.parse(new JSONObject("{\"content\":[{\"l\":\"es\",\"msg\":\"x\",\"default\":true},"
                + "{\"l\":\"en\",\"msg\":\"y\",\"default\":true}]}")));
        GCMMessage filtered = parser.parse(new JSONObject("{\"content\":[{\"l\":\"es\",\"msg\":\"x\"}],"
                + "\"filter\":[{\"APP\":{\"pkg\":\"a\",\"hash\":[\"h\"]}}]}"));
        assertNotNull("no filter type is known yet, so filters do not hold a message back", filtered);
        Locale.setDefault(Locale.GERMANY);
        // German has no content and this message has no default, so processing gives null.
        assertNull("no content for this language and no default",
                new GCMMessageProcessor(context).processMessage(filtered));
        assertEquals("<p>Hello</p>", new GCMMessageProcessor(context).processMessage(parser.parse(new JSONObject(MESSAGE))));
        // Malformed JSON posts no notification, and an id that never registered is not subscribed.
        assertNull(pushed("{not json"));
        assertFalse(Stubs.subscribed("nobody"));
    }
}
