/*
 * Builds and queries a local blacklist in SQLite in which every address is stored only as a salted
 * MD5 hash. createBlacklist reads a text file in three sections, each ended by a line holding only
 * "_": salt lines, then "id#name" reason lines, then "hash#ports#reasons" address lines. Inside
 * the address section a further "_" switches insertion from the ip4 table to the ip6 table.
 * checkIp and checkIpPorts hash the queried address with the stored salt and look it up in the
 * table for its family. The helper and the salt are static, so all instances share one connection
 * and one cached salt.
 */
package es.dravaza.conanmobile.monitoring.io;

import android.content.Context;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.Progressable;
import es.dravaza.conanmobile.common.utils.IpUtils;
import es.dravaza.conanmobile.monitoring.io.sqlite.BlacklistSQLiteHelper;
import es.dravaza.conanmobile.monitoring.io.sqlite.Ip;
import es.dravaza.conanmobile.monitoring.io.sqlite.Reason;
import es.dravaza.conanmobile.monitoring.io.sqlite.Salt;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Scanner;

/**
 * Implementación del acceso a blacklist a través de una base de datos <i>SQLite</i>.
 * <p/>
 * Cifra la IP con salt mediante MD5 y la busca en la base de datos.
 *
 */
class SQLiteBlacklistAccess implements BlacklistAccess {

    private static final String LOGTAG = "SQLiteBlacklistAccess";

    /**
     * Passed to IpUtils.encryptSaltIP; lookups only match when this algorithm agrees with the one
     * that produced the hashes in the imported file.
     */
    private static final String ENCRYPTION_ALGORITHM = "MD5";

    private static final String SALT_ERROR_MESSAGE = "Ha sido imposible recibir salt";

    /**
     * Pending rows are flushed each time the line counter in insertIps reaches a multiple of this
     * value, which bounds the list held in memory.
     */
    private static final int BULK_INSERTION = 5000;

    /**
     * Used only to scale progress as counter * MAX_PROGRESS / ESTIMATED_MAX, so 15000 lines report
     * 50 and any count above 30000 reports more than 100.
     */
    private static final int ESTIMATED_MAX = 30000;
    private static final int MAX_PROGRESS = 100;

    /**
     * Cleared by createBlacklist so that the next lookup reads the salt of the rebuilt database;
     * getSalt does not cache a null result.
     */
    private static String saltCache;

    private static BlacklistSQLiteHelper sqlite;

    private static void changeSqlite(final BlacklistSQLiteHelper helper) {
        sqlite = helper;
    }

    private static void changeSalt(final String salt) {
        saltCache = salt;
    }

    /**
     * Returns reason names, or null when the salt or hash is missing, the address is neither IPv4
     * nor IPv6, or no row matches. The stored field holds ";"-separated reason ids: "1;2" with
     * reasons 1=Spam and 2=Botnet gives {"Spam","Botnet"}.
     */
    @Override
    public String[] checkIp(Context ctx, String ip) {
        if (sqlite == null) {
            initSQLite(ctx);
        }
        final String encryptedIp = IpUtils.encryptSaltIP(ip, getSalt(ctx), ENCRYPTION_ALGORITHM);
        // saltCache is tested rather than the argument because getSalt has just set it; null here
        // means the salt table is empty.
        if (null == saltCache || null == encryptedIp) {
            ComLog.e(LOGTAG, SALT_ERROR_MESSAGE);
            return null;
        }
        final String reasonsCsv;
        if (IpUtils.isV4(ip)) {
            reasonsCsv = sqlite.obtainReasons(encryptedIp, Ip.TABLE_4);
        } else if (IpUtils.isV6(ip)) {
            reasonsCsv = sqlite.obtainReasons(encryptedIp, Ip.TABLE_6);
        } else {
            reasonsCsv = null;
        }
        // obtainReasons returns an empty string when no row matches, so an empty string also means
        // the address is not listed.
        if ((reasonsCsv == null) || ("".equals(reasonsCsv))) {
            return null; // No se ha encontrado ese valor en las listas
        }
        final String[] reasonIds = reasonsCsv.split(BlacklistSQLiteHelper.DATA_SEPARATOR);
        final String[] reasons = new String[reasonIds.length];
        for (int i = 0; i < reasonIds.length; i++) {
            // A reason id missing from the reason table is kept as the id itself.
            final String name = sqlite.queryReasonName(reasonIds[i]);
            reasons[i] = name == null ? reasonIds[i] : name;
        }
        return reasons;
    }

