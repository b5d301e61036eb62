/*
 * Feeds ConfigStreamReader a signed type 2 package from memory instead of the network and verifies
 * it with the test signature key. The callback stores the ConfigTrace built for the id it is
 * given, so a test can read the version the reader recorded. setUp creates a fresh CacheDirConfig
 * and its folders before each test.
 */
package config.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cloudconfig.adapter.Env;
import app.cloudconfig.update.CacheDirConfig;
import com.heytap.env.TestEnv;
import com.heytap.nearx.cloudconfig.bean.ConfigTrace;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigStreamReaderTest {
    private CacheDirConfig dir;
    private ConfigTrace trace;

    @Before
    public void setUp() {
        dir = new CacheDirConfig(RuntimeEnvironment.getApplication(), Env.TEST, "p1", "");
        dir.initDirs();
    }

    private ConfigRequest read(String name, int version, String content, boolean tamper) throws Exception {
        byte[] bytes = ConfigServer.sign(name, version, 2, content.getBytes());
        // Flipping the last bit breaks the signature without changing the length.
        if (tamper) bytes[bytes.length - 1] ^= 1;
        return new ConfigStreamReader(dir, new ByteArrayInputStream(bytes), TestEnv.cloudConfigSignatureKey(), id -> trace = new ConfigTrace(dir, id)).getResult();
    }

    @Test
    public void bundledStreamGivesTraceAndFile() throws Exception {
        ConfigRequest request = read("hosts", 2, "a=1", false);
        assertTrue(request.isSuccess());
        assertEquals(2, trace.getConfigVersion());
        // The reader records version 2 for hosts in the cache dir, as well as in the trace.
        assertEquals(2, dir.configVersion("hosts"));
        // A null logger is accepted here.
        String path = new ConfigFileResolver(dir, request, null).getCachedPath();
        assertEquals("a=1", new String(Files.readAllBytes(Paths.get(path))));
    }

    @Test
    public void badSignaturePathNameAndOlderVersionFail() throws Exception {
        assertFalse(read("hosts", 1, "a=1", true).isSuccess());
        // A name containing ../ is rejected even though it is correctly signed.
        assertFalse(read("../hosts", 1, "a=1", false).isSuccess());
        // Resolving version 2 stores it first, so the version 1 read that follows is older than
        // what is cached and fails.
        new ConfigFileResolver(dir, read("hosts", 2, "a=2", false), null).getCachedPath();
        assertFalse(read("hosts", 1, "a=1", false).isSuccess());
    }
}
