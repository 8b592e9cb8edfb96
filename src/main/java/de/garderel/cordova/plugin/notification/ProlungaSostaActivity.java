/*
 * Shows a confirmation dialog for extending a sosta, started with an intent whose extras hold the
 * JSON options of a notification under NOTIFICATION_OPTIONS. Confirming rebuilds that
 * Notification, reads extendMinutes and rifVendita from its data, loads the matching Sosta and
 * calls prolunga with this activity as the callback. onSuccess refreshes the notifications,
 * reports the new end time and, if the app is in the foreground, sends a deep link asking the
 * JavaScript side to refresh. onFailure reports a network or generic error. Pressing Ok on any
 * alert made by makeAlert finishes the activity.
 */
package de.garderel.cordova.plugin.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.Toast;

import de.garderel.cordova.plugin.LyfecycleHandler;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.plugins.sostaservice.SostaServiceCallback;

import org.apache.cordova.LOG;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class ProlungaSostaActivity extends Activity implements SostaServiceCallback<Sosta> {


    public static final String TAG = ProlungaSostaActivity.class.getSimpleName();
    private Bundle mBundle;
    /**
     * Keyed by rifVendita, so a second extension for the same rifVendita replaces the earlier
     * notification.
     */
    protected Map<String, Notification> notifications = new ArrayMap<String, Notification>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, before any sosta lookup that the dialog can start.
        DataBucket.initializeInstance(this);

        mBundle = getIntent().getExtras();

        // Closes open system dialogs, such as the notification shade, so this dialog is not hidden
        // behind them.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(it);

        // Resolves a style named alertDialog from the main app package, which themes the dialog
        // through the wrapper below.
        int alertDialogTemeId = PlatformUtils.getResourceIdentifierFromMainPackage(this, "style", "alertDialog");


        ContextThemeWrapper ctw = new ContextThemeWrapper(this, alertDialogTemeId);

        // Not cancelable, so back or an outside touch cannot dismiss it; the user must pick extend
        // or cancel.
        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setTitle(PlatformUtils.getStringResourceFromMainPackage(this, "app_name"))
                .setMessage(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_PROLUNGA_MSG"))
                .setCancelable(false)
                .setPositiveButton(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_PROLUNGA"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        if(buttonId == DialogInterface.BUTTON_POSITIVE) {
                            // A null result means parsing failed, and getNotificationFromBundle
                            // has already shown the generic error.
                            Notification notification = getNotificationFromBundle();
                            if (notification!=null) {
                                prolungaSosta(notification);
                            }
                        }
                    }
                })
                .setNegativeButton(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_ANNULLA"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        if(buttonId == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                })
                .create();
        dialog.show();
        // The buttons are looked up after show(), once the dialog's views exist; the null checks
        // skip styling for any button that is absent.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(positive!=null) {
            positive.setTextColor(Color.parseColor("#F5A623"));
        }
        if(negative!=null) {
            negative.setTextColor(Color.GRAY);
        }
    }

    /**
     * Parses the NOTIFICATION_OPTIONS extra as JSON and passes it to Builder; a JSONException
     * shows the generic error and returns null.
     */
    private Notification getNotificationFromBundle() {

        try {

            String json = mBundle.getString("NOTIFICATION_OPTIONS");
            JSONObject opts = new JSONObject(json);
            return new Builder(this, opts).build();

        } catch (JSONException e) {
            e.printStackTrace();
            notifyGenericError();
        }

        return null;
    }

    private void prolungaSosta(Notification notification) {

        JSONObject data = null;

        try {
            // The data option is itself a JSON string; when it is missing, "{}" parses, but the
            // getInt below then throws and the generic error is shown.
            data = new JSONObject(notification.getOptions().getDict().optString("data", "{}"));
        } catch (JSONException e) {
            LOG.e(TAG, "JSONObject parse notification data" , e);
            notifyGenericError();
        }

        // data is null only when parsing failed, and that case has already alerted.
        if (data!=null) {
            try {

                int extendMinutes = data.getInt("extendMinutes");
                String rifVendita = data.getString("rifVendita");
                Sosta sosta = Sosta.fromRepository(this, rifVendita);
                // The requested end is the current dataFine plus extendMinutes, so dataFine 10:00
                // with extendMinutes 30 asks for 10:30; the result arrives in onSuccess or
                // onFailure.
                sosta.prolunga(this, sosta.dataFine.plusMinutes(extendMinutes), this);

                // Mantengo traccia della mappatura tra rifVendita e notifica
                this.notifications.put(rifVendita, notification);

            } catch (Exception e) {
                LOG.e(TAG, "Exception:", e);
                notifyGenericError();
            }
        }
    }



    /**
     * Goes through makeAlert, so pressing Ok also finishes the activity.
     */
    protected final void notifyGenericError() {
        makeAlert(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_GENERIC_ERROR"));
    }

    protected void makeToast(final String text) {
        final Activity activity = this;
        // Posted to the UI thread so it can be called from service callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void makeAlert(final String message) {
        final Activity activity = this;
        // Posted to the UI thread because the error and success callbacks may call this from
        // another thread; the alert is cancelable, but only its Ok button finishes the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                int alertDialogTemeId = PlatformUtils.getResourceIdentifierFromMainPackage(activity, "style", "alertDialog");
                ContextThemeWrapper ctw = new ContextThemeWrapper(activity, alertDialogTemeId);

                new AlertDialog.Builder(ctw)
                        .setTitle(PlatformUtils.getStringResourceFromMainPackage(activity, "app_name"))
                        .setMessage(message)
                        .setCancelable(true)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .create().show();
            }
        });
    }

    protected void tellJavascriptToResume() {

        try {
            String applicationUriScheme = PlatformUtils.getStringResourceFromMainPackage(this, "appschema");
            // Builds a URI of the form <appschema>://go?action=sosta_refresh from the appschema
            // string resource; any failure, such as no activity handling the URI, is only logged.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(applicationUriScheme+"://go?action=sosta_refresh"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to send reload message to app",e);
        }
    }

    @Override
    public void onFailure(final Sosta sosta, Exception e) {

        LOG.e(TAG, "onFailure", e);

        // In caso di errore di rete mostro subito l'errore senza ricaricare l'elenco delle soste
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {

            // Resolves the message through getIdentifier in the application's package rather than
            // through PlatformUtils.
            makeAlert(getResources().getString(getResources().getIdentifier("SOSTA_NETWORK_ERROR", "string", getApplicationContext().getPackageName())));

        } else {

            notifyGenericError();

            // Rileggo l'elenco delle soste e se la sosta non esiste più posso eliminare le notifiche
            sosta.aggiornaElencoSosteAttive(this, sosta.ambiente, sosta.guidAccount,
                    sosta.tessera, new SostaServiceCallback<List<Sosta>>() {
                        @Override
                        public void onFailure(@Nullable List<Sosta> result, Exception e) {
                            // A failed reload is only logged; the generic error was already shown.
                            Log.e(TAG, e.getMessage());
                        }

                        @Override
                        public void onSuccess(List<Sosta> result) {

                            boolean existsSosta = false;
                            // Matching uses Sosta.equals; an empty result list leaves existsSosta
                            // false.
                            for (Sosta s : result) {
                                if (s.equals(sosta)) {
                                    existsSosta = true;
                                    break;
                                }
                            }

                            // The sosta is no longer in the active list, so its notifications are
                            // cleared.
                            if (!existsSosta) {
                                sosta.clearNotifications(ProlungaSostaActivity.this);
                            }
                        }
                    });

        }
    }

    @Override
    public void onSuccess(Sosta result) {

        try {

            // Notifications are updated before the alert, so a failure here shows the generic
            // error instead of the success message.
            result.updateNotifications(this);

            // mediumDateTime formats the new dataFine in the default locale; SOSTA_EXTENDED must
            // take one string argument for String.format.
            DateTimeFormatter formatter = DateTimeFormat.mediumDateTime();
            final String formattedServiceDateFine = formatter.print(result.dataFine);

            makeAlert(String.format(PlatformUtils.getStringResourceFromMainPackage(this, "SOSTA_EXTENDED"), formattedServiceDateFine));

            // The refresh deep link is sent only while the app is in the foreground.
            if(LyfecycleHandler.isApplicationInForeground()){
                tellJavascriptToResume();
            }


        } catch (Exception e) {
            e.printStackTrace();
            notifyGenericError();
        }
    }
}