    /**
     * Performs the same lookup as checkIp but returns the raw ports column, for example "80;443",
     * without splitting it; an unmatched address gives an empty string.
     */
    @Override
    public String checkIpPorts(Context ctx, String ip) {
        if (sqlite == null) {
            initSQLite(ctx);
        }
        final String encryptedIp = IpUtils.encryptSaltIP(ip, getSalt(ctx), ENCRYPTION_ALGORITHM);
        if (null == saltCache || null == encryptedIp) {
            ComLog.e(LOGTAG, SALT_ERROR_MESSAGE);
            return null;
        }
        if (IpUtils.isV4(ip)) {
            return sqlite.obtainPorts(encryptedIp, Ip.TABLE_4);
        } else if (IpUtils.isV6(ip)) {
            return sqlite.obtainPorts(encryptedIp, Ip.TABLE_6);
        } else {
            return null;
        }
    }

    private void initSQLite(Context ctx) {
        changeSqlite(new BlacklistSQLiteHelper(ctx));
    }

    /**
     * Consumes lines up to and including the first "_". The table is emptied before each insert,
     * so when several salt lines appear the last one wins. If the file ends before the separator,
     * nextLine throws and createBlacklist returns false.
     */
    private void insertSalt(Scanner st) {
        boolean firstWord = true;
        String token;
        String nextLine;
        while (firstWord) {
//Read salt and check syntax
            nextLine = st.nextLine();
            if (nextLine.equals(BlacklistAccess.HEADER_SEPARATOR)) {
                firstWord = false;
            }
            if (firstWord) {
                token = nextLine;
                try {
                    sqlite.deleteSalt();
                    sqlite.insertSalt(
                            new Salt(token) // first token should be SALT
                    );
                } catch (IllegalFormatException e) {
                    throw new IllegalStateException("Salt erróneo: " + nextLine);
                }
            }
        }
    }

    /**
     * Each line must split on "#" into exactly two fields. split drops trailing empty fields, so
     * "3#" is rejected. A non-numeric id makes parseInt throw NumberFormatException, which
     * createBlacklist's catch also handles. For example, "7#Spam" stores Reason(7, "Spam").
     */
    private void insertReasons(Scanner st) {
        String nextLine;
        boolean firstWord = true;
        String[] tokens;
        while (firstWord) {
            nextLine = st.nextLine();
            if (nextLine.equals(BlacklistAccess.HEADER_SEPARATOR)) {
                firstWord = false;
                ComLog.d(LOGTAG, "Finalizando los encabezados, deteniendo proceso");
            }
            if (firstWord) {
                tokens = nextLine.split(BlacklistAccess.FIELD_SEPARATOR);
                if (tokens == null || tokens.length != 2) {
                    throw new IllegalStateException("Razón malformada: " + nextLine);
                }
                ComLog.d(LOGTAG, "Procesa razones");
                try {
                    sqlite.insertReason(
                            new Reason(
                                    Integer.parseInt(tokens[0]),
                                    tokens[1]
                            ));
                } catch (IllegalFormatException e) {
                    throw new IllegalStateException("Código de razón malformado: " + nextLine);
                }
                ComLog.d(LOGTAG, "Insertadas razones");
            }
        }
    }

    /**
     * Efectúa la inserción masiva en la tabla correspondiente y vacía la lista que se le pasa por
     * parámetro.
     *
     * @param table tabla de destino
     * @param ipList IPs a insertar
     */
    private void commitIps(String table, List<Ip> ipList) {
        sqlite.bulkInsert(table, ipList);
        // Clearing the list lets it be reused for the next batch without inserting the same rows
        // twice.
        ipList.clear();
    }

