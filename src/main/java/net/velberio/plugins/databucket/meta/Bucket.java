package net.velberio.plugins.databucket.meta;

/**
 * Definisce i metodi che ogni "bucket"/entità deve possedere.
 */
public interface Bucket
    {
    /**
     * The statement that creates the bucket's table.
     */
    String getCreateTableSqlStatement();

    /**
     * The statement that empties the bucket's table while keeping its structure.
     */
    String getWipeDataSqlStatement();

    /**
     *
     * @param oldVersion La versione storicamente più vecchia.
     * @param newVersion La versione più recente.
     * @return  La stringa da utilizzare sqlite.execSQL per fare l'upgrade.
     */
    String getUpgradeSqlStatement(int oldVersion, int newVersion);

    /**
     *
     * @param oldVersion La versione storicamente più vecchia.
     * @param newVersion La versione più recente.
     * @return La stringa da utilizzare sqlite.execSQL per fare il downgrade.
     */
    String getDowngradeSqlStatement(int oldVersion, int newVersion);
    }
