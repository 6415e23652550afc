/*
 * Test helpers shared by the activity and service tests. server copies the checked-in stub data to
 * target, starts one StubServer and keeps it statically until stopServer; the report and
 * subscription accessors read that server, so server must have run first. device clears the app's
 * static singletons and adds what a device provides, and must run before an activity or service is
 * built. Other helpers count events, gather view texts, drive the main looper, fake installed
 * packages and feed /proc/net files to the connection observer.
 */
package es.dravaza.conanmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import es.dravaza.conanmobile.common.alarms.AlarmManagAnaNotice;
import es.dravaza.conanmobile.common.alarms.AlarmManagement;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;
import es.dravaza.conanmobile.monitoring.io.BlacklistAccessFactory;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.monitoring.io.sqlite.BlacklistSQLiteHelper;
import es.dravaza.conanmobile.utils.ConnectionObserver;
import es.dravaza.conanmobile.utils.Environment;
import es.dravaza.conanmobile.utils.NetworkConnectionsFileReader;
import es.dravaza.conanmobile.utils.NetworkRefresherTimer;
import stubserver.StubServer;

/** Shared test helpers: the stub server of stubs/server and waiting on background work. */
final class Stubs {

    /**
     * Null until server() starts one, and again after stopServer; every access goes through the
     * synchronized static methods.
     */
    private static StubServer server;

    private Stubs() {
    }

    /** The stub server's data, copied to target/stub-data so that a test may change it. */
    static final Path DATA = Paths.get("target/stub-server/data");

    /**
     * One server is kept per JVM across tests. After stopServer, a new call copies the data again,
     * which overwrites changed files but leaves any extra files a test added.
     */
    static synchronized StubServer server() throws Exception {
        if (server == null) {
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk yields the source directory first and each directory before its
                // contents, so directories exist before files are copied into them.
                for (Path from : (Iterable<Path>) files::iterator) {
                    // Relativizing against the source and resolving on DATA keeps the tree's
                    // shape; the source root itself maps to DATA.
                    Path to = DATA.resolve(source.relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // The keystore goes next to the data directory, in target/stub-server, not inside it.
            Files.copy(Paths.get("stubs/server/server.p12"), DATA.resolveSibling("server.p12"),
                    StandardCopyOption.REPLACE_EXISTING);
            server = StubServer.start(DATA);
        }
        return server;
    }

    static synchronized int serverReports() {
        return server.reports.size();
    }

    static synchronized String serverReport(int i) {
        return server.reports.get(i);
    }

    static synchronized boolean subscribed(String registrationId) {
        return server.subscriptions.containsKey(registrationId);
    }

    static synchronized void stopServer() {
        if (server != null) {
            // Clearing the field makes the next server() call copy the data and start a fresh
            // server.
            server.stop();
            server = null;
        }
    }

    /** Rows of the service's events table with this type id. */
    static int events(int type) {
        // The events table is addressed by appending "events" to the provider's CONTENT_URI, and
        // the type id goes in as a bound argument; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse(ServiceProvider.CONTENT_URI + "events"), null, "type = ?",
                new String[] {Integer.toString(type)}, null)) {
            return c.getCount();
        }
    }