    private void insertIps(Scanner st, Progressable prog) {
        boolean firstWord = true;
        boolean firstIp = true;
        boolean ip4Mode = true;
        String nextLine;
        String[] tokens;
        int IPCounter = 0;

        final List<Ip> ipList = new ArrayList<Ip>();

        while (st.hasNext()) {
            IPCounter++;
            nextLine = st.nextLine();
            if (nextLine.equals(BlacklistAccess.HEADER_SEPARATOR)) {
                firstWord = false;
                ip4Mode = true;
                // Commit de las anteriores
                commitIps(Ip.TABLE_4, ipList);
                firstIp = true;
            }
            if (firstWord) {
                tokens = nextLine.split(BlacklistAccess.FIELD_SEPARATOR);
                // An empty middle field is accepted ("h##1" gives three fields), but split drops
                // an empty last field, so "h#80#" is rejected.
                if (tokens == null || tokens.length != 3) {
                    throw new IllegalStateException("Blacklist malformada: " + nextLine);
                }
                try {
                    Ip toAdd = new Ip(
                            tokens[0], // IP encriptada
                            tokens[1], // puertos ip
                            tokens[2] // razones de IP
                    );

                    ipList.add(toAdd);
                } catch (IllegalFormatException e) {
                    throw new IllegalStateException("Identificador de IP malformada: " + nextLine);
                }

//Inserción masiva
                if (IPCounter % BULK_INSERTION == 0) {
                    final String tbl = (ip4Mode ? Ip.TABLE_4 : Ip.TABLE_6);

                    commitIps(tbl, ipList);

                    ComLog.d(LOGTAG, "Insertadas " + IPCounter + " listas de ips");

                    prog.newStatus(5, IPCounter * MAX_PROGRESS / ESTIMATED_MAX);
                }
            } else {
                // Tras el separador, las IPs siguientes son IPv6
                if (firstIp) {
                    firstWord = true;
                    firstIp = false;
                    ip4Mode = false;
                }
            }
        }

//Hay que vaciar la lista al final para que no se queden restos sin insertar.
        if (!ipList.isEmpty()) {
            // Rows left after the last multiple of BULK_INSERTION go to the table of the section
            // being read when input ends.
            final String tbl = (ip4Mode ? Ip.TABLE_4 : Ip.TABLE_6);

            commitIps(tbl, ipList);
        }


        ComLog.d(LOGTAG, "Insertadas ips");
    }


    /**
     * Replaces the whole database with the file's contents. The sections must be read in the order
     * salt, reasons, addresses, because each reader consumes lines up to its own separator. The
     * input file is deleted in finally after both success and parse failure, but not when it
     * cannot be opened.
     */
    @Override
    public boolean createBlacklist(Context ctx, String filename, Progressable prog) {
// Borra el estado anterior
        changeSalt(null);

        Scanner scanner;
        FileInputStream fl = null;
        try {
            fl = new FileInputStream(filename);
            scanner = new Scanner(fl);
        } catch (FileNotFoundException e) {
            safeClose(fl);

            ComLog.e(LOGTAG, "Error cargando el fichero de blacklist: " + filename);
            return false;
        }

// Cierra el acceso anterior a la base de datos
        if (sqlite != null) {
            sqlite.closeAll();
            sqlite = null;
        }

// Borro la base de datos para dejar paso a una más actualizada.
        ctx.deleteDatabase(BlacklistSQLiteHelper.NAME);

//abre el acceso a BBDD SQLITE
        if (sqlite == null) {
            initSQLite(ctx);
        }

        try {
            insertSalt(scanner);
            insertReasons(scanner);
            insertIps(scanner, prog);
        } catch (Exception e) {
            ComLog.e(LOGTAG, "Ocurrió un error procesando", e);
            // After a failure the partial database is deleted, so no blacklist remains. The next
            // lookup builds a new helper with empty tables and gets no match.
            sqlite.closeAll();
            sqlite = null;
            ctx.deleteDatabase(BlacklistSQLiteHelper.NAME);

            return false;
        } finally {
            safeClose(fl);
            scanner.close();
            final File toDelete = new File(filename);
            if (!toDelete.delete()) {
                ComLog.e(LOGTAG, "Error borrando el fichero de blacklist: " + filename);
            }
        }
        return true;
    }

    private String getSalt(Context ctx) {
        if (saltCache == null) {
            if (sqlite == null) {
                initSQLite(ctx);
            }
            saltCache = sqlite.getSalt();
        }
        return saltCache;
    }

    private static void safeClose(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                ComLog.e(LOGTAG, "Error cerrando recurso", e);
            }
        }
    }
}
