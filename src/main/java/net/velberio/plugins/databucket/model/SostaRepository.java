/*
 * Stores and reads parking-session rows of type T in the Soste table, opening and closing the
 * DataBucket database around every call. Reads go through all(selection, args), which builds a new
 * T from each row via reflection in fromCursor and orders rows by dataFine. Writes turn a T into
 * ContentValues and run inside a transaction that reports to the caller's listener. Dates and the
 * environment are kept as text, so fromCursor and contentValueForSosta must stay inverse to each
 * other. The bulk methods reuse the single-item ones, calling them inside an outer transaction.
 */
package net.velberio.plugins.databucket.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.databucket.meta.SostaMetadata;
import net.velberio.plusnetworking.Ambiente;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

final class SostaRepository<T extends Sosta> {

    /**
     * Dates are stored as ISO 8601 text, so these are string comparisons; they follow
     * chronological order only when stored values and arguments share one format and time-zone
     * offset.
     */
    final private static String WHERE_CLAUSE_SOSTA_IS_ATTIVA = "dataInizio < ? AND dataFine > ?";
    final private static String WHERE_CLAUSE_SOSTA_INIZIATA = "dataInizio < ?";
    final private static String WHERE_CLAUSE_SOSTA_NON_TERMINATA = "dataFine > ?";
    /**
     * A null selection makes query return every row.
     */
    final private static String WHERE_CLAUSE_NULL = null;
    final private static String WHERE_CLAUSE_RIF_VENDITA = "rifVendita = ?";

    private Context mContext;
    /**
     * Instantiated once per row with newInstance, so it needs an accessible no-argument
     * constructor.
     */
    private Class<T>tClass;

    public SostaRepository(@NonNull Context context, @NonNull Class<T> tClass){
        this.tClass = tClass;
        mContext = context;
    }

    /**
     * Reads the current row only and does not move the cursor. Columns are looked up by name, so a
     * missing column throws IllegalArgumentException before any object is built.
     */
    private T fromCursor(Cursor cursor) {
        int codiceParcheggioIndex = cursor.getColumnIndexOrThrow("codiceParcheggio");
        int codiceStalloIndex = cursor.getColumnIndexOrThrow("codiceStallo");
        int comuneIndex = cursor.getColumnIndexOrThrow("comune");
        int dataFineIndex = cursor.getColumnIndexOrThrow("dataFine");
        int dataInizioIndex = cursor.getColumnIndexOrThrow("dataInizio");
        int guidAccountIndex = cursor.getColumnIndexOrThrow("guidAccount");
        int importoIndex = cursor.getColumnIndexOrThrow("importo");
        int minutiIndex = cursor.getColumnIndexOrThrow("minuti");
        int minutiPagatiIndex = cursor.getColumnIndexOrThrow("minutiPagati");
        int parcheggioIndex = cursor.getColumnIndexOrThrow("parcheggio");
        int prolungabileIndex = cursor.getColumnIndexOrThrow("prolungabile");
        int rifVenditaIndex = cursor.getColumnIndexOrThrow("rifVendita");
        int targaIndex = cursor.getColumnIndexOrThrow("targa");
        int tesseraIndex = cursor.getColumnIndexOrThrow("tessera");
        int vettoreIndex = cursor.getColumnIndexOrThrow("vettore");
        int ambienteIndex = cursor.getColumnIndexOrThrow("ambiente");

        T object;
        // Any failure here, from construction or from parsing the date text, is rethrown unchecked
        // so callers need not handle reflection exceptions.
        try {
            object = tClass.newInstance();
            object.rifVendita = cursor.getString(rifVenditaIndex);
            object.dataInizio = SostaDateHelper.parseISO8601(cursor.getString(dataInizioIndex));
            object.dataFine = SostaDateHelper.parseISO8601(cursor.getString(dataFineIndex));
            object.vettore = cursor.getString(vettoreIndex);
            object.targa = cursor.getString(targaIndex);
            object.importo = cursor.getDouble(importoIndex);
            object.codiceParcheggio = cursor.getString(codiceParcheggioIndex);
            object.codiceStallo = cursor.getString(codiceStalloIndex);
            object.parcheggio = cursor.getString(parcheggioIndex);
            object.minuti = cursor.getInt(minutiIndex);
            object.minutiPagati = cursor.getInt(minutiPagatiIndex);
            // Written as 1 or 0 by contentValueForSosta; any positive value reads as true.
            object.prolungabile = cursor.getInt(prolungabileIndex) > 0;
            object.comune = cursor.getString(comuneIndex);
            object.tessera = cursor.getString(tesseraIndex);
            object.guidAccount = cursor.getString(guidAccountIndex);

            // Matching ignores case, so "PROD" and "prod" both map to Prod; any other text leaves
            // ambiente null.
            Ambiente ambiente=null;
            String dbAmbiente = cursor.getString(ambienteIndex);
            if(dbAmbiente.equalsIgnoreCase("test"))
                ambiente = Ambiente.Test;
            else if(dbAmbiente.equalsIgnoreCase("stage"))
                ambiente = Ambiente.Stage;
            else if(dbAmbiente.equalsIgnoreCase("prod"))
                ambiente = Ambiente.Prod;

            object.ambiente = ambiente;
        }catch (Exception e){
            throw new RuntimeException("Unable to instantiate from cursor",e);
        }

        return object;
    }

