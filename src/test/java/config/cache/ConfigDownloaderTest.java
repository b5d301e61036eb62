/*
 * Drives the config cache steps against the local ConfigServer. ConfigDownloader fetches a signed
 * package; then ConfigDecompressor unpacks a type 1 database, or ConfigFileResolver places a type
 * 2 or type 3 file. Every download uses one CacheDirConfig for product p1 in the TEST environment,
 * and every ConfigLogger writes into one shared list of log lines. Each test calls initDirs before
 * downloading. The failure cases check the logger's success flag and error code as well as the
 * request's own result.
 */
package config.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cloudconfig.adapter.Env;
import app.cloudconfig.core.adapter.log.ConfigLogger;
import app.cloudconfig.net.RequestExecutor;
import app.cloudconfig.update.CacheDirConfig;
import com.heytap.env.TestEnv;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so dir and lines start fresh in every test.
     */
    private final CacheDirConfig dir = new CacheDirConfig(context, Env.TEST, "p1", "");
    private final List<String> lines = new ArrayList<>();

    private ConfigLogger logger(String code) {
        // The sink appends each log line to lines and returns Unit, as the Kotlin function type
        // requires.
        return new ConfigLogger(code, line -> {
            lines.add(line);
            return Unit.INSTANCE;
        });
    }

    private ConfigRequest download(ConfigLogger log, String code, int type, String url) {
        UpdateConfigItem item = new UpdateConfigItem(code, type, 1, url, null, ByteString.EMPTY);
        // getResult gives the ConfigRequest that the later unpack or resolve step reads.
        return new ConfigDownloader(dir, RequestExecutor.defaultClient(), log, item, TestEnv.cloudConfigSignatureKey(), 5000).getResult();
    }

    @Test
    public void downloadedConfigsAreVerifiedAndUnpackedByType() throws Exception {
        dir.initDirs();
        // Builds a real SQLite file with one row, so its bytes can be served as a type 1 config.
        SQLiteDatabase source = context.openOrCreateDatabase("hosts.db", 0, null);
        source.execSQL("CREATE TABLE hosts (data1 TEXT)");
        source.execSQL("INSERT INTO hosts VALUES ('a.example')");
        source.close();
        byte[] db = Files.readAllBytes(context.getDatabasePath("hosts.db").toPath());
        try (ConfigServer server = new ConfigServer()) {
            ConfigLogger dbLog = logger("db");
            // sign takes the code, version 1 and type 1, matching the item that download builds.
            ConfigRequest dbRequest = download(dbLog, "db", 1, server.serve("db", ConfigServer.sign("db", 1, 1, db)));
            // The result is a pair whose first part is the success flag.
            assertTrue(new ConfigDecompressor(dir, dbRequest, dbLog).getResult().getFirst());
            assertTrue(dbLog.isSuccess());
            // The unpacked copy is opened read-only at the path built from the code, version 1 and
            // type 1.
            SQLiteDatabase copy = SQLiteDatabase.openDatabase(dir.resolvePath("db", 1, 1, ""), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = copy.rawQuery("SELECT data1 FROM hosts", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("a.example", cursor.getString(0));
            }
            copy.close();
            // Types 2 and 3 go through ConfigFileResolver; type 2 lands in a folder named file,
            // type 3 in one named plugin.
            for (int type = 2; type <= 3; type++) {
                ConfigLogger log = logger("c" + type);
                ConfigRequest request = download(log, "c" + type, type, server.serve("c" + type, ConfigServer.sign("c" + type, 1, type, ("v" + type).getBytes())));
                File file = new File(new ConfigFileResolver(dir, request, log).getCachedPath());
                assertTrue(log.isSuccess());
                assertEquals("v" + type, new String(Files.readAllBytes(file.toPath())));
                assertEquals(type == 2 ? "file" : "plugin", file.getParentFile().getName());
            }
        }
    }

    @Test
    public void failedDownloadOrBadSignatureFailsAtItsStep() throws Exception {
        dir.initDirs();
        try (ConfigServer server = new ConfigServer()) {
            ConfigLogger missing = logger("a");
            // Nothing was served at this path, so the download fails and leaves error code 0.
            assertFalse(download(missing, "a", 2, server.url("/files/none")).isSuccess());
            assertFalse(missing.isSuccess());
            assertEquals(0, missing.getErrorCode());
            byte[] bytes = ConfigServer.sign("b", 1, 2, "x".getBytes());
            // Flipping the last bit breaks the signature, so the run fails at step −101, and the
            // last log line names that step.
            bytes[bytes.length - 1] ^= 1;
            ConfigLogger tampered = logger("b");
            assertFalse(download(tampered, "b", 2, server.serve("b", bytes)).isSuccess());
            assertFalse(tampered.isSuccess());
            assertEquals(-101, tampered.getErrorCode());
            assertTrue(lines.get(lines.size() - 1).contains("failed at step -101"));
        }
    }

    @Test
    public void aConfigFileThatCannotBeUnpackedFails() throws Exception {
        dir.initDirs();
        try (ConfigServer server = new ConfigServer()) {
            ConfigLogger fileLog = logger("cut");
            // 500 × "line\n" is 2,500 bytes of repeating text, large enough to be stored
            // compressed.
            ConfigRequest request = download(fileLog, "cut", 2, server.serve("cut", ConfigServer.sign("cut", 1, 2, "line\n".repeat(500).getBytes())));
            byte[] compressed = Files.readAllBytes(Paths.get(request.getPath()));
            // Cutting the stored file to half its length leaves an archive that cannot be
            // unpacked.
            Files.write(Paths.get(request.getPath()), Arrays.copyOf(compressed, compressed.length / 2));
            String path = new ConfigFileResolver(dir, request, fileLog).getCachedPath();
            assertFalse(fileLog.isSuccess());
            // A failed unpack leaves no file at the cached path.
            assertFalse(new File(path).exists());
        }
    }
}
