/*
 * Represents one stop record with Gson-mapped fields, persists lists of them through
 * SostaRepository, keeps the device's local notifications for a record in step with it, and calls
 * SostaService to extend or stop it. Each network path follows the same steps: parse the response
 * JSON through JsonHelpers, where dates go through SostaDateHelper; copy ambiente, guidAccount and
 * tessera from the caller onto every parsed record; store the whole list; read back from the
 * repository; report through the callback. JsonHelpers keeps one lazily built Gson shared by all
 * callers. Each instance carries an in-memory flag, set after a successful stop, that makes later
 * extend or stop calls fail through the callback.
 */
package net.velberio.plugins.databucket.model;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;
import de.garderel.cordova.plugin.notification.Options;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe POJO che rappresenta l'oggetto che può essere salvata e reperita
 * direttamente dalla persistenza del bucket corrispondente
 * (nel nostro caso SQLite).
 */
public class Sosta implements Comparable<Sosta>
    {

    /**
     * The identity of a record: repository lookups, equals, compareTo and notification matching
     * all go through it. Gson writes it as RiferimentoSosta and also reads RifVendita or RifSosta.
     */
    @SerializedName(value = "RiferimentoSosta", alternate = { "RifVendita", "RifSosta" })
    public String rifVendita;

    /**
     * Read from JSON through SostaDateHelper, so the value must be in "/Date(ms)/" form; written
     * back with DateTime.toString.
     */
    @SerializedName("DataInizio")
    public DateTime dataInizio;

    @SerializedName("DataFine")
    public DateTime dataFine;

    @SerializedName("Vettore")
    public String vettore;

    @SerializedName("Targa")
    public String targa;

    /**
     * Primitive fields such as this one keep 0, or false, when the JSON lacks their key, because
     * Gson builds the object through the no-argument constructor.
     */
    @SerializedName("Importo")
    public double importo;

    @SerializedName( value = "CodiceParcheggio", alternate = { "CodParcheggio" } )
    public String codiceParcheggio;

    @SerializedName( value = "CodiceStallo", alternate = { "CodStallo" } )
    public String codiceStallo;

    @SerializedName("Parcheggio")
    public String parcheggio;

    @SerializedName("Minuti")
    public int minuti;

    @SerializedName("MinutiPagati")
    public int minutiPagati;

    @SerializedName("Prolungabile")
    public boolean prolungabile;

    @SerializedName("Comune")
    public String comune;

    /**
     * Log tag used by every Log.e call in this class.
     */
    protected static final String TAG = Sosta.class.getSimpleName();

    /**
     * Transient, so Gson neither reads nor writes it, and it has no column, so a record loaded
     * again starts with false. Gson goes through the no-argument constructor, so parsed records
     * also get a fresh flag.
     */
    private transient AtomicBoolean mTerminata = new AtomicBoolean( false );

    /**
     * These three fields have no JSON names on the service side; every network path overwrites
     * them on parsed records with the caller's values.
     */
    public String tessera;
    public String guidAccount;
    public Ambiente ambiente;


    /**
     * Needed by Gson so that field initializers, including the stop flag, run on parsed records.
     */
    public Sosta()
        {
        super();
        }

    /**
     * Sets every persisted field; the stop flag keeps its initial false.
     */
    public Sosta( String rifVendita, DateTime dataInizio, DateTime dataFine, String vettore, String targa, double importo, String codiceParcheggio, String codiceStallo, String parcheggio, int minuti, int minutiPagati, boolean prolungabile, String comune, String tessera, String guidAccount, Ambiente ambiente )
        {
        this.rifVendita = rifVendita;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.vettore = vettore;
        this.targa = targa;
        this.importo = importo;
        this.codiceParcheggio = codiceParcheggio;
        this.codiceStallo = codiceStallo;
        this.parcheggio = parcheggio;
        this.minuti = minuti;
        this.minutiPagati = minutiPagati;
        this.prolungabile = prolungabile;
        this.comune = comune;

        this.tessera = tessera;
        this.guidAccount = guidAccount;
        this.ambiente = ambiente;
        }

    public static List<Sosta> allFromRepository(Context context)
        {
        // Each static helper builds a new repository; none is shared between calls.
        SostaRepository<Sosta> repo = new SostaRepository<>(context, Sosta.class);
        return repo.all();
        }

    public static List<Sosta> attiveFromRepository(Context context)
        {
        SostaRepository<Sosta> repo = new SostaRepository<>(context, Sosta.class);
        return repo.allAttive();
        }

    public static Sosta fromRepository(Context context, String rifVendita)
        {
        SostaRepository<Sosta> repo = new SostaRepository<>(context, Sosta.class);
        return repo.get(rifVendita);
        }

    public static void saveToRepository(Context context, List<Sosta> soste, @Nullable SQLiteTransactionListener listener)
        {
        SostaRepository<Sosta> repo = new SostaRepository<>(context, Sosta.class);
        // The list and the optional listener go to the repository together, so the listener sees
        // the transaction in which the list is written.
        repo.truncateAndAdd( soste, listener );
        }

    public static void saveToRepository(Context context, List<Sosta> soste)
        {
        saveToRepository( context, soste, null );
        }

    public static void saveToRepository(Context context, JSONArray jsonArray, SQLiteTransactionListener listener)
        {
        // The JSON passes through Gson, so its dates must be "/Date(...)" strings.
        List<Sosta> soste = JsonHelpers.fromJsonArray( jsonArray );
        saveToRepository( context, soste, listener );
        }

    public static void saveToRepository(Context context, JSONArray jsonArray)
        {
        saveToRepository( context, jsonArray, null );
        }

    public static void deleteAllFromRepository(Context context, @Nullable SQLiteTransactionListener listener)
        {
        SostaRepository<Sosta> repo = new SostaRepository<>(context, Sosta.class);
        repo.truncate( listener );
        }

    public static void deleteAllFromRepository(Context context)
        {
        deleteAllFromRepository( context, null );
        }

    public static void clearNotificationsForRifVendita(Context context, int rifVendita)
        {
        // Turns the number into its decimal string, so 1500 is matched as "1500".
        clearNotificationsForRifVendita( context, "" + rifVendita );
        }

    public static void clearNotificationsForRifVendita(Context context, Sosta sosta)
        {
        clearNotificationsForRifVendita( context, sosta.rifVendita );
        }
    /**
     * Map keys for the two kinds of notification that getNotificationsForRifVendita can gather.
     */
    private static final String KEY_NOTIFICA_AVVISO_SCADENZA = "notificaAvvisoScadenza";
    private static final String KEY_NOTIFICA_ONGOING = "notificaOngoing";

    /**
     * Gathers at most one expiry-warning notification, whose id equals the numeric rifVendita, and
     * one ongoing notification whose data payload names the same rifVendita. Ongoing
     * notifications whose data is not JSON are skipped. Any other exception, including a rifVendita
     * that is not numeric, is printed and gives back whatever was found so far.
     */
    private static final Map<String, Notification> getNotificationsForRifVendita(Context context, String rifVendita)
        {
        Map<String, Notification> notificationsForRifVendita = new HashMap<>();
        try
            {
            List<Notification> notifiche = Manager.getInstance( context ).getAll();
            // per avere data fine -> notifica.extra.data.endTime
            for (Notification notifica : notifiche)
                {
                // Once both kinds are found the remaining notifications are not scanned.
                if (notificationsForRifVendita.containsKey( KEY_NOTIFICA_ONGOING ) && notificationsForRifVendita.containsKey( KEY_NOTIFICA_AVVISO_SCADENZA ))
                    break;

                // An id match wins: a notification whose id equals the number, say rifVendita
                // "1500" against id 1500, is taken as the warning and never checked for ongoing
                // data.
                if (Integer.parseInt( rifVendita ) == notifica.getId())
                    {
                    notificationsForRifVendita.put( KEY_NOTIFICA_AVVISO_SCADENZA, notifica );
                    }
                else
                    {
                    Options opzioni = notifica.getOptions();
                    if (opzioni.isOngoing())
                        {
                        JSONObject dict = opzioni.getDict();
                        // optString gives an empty string when "data" is absent, and parsing that
                        // throws, so such notifications land in the skip below.
                        String data = dict.optString( "data" );
                        JSONObject dataJson;
                        try
                            {
                            dataJson = new JSONObject( data );
                            }
                        catch (JSONException notJson)
                            {
                            // another ongoing notification with no JSON data is not this sosta's
                            continue;
                            }
                        String rifVenditaInData = dataJson.optString( "rifVendita" );
                        // optString gives "" for a missing key, which never matches a non-empty
                        // rifVendita; the comparison ignores case. A later match of the same kind
                        // replaces an earlier one in the map.
                        if (rifVenditaInData != null && rifVenditaInData.equalsIgnoreCase( rifVendita ))
                            {
                            notificationsForRifVendita.put( KEY_NOTIFICA_ONGOING, notifica );
                            }
                        }
                    }
                }
            }
        catch (Exception ex)
            {
            // Printed and swallowed, so callers always get a map, possibly empty.
            ex.printStackTrace();
            }

        return notificationsForRifVendita;
        }

    public static void clearNotificationsForRifVendita(Context context, String rifVendita)
        {
        // Cancels only what was found; with no match, or a non-numeric rifVendita, nothing
        // happens.
        Map<String, Notification> notificationsForRifVendita = getNotificationsForRifVendita( context, rifVendita );

        if (notificationsForRifVendita.containsKey( KEY_NOTIFICA_AVVISO_SCADENZA ))
            {
            notificationsForRifVendita.get( KEY_NOTIFICA_AVVISO_SCADENZA ).cancel();
            }
        if (notificationsForRifVendita.containsKey( KEY_NOTIFICA_ONGOING ))
            {
            notificationsForRifVendita.get( KEY_NOTIFICA_ONGOING ).cancel();
            }
        }

    /**
     * Rebuilds each found notification from a copy of its own options with new times taken from
     * the given record, then schedules it again. A record with no matching notification changes
     * nothing.
     */
    public static void updateNotifications(Context context, Sosta sosta) throws JSONException
        {
        Map<String, Notification> notificationsForRifVendita = getNotificationsForRifVendita( context, sosta.rifVendita );
        if (notificationsForRifVendita.containsKey( KEY_NOTIFICA_AVVISO_SCADENZA ))
            {
            Notification notificaScadenza = notificationsForRifVendita.get( KEY_NOTIFICA_AVVISO_SCADENZA );
            Options optScadenza = new Options( context ).parse( notificaScadenza.getOptions().getDict() );
            // The fire time is in seconds: dataFine 10:30:00 gives 10:15:00, and dividing the
            // milliseconds by 1000 drops any fraction.
            optScadenza.setAt( sosta.dataFine.minusMinutes( 15 ).getMillis() / 1000 );
            // Reuses the old notification's builder with the copied options, so only the changed
            // values differ.
            Notification scadenza = new Notification( context, optScadenza, notificaScadenza.builder, null );
            scadenza.schedule();
            }

        if (notificationsForRifVendita.containsKey( KEY_NOTIFICA_ONGOING ))
            {
            Notification notificaInCorso = notificationsForRifVendita.get( KEY_NOTIFICA_ONGOING );
            Options optInCorso = new Options( context ).parse( notificaInCorso.getOptions().getDict() );
            // The ongoing notification is timed at the start, in seconds, and its text shows
            // dataFine in the default locale's medium date-time style.
            optInCorso.setAt( sosta.dataInizio.getMillis() / 1000 );
            optInCorso.setText( DateTimeFormat.mediumDateTime().print( sosta.dataFine ) );

            // A missing "data" becomes "{}" so parsing succeeds; data that is present but not JSON
            // throws JSONException out of this method.
            JSONObject dataJsonInCorso = new JSONObject( notificaInCorso.getOptions().getDict().optString( "data", "{}" ) );
            // endTime is written as ISO 8601 with milliseconds and the value's own offset, then
            // the whole data object replaces the extra.
            dataJsonInCorso.put( "endTime", ISODateTimeFormat.dateTime().print( sosta.dataFine ) );
            optInCorso.setExtra( dataJsonInCorso );

            Notification inCorso = new Notification( context, optInCorso, notificaInCorso.builder, null );

            inCorso.schedule();
            }
        }

    public void updateNotifications(Context context) throws JSONException
        {
        updateNotifications( context, this );
        }

    /**
     * Asks the service to move the end time, then stores the returned active list and hands the
     * callback the reloaded copy of this record, not this instance. Every failure, including the
     * stop check below, reaches callback.onFailure with this instance; nothing is thrown to the
     * caller.
     */
    public void prolunga(@NonNull final Context context, DateTime dataFineProlunga, @NonNull final SostaServiceCallback<Sosta> callback)
        {
        try
            {
            // Checked before any network call; the throw lands in the outer catch and so in the
            // callback.
            if (mTerminata.get())
                throw new RuntimeException( "Impossibile prolngare una sosta già terminata terminata" );

            SostaService service = new SostaService( context, this.ambiente );
            // The new end is sent in UTC with milliseconds, as in 2000-01-01T10:00:00.000Z,
            // whatever zone dataFineProlunga carries.
            service.extendParkingTime( tessera, guidAccount, SostaDateHelper.toISO8601( dataFineProlunga, DateTimeZone.UTC ), vettore, rifVendita, new Callback()
                {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e)
                    {
                    Log.e( TAG, "onFailure, caused by:", e );
                    callback.onFailure( Sosta.this, e );
                    }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                    {
                    try
                        {
                        JSONObject jsonResponse = SostaService.getJsonResponseBody( response );
                        // Here "Data" is an object holding the "SosteAttive" array, unlike the
                        // list refresh, where "Data" is the array itself.
                        JSONArray sosteAttive = jsonResponse.getJSONObject( "Data" ).getJSONArray( "SosteAttive" );
                        List<Sosta> nuoveSosteAttive = JsonHelpers.fromJsonArray( sosteAttive );
                        for (Sosta sosta : nuoveSosteAttive)
                            {
                            // The parsed records lack these values; copying them from this
                            // instance keeps the stored rows tied to the same account and
                            // environment.
                            sosta.ambiente = Sosta.this.ambiente;
                            sosta.guidAccount = Sosta.this.guidAccount;
                            sosta.tessera = Sosta.this.tessera;
                            }
                        Sosta.saveToRepository( context, nuoveSosteAttive );
                        // Read back by rifVendita so the callback gets the values as stored,
                        // including the new dataFine.
                        Sosta sostaProlungata = Sosta.fromRepository( context, Sosta.this.rifVendita );
                        callback.onSuccess( sostaProlungata );
                        }
                    catch (Exception e)
                        {
                        Log.e( TAG, "Errore su onResponse, caused by:", e );
                        callback.onFailure( Sosta.this, e );
                        }
                    }
                } );
            }
        catch (Exception e)
            {
            Log.e( TAG, "Errore su prolunga, caused by:", e );
            callback.onFailure( Sosta.this, e );
            }
        }

    /**
     * Marks this instance stopped; prolunga and termina on it then report failure through the
     * callback.
     */
    public synchronized void setTerminata()
        {
        this.mTerminata.set( true );
        }


    /**
     * Asks the service to stop this record, flags it stopped, stores the returned active list and
     * hands this same instance to the callback. Errors reach callback.onFailure, never the caller.
     */
    public void termina(@NonNull final Context context, @NonNull final SostaServiceCallback<Sosta> callback)
        {
        try
            {
            if (mTerminata.get())
                throw new RuntimeException( "Sosta già terminata" );

            final Sosta sosta = this;

            SostaService service = new SostaService( context, this.ambiente );
            service.stopParking( tessera, guidAccount, vettore, rifVendita, new Callback()
                {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e)
                    {
                    Log.e( TAG, "onFailure, caused by:", e );
                    callback.onFailure( Sosta.this, e );
                    }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                    {
                    try
                        {
                        JSONObject jsonResponse = SostaService.getJsonResponseBody( response );

                        // Set only after the response body was read without error; if that read
                        // throws, the flag stays false and another stop attempt is allowed.
                        sosta.setTerminata();

                        JSONArray sosteAttive = jsonResponse.getJSONObject( "Data" ).getJSONArray( "SosteAttive" );
                        List<Sosta> nuoveSosteAttive = JsonHelpers.fromJsonArray( sosteAttive );
                        for (Sosta s : nuoveSosteAttive)
                            {
                            s.ambiente = Sosta.this.ambiente;
                            s.guidAccount = Sosta.this.guidAccount;
                            s.tessera = Sosta.this.tessera;
                            }
                        Sosta.saveToRepository( context, nuoveSosteAttive );
                        callback.onSuccess( sosta );
                        }
                    catch (Exception e)
                        {
                        Log.e( TAG, "Errore su onResponse, caused by:", e );
                        callback.onFailure( Sosta.this, e );
                        }
                    }
                } );
            }
        catch (Exception e)
            {
            Log.e( TAG, "Errore su termina, caused by:", e );
            callback.onFailure( Sosta.this, e );
            }
        }

    /**
     * Equal when the rifVendita values match, with two nulls counting as a match; no other field
     * is compared. It is an overload taking Sosta, so only calls whose argument is typed Sosta
     * reach it.
     */
    public boolean equals(Sosta obj)
        {
        if (rifVendita == null ? obj.rifVendita == null : rifVendita.equals( obj.rifVendita ))
            return true;

        return false;
        }

    @Override
    public int compareTo(Sosta sosta)
        {
        // String order on rifVendita, so "10" sorts before "9".
        return this.rifVendita.compareTo( sosta.rifVendita );
        }


    public void clearNotifications(Context context)
        {
        clearNotificationsForRifVendita( context, this.rifVendita );
        }

    /**
     * Uses the ambiente, guidAccount and tessera passed in, not this instance's fields. Every
     * failure hands the callback an empty list along with the exception.
     */
    public void aggiornaElencoSosteAttive(final Context context, final Ambiente ambiente, final String guidAccount, final String tessera, final SostaServiceCallback<List<Sosta>> callback)
        {
        try
            {
            SostaService service = new SostaService( context, ambiente );
            service.fetchSosteAttive( tessera, new Callback()
                {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e)
                    {
                    callback.onFailure( new ArrayList<>(), e );
                    }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                    {
                    try
                        {
                        JSONObject jsonResponse = SostaService.getJsonResponseBody( response );
                        // Unlike the extend and stop responses, "Data" is itself the array of
                        // records.
                        JSONArray sosteJsonArray = jsonResponse.getJSONArray( "Data" );
                        List<Sosta> newSoste = Sosta.JsonHelpers.fromJsonArray( sosteJsonArray );

                        for (Sosta sosta : newSoste)
                            {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                            }

                        saveToRepository( context, newSoste );

                        // The callback gets the repository's active records rather than the list
                        // just parsed.
                        List<Sosta> soste = Sosta.attiveFromRepository( context );
                        callback.onSuccess( soste );
                        }
                    catch (Exception e)
                        {
                        callback.onFailure( new ArrayList<>(), e );
                        }
                    }
                } );
            }
        catch (Exception e)
            {
            e.printStackTrace();
            Log.e( TAG, e.getMessage() );
            callback.onFailure( new ArrayList<>(), e );
            }
        }

    /**
     * Converts between Gson trees or org.json arrays and Sosta objects through one shared, lazily
     * built Gson.
     */
    public static final class JsonHelpers
        {
        private static Gson gson;

        private static Gson getGson()
            {
            if (gson == null)
                {
                // DateTime goes through SostaDateHelper both ways; Ambiente has a separate reader
                // and writer registered for the same type.
                gson = new GsonBuilder().registerTypeAdapter( DateTime.class, new SostaDateHelper() ).registerTypeAdapter( Ambiente.class, new JsonDeserializer<Ambiente>()
                    {
                    @Override
                    public Ambiente deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        {
                        String value = json.getAsString();
                        // Case is ignored, so "PROD" gives Prod; any other text gives null.
                        if (value.equalsIgnoreCase( "test" ))
                            return Ambiente.Test;
                        else if (value.equalsIgnoreCase( "stage" ))
                            return Ambiente.Stage;
                        else if (value.equalsIgnoreCase( "prod" ))
                            return Ambiente.Prod;
                        else
                            return null;
                        }
                    } ).registerTypeAdapter( Ambiente.class, new JsonSerializer<Ambiente>()
                    {
                    @Override
                    public JsonElement serialize(Ambiente src, Type typeOfSrc, JsonSerializationContext context)
                        {
                        // Writes the lower-case names the reader above accepts, so a value written
                        // here reads back to the same constant.
                        if (src == Ambiente.Test)
                            return new JsonPrimitive( "test" );
                        else if (src == Ambiente.Stage)
                            return new JsonPrimitive( "stage" );
                        else if (src == Ambiente.Prod)
                            return new JsonPrimitive( "prod" );
                        else
                            return null;
                        }
                    } ).create();
                }
            return gson;
            }

        public static Sosta fromJson(JsonElement element)
            {
            Gson loader = getGson();
            Sosta sosta = loader.fromJson( element, Sosta.class );
            return sosta;
            }

        public static List<Sosta> fromJsonArray(JSONArray jsonSoste)
            {
            Gson loader = getGson();
            // The anonymous TypeToken subclass keeps the ArrayList<Sosta> type, so Gson builds
            // Sosta elements; an empty array gives an empty list.
            Type listType = new TypeToken < ArrayList<Sosta> > ()
                {}.getType();
            // Parses via the array's string form, so the dates go through
            // SostaDateHelper.deserialize and must be in the "/Date(...)" form.
            List<Sosta> soste = loader.fromJson( jsonSoste.toString(), listType );
            return soste;
            }
        }
    }
