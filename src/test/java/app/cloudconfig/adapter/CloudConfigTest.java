/*
 * Robolectric tests of the cloud config client against a local ConfigServer. Each test puts a
 * hosts table, stored as an SQLite file, on the server and builds a client under its own product
 * id. It then checks either the rows a generated HostService returns or the states the client
 * reports. listen turns those states into strings in a queue, and expect waits on that queue in
 * order.
 */
package app.cloudconfig.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.cloudconfig.net.RequestExecutor;

import com.heytap.nearx.cloudconfig.annotation.CountryCode;
import com.heytap.nearx.cloudconfig.anotation.FieldIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.core.Observable;
import localserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the listener's state strings. JUnit makes a new instance, and so a new queue, for each
     * test.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private final ConfigServer server = new ConfigServer();

    /** A row of the hosts config. */
    public static class Host {
        /**
         * Indexes 1 and 2 read the table's data1 and data2 columns, as the assertions on country
         * and name show.
         */
        @FieldIndex(index = 1)
        public String country;
        @FieldIndex(index = 2)
        public String name;
    }

    /** The hosts config by country; the first parameter has no handler and stays out of the query. */
    public interface HostService {
        List<Host> hosts(String note, @CountryCode(fieldName = "country") String country);

        Observable<List<Host>> watch(String note, @CountryCode(fieldName = "country") String country);
    }

    /**
     * Field initializers run in this constructor, so the IOException declared by constructing
     * ConfigServer must be declared here.
     */
    public CloudConfigTest() throws IOException {
    }

    @After
    public void stop() {
        server.close();
    }

    /** A hosts database with the given country and name rows. */
    public static byte[] hostsDb(Context context, String... rows) throws IOException {
        // A new file name on each call, since CREATE TABLE fails when the table already exists.
        String name = "hosts" + System.nanoTime() + ".db";
        SQLiteDatabase db = context.openOrCreateDatabase(name, 0, null);
        db.execSQL("CREATE TABLE hosts (data1 TEXT, data2 TEXT)");
        // Rows come as country, name pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last pair.
        for (int i = 0; i < rows.length; i += 2) {
            db.execSQL("INSERT INTO hosts VALUES (?, ?)", new Object[]{rows[i], rows[i + 1]});
        }
        db.close();
        return Files.readAllBytes(context.getDatabasePath(name).toPath());
    }

    /** Lets the client's services query by country code and records its config states. */
    public static CloudConfig listen(CloudConfig client, BlockingQueue<String> states) {
        client.setAnnotationParser(CountryCodeHandler.Companion.getFACTORY());
        // Each callback adds one string, such as "updated hosts 1", that a test can wait for.
        client.getStateListener().addStateListener(new EmptyConfigStateListener() {
            @Override
            public void onConfigVersionChecking(String configId) {
                states.add("checking " + configId);
            }

            @Override
            public void onConfigLoading(int pid, String configId, int progress) {
                states.add("loading " + configId + " " + progress);
            }

            @Override
            public void onConfigUpdated(int pid, String configId, int version, String newPath) {
                states.add("updated " + configId + " " + version);
            }

            @Override
            public void onConfigLoadFailed(int pid, String configId, int error, Throwable throwable) {
                states.add("failed " + configId + " " + error);
            }
        });
        return client;
    }

    /** Waits for the state, passing over others. */
    public static void expect(BlockingQueue<String> states, String state) throws InterruptedException {
        // Starting from an empty string makes at least one poll run. Every state before the
        // awaited one is taken and dropped, and a 10-second wait with nothing fails the test.
        for (String seen = ""; !seen.equals(state); ) {
            seen = states.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + state, seen);
        }
    }

    private CloudConfig build(String productId) {
        CloudConfig client = new CloudConfig.Builder().setProductId(productId).setEnv(Env.TEST)
                .setAreaHost(new Defaults.FixedAreaHost(server.url(""))).build(context);
        return listen(client, states);
    }

    @Test
    public void buildKeepsOneClientPerProduct() {
        CloudConfig client = build("cached");
        // A second build with the same product id returns the cached client, so each test uses its
        // own id to keep clients and states apart.
        assertSame(client, build("cached"));
        assertNotSame(client, build("cached-other"));
    }

    @Test
    public void serviceReadsRowsOfItsCountryDirectlyAndAsObservable() throws Exception {
        server.put("hosts", 1, 1, hostsDb(context, "CN", "a.example", "IN", "b.example"));
        HostService service = build("hosts-by-country").create(HostService.class, "hosts", 1);
        BlockingQueue<List<Host>> seen = new LinkedBlockingQueue<>();
        // Empty emissions are skipped, so the poll waits for the rows. The lambda returns
        // Unit.INSTANCE because it implements a Kotlin function type.
        service.watch("note", "cn").subscribe(hosts -> {
            if (!hosts.isEmpty()) seen.add(hosts);
            return Unit.INSTANCE;
        });
        List<Host> cn = seen.poll(10, TimeUnit.SECONDS);
        // Lower-case "cn" matches the stored "CN" row, and the "IN" row is left out.
        assertEquals(1, cn.size());
        assertEquals("a.example", cn.get(0).name);
        // By now the config is loaded, so the direct call sees the IN row.
        List<Host> in = service.hosts("note", "in");
        assertEquals(1, in.size());
        assertEquals("IN b.example", in.get(0).country + " " + in.get(0).name);
    }

    @Test
    public void stateListenerSeesCheckLoadUpdateAndServerFailure() throws Exception {
        server.put("hosts", 1, 1, hostsDb(context, "CN", "a.example"));
        CloudConfig client = build("state-listener");
        client.create(HostService.class, "hosts", 1);
        assertTrue(client.checkUpdate(true));
        expect(states, "checking hosts");
        expect(states, "loading hosts 2");
        expect(states, "updated hosts 1");
        // With the server answering 500, the next check ends in a failed state, while the config's
        // trace status stays 200.
        server.failure = 500;
        assertTrue(client.checkUpdate(true));
        expect(states, "failed hosts -101");
        assertEquals(200, client.getConfigTrace("hosts").getStatus());
    }

    @Test
    public void aCheckWhoseRequestThrowsFreesItsCodesForTheNextCheck() throws Exception {
        server.put("hosts", 1, 1, hostsDb(context, "CN", "a.example"));
        RequestExecutor http = RequestExecutor.defaultClient();
        // A one-element array, since a lambda can only capture effectively final locals. It makes
        // only the first request throw.
        boolean[] failed = {false};
        CloudConfig client = listen(new CloudConfig.Builder().setProductId("failing-check").setEnv(Env.TEST)
                .setAreaHost(new Defaults.FixedAreaHost(server.url("")))
                .setExceptionHandler((msg, throwable) -> states.add("error " + msg))
                .setHttpClient(request -> {
                    if (!failed[0]) {
                        failed[0] = true;
                        throw new IllegalStateException("no route");
                    }
                    return http.execute(request);
                }).build(context), states);
        client.create(HostService.class, "hosts", 1);
        assertTrue(client.checkUpdate(true));
        expect(states, "error no route");
        // The second check runs through to an update, so the thrown request did not block later
        // checks.
        assertTrue(client.checkUpdate(true));
        expect(states, "checking hosts");
        expect(states, "updated hosts 1");
    }
}