    /**
     * Collects every matching row, earliest dataFine first, then closes the cursor and the
     * database before returning a read-only list; no match gives an empty list.
     */
    private List<T> all(String selection, String[] selectionArgs) {
        String sortOder = "dataFine ASC";

        SQLiteDatabase db = DataBucket.getInstance().openDatabase();
        Cursor cursor = db.query(
                "Soste",
                SostaMetadata.ALL_FIELDS,
                selection,
                selectionArgs,
                null,
                null,
                sortOder
        );

        List<T> list = new ArrayList();

        while (cursor.moveToNext())
            list.add(fromCursor(cursor));

        cursor.close();

        DataBucket.getInstance().closeDatabase();

        return Collections.unmodifiableList(list);
    }

    @SuppressWarnings("unused")
    public List<T> all() {
        return all(WHERE_CLAUSE_NULL, null);
    }

    /**
     * A session is active when it started before now and ends after now; the same timestamp fills
     * both placeholders. Example: a row from 10:00 to 11:00 is returned at 10:30 but not at 11:00,
     * since both bounds are strict.
     */
    public List<T> allAttive() {
        String now = ISODateTimeFormat.dateTimeNoMillis().print(DateTime.now());
        return all(WHERE_CLAUSE_SOSTA_IS_ATTIVA, new String[]{now, now});
    }

    @SuppressWarnings("unused")
    public T get(String rifVendita) {
        // Returns the first match in dataFine order; with no match, get(0) on the empty list
        // throws IndexOutOfBoundsException.
        return all(WHERE_CLAUSE_RIF_VENDITA, new String[]{rifVendita}).get(0);
    }

    /**
     * Deletes every row of Soste. The listener hears of begin, commit or rollback; the bulk
     * methods pass null here.
     */
    public void truncate(SQLiteTransactionListener transactionListener) {
        SQLiteDatabase database = DataBucket.getInstance().openDatabase();

        database.beginTransactionWithListener(transactionListener);
        try {
            database.delete("Soste", null, null);
            // Reached only when delete returned normally; otherwise endTransaction rolls the
            // delete back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            DataBucket.getInstance().closeDatabase();
        }
    }

    /**
     * insertOrThrow raises SQLException when the row is rejected, which skips
     * setTransactionSuccessful so nothing is kept.
     */
    public void add(T object,SQLiteTransactionListener transactionListener){
        SQLiteDatabase database = DataBucket.getInstance().openDatabase();

        database.beginTransactionWithListener(transactionListener);
        try{
            database.insertOrThrow("Soste",null,contentValueForSosta(object));
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            DataBucket.getInstance().closeDatabase();
        }
    }

    /**
     * Each item goes through add(object, null), so each insert runs its own transaction inside
     * this one; an exception from any insert leaves the loop before setTransactionSuccessful, and
     * the outer transaction rolls back. An empty list commits nothing.
     */
    public void add(List<T> list,SQLiteTransactionListener transactionListener){
        SQLiteDatabase database = DataBucket.getInstance().openDatabase();

        database.beginTransactionWithListener(transactionListener);
        try{
            for(T object : list)
                add(object,null);
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            DataBucket.getInstance().closeDatabase();
        }
    }

    /**
     * Clearing and refilling share one outer transaction, so a failing insert also undoes the
     * delete and the old rows remain.
     */
    public void truncateAndAdd(List<T> list,SQLiteTransactionListener transactionListener){
        SQLiteDatabase database = DataBucket.getInstance().openDatabase();

        database.beginTransactionWithListener(transactionListener);

        try{
            truncate(null);
            add(list,null);
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            DataBucket.getInstance().closeDatabase();
        }
    }

    /**
     * Mirrors fromCursor column for column. object.ambiente must be non-null because equals is
     * called on it; a value outside the three listed is written as text none of fromCursor's
     * branches match, so it reads back as null.
     */
    private ContentValues contentValueForSosta(T object){
        ContentValues contentValues = new ContentValues();
        contentValues.put("codiceParcheggio",object.codiceParcheggio);
        contentValues.put("codiceStallo",object.codiceStallo);
        contentValues.put("comune",object.comune);
        contentValues.put("dataFine", SostaDateHelper.toISO8601(object.dataFine));
        contentValues.put("dataInizio",SostaDateHelper.toISO8601(object.dataInizio));
        contentValues.put("guidAccount",object.guidAccount);
        contentValues.put("importo",object.importo);
        contentValues.put("minuti",object.minuti);
        contentValues.put("minutiPagati",object.minutiPagati);
        contentValues.put("parcheggio",object.parcheggio);
        contentValues.put("prolungabile", object.prolungabile ? 1 : 0);
        contentValues.put("rifVendita", object.rifVendita);
        contentValues.put("targa", object.targa);
        contentValues.put("tessera", object.tessera);
        contentValues.put("vettore", object.vettore);

        Ambiente ambiente = object.ambiente;
        String ambienteString = "";
        if(ambiente.equals(Ambiente.Test))
            ambienteString = "test";
        else if(ambiente.equals(Ambiente.Stage))
            ambienteString = "stage";
        else if(ambiente.equals(Ambiente.Prod))
            ambienteString = "prod";

        contentValues.put("ambiente",ambienteString);

        return contentValues;
    }

}
