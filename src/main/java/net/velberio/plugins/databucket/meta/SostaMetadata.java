/*
 * Holds the SQLite table name and column names for stored Sosta records, and builds the CREATE
 * TABLE statement once, when the class loads, from those same constants. The Bucket methods hand
 * out fixed strings: the precomputed create statement, a DELETE for wiping the table, and null for
 * upgrade and downgrade whatever the versions passed. The column names are spelled like the Java
 * fields of Sosta, not like its JSON keys.
 */
package net.velberio.plugins.databucket.meta;

/**
 * Definisce i metadati della classe POJO Sosta per la persistenza.
 */
public final class SostaMetadata implements Bucket
    {
    /**
     * Quoted inside CREATION but written bare in the DELETE statement, which works because the
     * name holds only letters.
     */
    public static final String TABLE_NAME = "Soste";

    public static final String FIELD_CODICE_PARCHEGGIO = "codiceParcheggio";
    public static final String FIELD_CODICE_STALLO = "codiceStallo";
    public static final String FIELD_COMUNE = "comune";
    public static final String FIELD_DATA_ORA_INIZIO_SOSTA = "dataInizio";
    public static final String FIELD_DATA_ORA_FINE_SOSTA = "dataFine";
    public static final String FIELD_GUIDACCOUNT = "guidAccount";
    public static final String FIELD_IMPORTO = "importo";
    public static final String FIELD_PARCHEGGIO = "parcheggio";
    public static final String FIELD_PROLUNGABILE = "prolungabile";
    public static final String FIELD_MINUTI = "minuti";
    public static final String FIELD_MINUTI_PAGATI = "minutiPagati";
    public static final String FIELD_RIF_VENDITA = "rifVendita";
    public static final String FIELD_TARGA = "targa";
    public static final String FIELD_TESSERA = "tessera";
    public static final String FIELD_VETTORE = "vettore";
    public static final String FIELD_AMBIENTE = "ambiente";

    /**
     * Lists each of the sixteen column constants once, the same set CREATION declares, though the
     * last two appear in the other order.
     */
    public static final String[] ALL_FIELDS = {
        FIELD_CODICE_PARCHEGGIO,
        FIELD_CODICE_STALLO,
        FIELD_COMUNE,
        FIELD_DATA_ORA_FINE_SOSTA,
        FIELD_DATA_ORA_INIZIO_SOSTA,
        FIELD_GUIDACCOUNT,
        FIELD_IMPORTO,
        FIELD_MINUTI,
        FIELD_MINUTI_PAGATI,
        FIELD_PARCHEGGIO,
        FIELD_PROLUNGABILE,
        FIELD_RIF_VENDITA,
        FIELD_TARGA,
        FIELD_TESSERA,
        FIELD_AMBIENTE,
        FIELD_VETTORE
        };

    /**
     * Each %s after the table name takes the argument in the same position, so the type written on
     * a line belongs to the argument with the same number; reordering one list without the other
     * gives a column the wrong type or moves the primary key. rifVendita, twelfth, is the only key
     * and may not be null, so a second row with the same rifVendita is rejected. Integers and the
     * boolean go into NUMERIC columns and the amount into FLOAT.
     */
    static final String CREATION = String.format
        (
            "CREATE TABLE '%s' (" +
                "'%s' TEXT, " +      // codiceParcheggio
                "'%s' TEXT, " +      // codiceStallo
                "'%s' TEXT, " +     // comune
                "'%s' TEXT, " +    // dataFine
                "'%s' TEXT, " +  // dataInizio
                "'%s' TEXT, " +  // guidAccount
                "'%s' FLOAT, " + // importo
                "'%s' NUMERIC, " + // minuti
                "'%s' NUMERIC, " + // minutiPagati
                "'%s' TEXT, " + // parcheggio
                "'%s' NUMERIC, " + // prolungabile
                "'%s' TEXT PRIMARY KEY NOT NULL, " + // rifVendita
                "'%s' TEXT, " + // targa
                "'%s' TEXT, " + // tessera
                "'%s' TEXT, " + // vettore
                "'%s' TEXT" + // ambiente
                ")",
            TABLE_NAME,
            FIELD_CODICE_PARCHEGGIO, //  <-- #1
            FIELD_CODICE_STALLO,    //  <-- #2
            FIELD_COMUNE,           //  <-- #3
            FIELD_DATA_ORA_FINE_SOSTA,    //  <-- #4
            FIELD_DATA_ORA_INIZIO_SOSTA,      //  <-- #5
            FIELD_GUIDACCOUNT,      //  <-- #6
            FIELD_IMPORTO,          //  <-- #7
            FIELD_MINUTI,           //  <-- #8
            FIELD_MINUTI_PAGATI,    //  <-- #9
            FIELD_PARCHEGGIO,       //  <-- #10
            FIELD_PROLUNGABILE,     //  <-- #11
            FIELD_RIF_VENDITA,      //  <-- #12
            FIELD_TARGA,            //  <-- #13
            FIELD_TESSERA,          //  <-- #14
            FIELD_VETTORE,          //  <-- #15
            FIELD_AMBIENTE          //  <-- #16
        );


    @Override
    public String getCreateTableSqlStatement()
        {
        // The same string built when the class loaded, with no formatting work per call.
        return CREATION;
        }

    @Override
    public String getWipeDataSqlStatement()
        {
        // SQLite has no TRUNCATE statement; a DELETE with no WHERE empties the table.
        String statement = String.format("DELETE FROM %s", TABLE_NAME);
        return statement;
        }

    @Override
    public String getUpgradeSqlStatement(int oldVersion, int newVersion)
        {
        // Null for every oldVersion and newVersion pair, so this bucket gives no upgrade SQL.
        return null;
        }

    @Override
    public String getDowngradeSqlStatement(int oldVersion, int newVersion)
        {
        // Null for every version pair, like the upgrade method.
        return null;
        }
    }