    /** The texts of a view tree, one a line. */
    static String texts(View view) {
        // Unlike StartApp's printTexts, this includes every TextView, hidden or empty, each
        // followed by a newline, in depth-first order.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static void idle() {
        // Runs the tasks due on the main looper now; work scheduled for later stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. The condition is tested before any sleep, so
        // one already true returns at once. Otherwise it is polled every 20 ms, with the main
        // looper idled between polls so results that background threads post back get delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Has the running service's connection observer read this /proc/net-format file instead of
     * the host's, as the refresh timer would on its next tick.
     */
    static void readConnections(Context context, File procFile) throws InterruptedException {
        // The timer is stopped, and any thread named networkRefresherTimer is joined for up to 5 s
        // each. This keeps a tick in flight from reading the host's files after the readers are
        // replaced below.
        NetworkRefresherTimer.getInstance().stop();
        for (Thread tick : Thread.getAllStackTraces().keySet()) {
            if ("networkRefresherTimer".equals(tick.getName())) {
                tick.join(5000);
            }
        }
        // The observer sits in a private field of the asynchronous event controller, so it is
        // reached by reflection and its readers list is replaced by one reader of procFile.
        Object controller = Environment.getAsynchronousEventController(context);
        ConnectionObserver observer = ReflectionHelpers.getField(controller, "connectionObserver");
        List<NetworkConnectionsFileReader> readers = new ArrayList<>();
        readers.add(new NetworkConnectionsFileReader(procFile.getPath()));
        ReflectionHelpers.setField(observer, "readers", readers);
        // Calling update directly reads the file at once instead of waiting for a tick.
        observer.update(null, null);
    }

    /** Writes a /proc/net/tcp-format file: local, remote (little-endian hex IPv4:port), state 01, uid. */
    static File procFile(String... remoteUid) throws IOException {
        // The first line is the column header of /proc/net/tcp.
        StringBuilder out = new StringBuilder("  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n");
        // Arguments come in pairs of "a.b.c.d:port" and uid, and an odd count fails on remoteUid[i
        // + 1]. Because i steps by 2, slots, local ports and inodes advance by 2: the first pair
        // gets slot 0, port 40000 and inode 1000, the second slot 2, port 40002 and inode 1002.
        for (int i = 0; i < remoteUid.length; i += 2) {
            String[] hostPort = remoteUid[i].split(":");
            String[] b = hostPort[0].split("\\.");
            String hex = String.format("%02X%02X%02X%02X:%04X", Integer.parseInt(b[3]), Integer.parseInt(b[2]),
                    Integer.parseInt(b[1]), Integer.parseInt(b[0]), Integer.parseInt(hostPort[1]));
            // Every row has state 01, zero queues and timers, and the same local address; only the
            // slot, local port, remote address, uid and inode vary.
            out.append(String.format("   %d: 0F02000A:%04X %s 01 00000000:00000000 00:00000000 00000000 %s 0 %d 1\n",
                    i, 40000 + i, hex, remoteUid[i + 1], 1000 + i));
        }
        // The temp file is removed when the JVM exits, not at the end of the test.
        File f = File.createTempFile("tcp", null);
        f.deleteOnExit();
        Files.write(f.toPath(), out.toString().getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Installs a package as a device would have it: signed, with an APK path. */
    static PackageInfo install(String pkg, String... permissions) {
        // The package gets version 1 and "1.0", the permissions given, and an ApplicationInfo
        // whose sourceDir is /data/app/<pkg>/base.apk.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 1;
        pi.versionName = "1.0";
        // The signature's last byte is the package name's length, so names of different lengths
        // get different signatures and names of equal length share one.
        pi.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, (byte) pkg.length()})};
        pi.requestedPermissions = permissions;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        pi.applicationInfo.name = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return pi;
    }

    /**
     * What a device has and Robolectric leaves out: the app's own package signed, and the
     * settings content provider answering "name=?" queries from the settings values; and a new
     * process, with no analysis results loaded.
     */
    static void device() {
        // These static fields keep their values from test to test in one JVM. Each singleton,
        // cached database and adapter is cleared so the app finds nothing left from an earlier
        // test, as in a new process.
        ReflectionHelpers.setStaticField(AppsLegitimityModelWarehouse.class, "warehouse", null);
        ReflectionHelpers.setStaticField(Environment.class, "asynchronousEventController", null);
        ReflectionHelpers.setStaticField(Environment.class, "blacklistUpdateJob", null);
        ReflectionHelpers.setStaticField(NetworkRefresherTimer.class, "instance", null);
        ReflectionHelpers.setStaticField(BlacklistAccessFactory.class, "currentAdapter", null);
        ReflectionHelpers.setStaticField(AlarmManagement.class, "manager", null);
        try {
            // SQLiteBlacklistAccess is loaded by name so its static sqlite and saltCache fields
            // can be cleared through the class object; if the class is absent, the test fails at
            // once.
            Class<?> sqliteAccess = Class.forName("es.dravaza.conanmobile.monitoring.io.SQLiteBlacklistAccess");
            ReflectionHelpers.setStaticField(sqliteAccess, "sqlite", null);
            ReflectionHelpers.setStaticField(sqliteAccess, "saltCache", null);
            ReflectionHelpers.setStaticField(BlacklistSQLiteHelper.class, "database", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ReflectionHelpers.setStaticField(AlarmManagAnaNotice.class, "manager", null);
        // The app's own package, as Robolectric registers it, is given a signature, so code that
        // reads it finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("es.dravaza.conanmobile").signatures =
                new Signature[] {new Signature(new byte[] {9, 9, 9})};
        // Registering under the authority "settings" routes content resolver queries for that
        // authority to SettingsProvider below.
        ShadowContentResolver.registerProviderInternal("settings", new SettingsProvider());
    }

    /** The platform's settings provider: one "value" row for a known name. */
    static final class SettingsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            // The first path segment picks the table: "global" and "secure" map to those Settings
            // classes, anything else to Settings.System. args[0] must hold the name, so a query
            // without selection arguments throws.
            String table = uri.getPathSegments().get(0);
            String value = "global".equals(table) ? Settings.Global.getString(resolver, args[0])
                    : "secure".equals(table) ? Settings.Secure.getString(resolver, args[0])
                    : Settings.System.getString(resolver, args[0]);
            MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
            // An unset name yields a cursor with the "value" column and no rows, not null.
            if (value != null) {
                cursor.addRow(new Object[] {value});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is served; type, insert, delete and update do nothing and report no
            // result.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
