/*
 * Drives ProlungaSostaActivity under Robolectric by starting it with notification options in the
 * extra NOTIFICATION_OPTIONS and clicking the buttons of its alert dialog. It covers the question
 * dialog and the generic error when no stored sosta matches the options. It also covers the
 * success path, which moves the notification and opens the web app when that app is in the
 * foreground, and the network error. Each test first clears the stored soste and the foreground
 * state.
 */
package de.garderel.cordova.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.sosta.Bridge;
import net.velberio.sosta.TestData;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProlungaSostaActivityTest {
    /**
     * Times are relative to NOW, which is taken once when the class loads, so each test's sosta
     * spans keep their place whenever the tests run.
     */
    private static final long NOW = System.currentTimeMillis(), MINUTE = 60000;

    @Before
    public void forgetEarlierTests() throws Exception {
        // Starts each test without the soste and the foreground state that an earlier test left
        // behind.
        TestData.resetDataBucket();
        TestData.resetForeground();
    }

    private static String options(String data) throws Exception {
        // data stays a JSON string inside the options, which is the form Options.setExtra writes.
        return new JSONObject().put("id", 1001).put("title", "Sosta").put("text", "Scade tra 15 minuti").put("data", data).toString();
    }

    private static ProlungaSostaActivity start(String options) {
        Intent intent = new Intent().putExtra("NOTIFICATION_OPTIONS", options);
        // setup runs the activity through create, start and resume, so its dialog is already
        // showing when this returns.
        return Robolectric.buildActivity(ProlungaSostaActivity.class, intent).setup().get();
    }

    private static AlertDialog click(int button) {
        // Idling the main looper runs what the click posts, so any dialog shown in answer is the
        // latest one by the time it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void asksToExtendAndAnnullaFinishes() throws Exception {
        ProlungaSostaActivity activity = start(options("{\"extendMinutes\":30,\"rifVendita\":\"1001\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sosta", shadowOf(dialog).getTitle().toString());
        assertEquals("Vuoi prolungare la sosta?", message(dialog));
        // Back and outside touches don't dismiss the dialog, so only its buttons can close it.
        assertEquals(false, shadowOf(dialog).isCancelable());
        assertEquals("Prolunga", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Annulla", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(AlertDialog.BUTTON_NEGATIVE);
        // Annulla only has to end the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prolungaWithoutAStoredSostaShowsTheGenericErrorAndOkFinishes() throws Exception {
        String error = "Si è verificato un errore. Riprova più tardi.";
        // Three inputs fail the same way: options that are not JSON, data without extendMinutes,
        // and a rifVendita with no stored sosta.
        for (String options : new String[] {"not json", options("{\"rifVendita\":\"1001\"}"),
                options("{\"extendMinutes\":30,\"rifVendita\":\"404\"}")}) {
            ProlungaSostaActivity activity = start(options);
            // Sosta 1001 is stored after the start, so each failure comes from the options and not
            // from an empty repository. This sosta began 30 minutes ago and ends in 60.
            Sosta.saveToRepository(activity, new JSONArray().put(TestData.sosta("1001", NOW - 30 * MINUTE, NOW + 60 * MINUTE)));
            assertEquals(options, error, message(click(AlertDialog.BUTTON_POSITIVE)));
            // The OK button of the error dialog is its neutral button.
            click(AlertDialog.BUTTON_NEUTRAL);
            assertTrue(options, activity.isFinishing());
        }

        // A stored sosta goes to the sosta service, whose hidden strings keep PlusNetworking from starting
        start(options("{\"extendMinutes\":30,\"rifVendita\":\"1001\"}"));
        // With a matching stored sosta, the click reaches the networking code, whose setup fails
        // in the test build. The assertion pins that the click gets that far.
        Throwable noNetworking = assertThrows(ExceptionInInitializerError.class, () -> click(AlertDialog.BUTTON_POSITIVE));
        assertEquals("The hidden string decoder of PlusNetworking is not part of this build", noNetworking.getCause().getMessage());
    }

    @Test
    public void onSuccessUpdatesTheNotificationsShowsTheNewEndAndRefreshesAForegroundApp() throws Exception {
        // No Bridge exists yet, and no refresh is expected from this activity, so it stands for
        // the app in the background.
        ProlungaSostaActivity background = start(options("{}"));
        Sosta.saveToRepository(background, new JSONArray().put(TestData.sosta("1001", NOW - 30 * MINUTE, NOW + 90 * MINUTE)));
        // A warning for id 1001 is scheduled an hour from now, and onSuccess has to move it.
        new Builder(background, new JSONObject(options("{}")).put("at", NOW / 1000 + 3600)).build().schedule();
        Sosta extended = Sosta.fromRepository(background, "1001");

        // onSuccess is called directly, skipping the network request.
        background.onSuccess(extended);
        String end = DateTimeFormat.mediumDateTime().print(extended.dataFine);
        assertEquals("Sosta prolungata fino a " + end, message(ShadowAlertDialog.getLatestAlertDialog()));
        // With the sosta ending 90 minutes from now, the warning moves to 75 minutes from now,
        // which is 15 minutes before the end. "at" is kept in epoch seconds.
        assertEquals((NOW + 75 * MINUTE) / 1000, Manager.getInstance(background).getAll().get(0).getOptions().getDict().getLong("at"));
        // While the app is in the background, no activity is started.
        assertNull(shadowOf(background).getNextStartedActivity());

        // Making a Bridge puts the app in the foreground for the second activity.
        new Bridge();
        ProlungaSostaActivity foreground = start(options("{}"));
        foreground.onSuccess(extended);
        // In the foreground, the web app is asked to refresh through a VIEW intent on the sosta
        // URL scheme.
        Intent refresh = shadowOf(foreground).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, refresh.getAction());
        assertEquals("sosta://go?action=sosta_refresh", refresh.getDataString());
    }

    @Test
    public void aNetworkFailureShowsTheNetworkError() throws Exception {
        String error = "Connessione assente. Controlla la rete e riprova.";
        ProlungaSostaActivity activity = start(options("{}"));
        // An unknown host and a timeout both count as a missing network and give the same message.
        activity.onFailure(new Sosta(), new UnknownHostException("sosta.example"));
        assertEquals(error, message(ShadowAlertDialog.getLatestAlertDialog()));
        activity.onFailure(new Sosta(), new SocketTimeoutException());
        assertEquals(error, message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
