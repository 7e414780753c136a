/*
 * One test a job of the plug-in, called as the game calls it: NBSync.NBSyncPushSave with Unity's
 * currentActivity set and WorkManager set up, against the sync server stand-in on loopback.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working Activity, SharedPreferences and WorkManager inside the JVM, so
 * the plug-in's Android calls run here without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class NBSyncTest {
    /**
     * A fresh local sync server is started before each test and stopped after it; host is its base
     * URL, which push() sends to.
     */
    private HttpServer server;
    private String host;
    /**
     * The activity's preferences hold the throttle and version state that resetThrottle() and
     * version() touch, so each test starts with none of it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and host is built from the port actually
        // bound, so no fixed port can clash.
        server = SyncServer.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // saves is a static map shared by every server in this JVM, so without clearing it
        // received() could return a push from an earlier test.
        SyncServer.saves.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is set before any NBSync call, since it is the member the plug-in reads.
        UnityPlayer.currentActivity = activity;
        // The test WorkManager runs enqueued work at once on the calling thread, which is why
        // tests can check a work's SUCCEEDED state right after push() returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void push(String saveData) {
        // The server path is built as /sync/push/<app>/<player>/<salt>/<h>, so these arguments
        // yield /sync/push/app/player/salt/h.
        NBSync.NBSyncPushSave("player", host, "app", "main", "lvl=3&x&y=1=2", "h", saveData, "salt");
    }

    private void resetThrottle() {
        // Clearing NBSyncPrefs lets the next push through the 2 second drop that the throttle test
        // shows.
        activity.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private Map<String, String> received() {
        // The key matches the server's parts[3] + "/" + parts[4], and the result is null until a
        // push for app/player is stored.
        return SyncServer.saves.get("app/player");
    }

    private int version() {
        // The version sits in the PlayerPrefs file under "NBSync_<pref_name>_version", and 0 means
        // none is stored yet.
        return activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
            .getInt("NBSync_main_version", 0);
    }

    private List<WorkInfo> pushWorks() throws Exception {
        // WorkManager tags each request with its worker's class name, so this finds all SyncPush
        // work; get() waits for the query.
        return WorkManager.getInstance(activity).getWorkInfosByTag(NBSync.SyncPush.class.getName()).get();
    }

    private boolean queuedCompressed(WorkInfo work) {
        // WorkInfo does not expose a work's input, so the flag is read from WorkManager's own
        // database; false if the key is absent.
        return WorkManagerImpl.getInstance(activity).getWorkDatabase().workSpecDao()
            .getWorkSpec(work.getId().toString()).input.getBoolean("isCompressed", false);
    }

    private static String random(int length) {
        // The fixed seed makes equal lengths give equal text, drawn from characters 33 to 126; the
        // mid-size test relies on such text not shrinking when compressed.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append((char) (33 + random.nextInt(94)));
        }
        return text.toString();
    }

    @Test
    public void smallSaveIsQueuedAndItsVersionStored() throws Exception {
        push("small save");

        List<WorkInfo> works = pushWorks();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
        // Ten characters are queued without compression.
        assertFalse(queuedCompressed(works.get(0)));
        Map<String, String> form = received();
        assertEquals("/sync/push/app/player/salt/h", form.get("path"));
        assertEquals("small save", form.get("saveData"));
        // With no version stored, 0 is sent, the server answers id 1, and version() then reads 1.
        assertEquals("0", form.get("saveVersion"));
        assertEquals("TinyTrains-Android", form.get("client"));
        // Of meta_post "lvl=3&x&y=1=2" only the pair that splits into exactly two parts is sent.
        assertEquals("3", form.get("lvl"));
        // The server keeps any pair that splits into two parts, so "y=1=2" would have arrived as
        // y="1=2"; its absence shows the plug-in dropped it.
        assertFalse(form.containsKey("x") || form.containsKey("y"));
        assertEquals(1, version());
    }

    @Test
    public void midSizeSaveIsQueuedCompressedOnlyWhenThatIsShorterAndArrivesAsGiven() throws Exception {
        // 900 copies of "ribbit " make 6300 characters that compress well, while random(6000) does
        // not.
        String compressible = "ribbit ".repeat(900);
        push(compressible);
        // The server gets the text exactly as pushed, so any compression used on the queue is
        // undone before sending.
        assertEquals(compressible, received().get("saveData"));

        // Without this, the second push, made within 2 seconds, would be dropped.
        resetThrottle();
        String incompressible = random(6000);
        push(incompressible);
        assertEquals(incompressible, received().get("saveData"));

        List<WorkInfo> works = pushWorks();
        assertEquals(2, works.size());
        int compressed = 0;
        for (WorkInfo work : works) {
            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            compressed += queuedCompressed(work) ? 1 : 0;
        }
        // The order of the two works is not known, so the test counts them: exactly one, the
        // compressible one, was queued compressed.
        assertEquals(1, compressed);
        // Each saved push raises the stored version by one: 0, then 1, then 2.
        assertEquals(2, version());
    }

    @Test
    public void largeSaveIsPushedDirectly() throws Exception {
        String large = random(9000);
        push(large);

        // 9000 characters queue no work at all, yet the save reaches the server.
        assertTrue(pushWorks().isEmpty());
        assertEquals(large, received().get("saveData"));
        assertEquals(1, version());
    }

    @Test
    public void callWithin2SecondsIsDroppedUnlessTheFallbackFailed() throws Exception {
        push("first");
        // This call comes within 2 seconds of the first, so the server still holds "first" and the
        // version stays 1.
        push("second");
        assertEquals("first", received().get("saveData"));
        assertEquals(1, version());

        // A reply whose id is no number makes the fallback throw, which resets the throttle.
        AtomicInteger requests = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request body is read fully before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] reply = "{\"success\":\"Saved\",\"id\":\"x\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        failing.start();
        host = "http://127.0.0.1:" + failing.getAddress().getPort();
        // The reset keeps the first failing push from being dropped after the two calls above.
        resetThrottle();
        push(random(9000));
        push(random(9000));
        failing.stop(0);
        // Two requests show that the second push, also within 2 seconds, was not dropped.
        assertEquals(2, requests.get());
    }

    @Test
    public void onlySavedRepliesChangeTheStoredVersion() {
        push("first");
        NBSync.SyncPushFallback fallback = new NBSync.SyncPushFallback(activity);
        String pack_name = activity.getPackageName();

        // The version stored by the first push, 1, is sent, and the reply id 2 is stored.
        fallback.pushSaveDirectly("player", host, "app", "main", pack_name, "", "h", "second", "salt");
        assertEquals("1", received().get("saveVersion"));
        assertEquals(2, version());

        // The server answers an error for empty saveData, and the version stays 2.
        fallback.pushSaveDirectly("player", host, "app", "main", pack_name, "", "h", "", "salt");
        assertEquals(2, version());

        // The path now begins with /elsewhere, so the server answers 404, stores nothing and
        // "second" remains the last save.
        fallback.pushSaveDirectly("player", host + "/elsewhere", "app", "main", pack_name, "", "h", "third", "salt");
        assertEquals("second", received().get("saveData"));
        assertEquals(2, version());
    }

    /** Answers one request with status 500 and tells whether the client then closed its connection. */
    private static FutureTask<Boolean> answer500Once(ServerSocket listener) {
        FutureTask<Boolean> closed = new FutureTask<>(() -> {
            try (Socket socket = listener.accept()) {
                // If the client keeps the connection open, the read at the end times out after 3
                // seconds and yields false instead of hanging.
                socket.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                long length = 0;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // "content-length:" is 15 characters, so the rest of the line is the
                        // length.
                        length = Long.parseLong(line.substring(15).trim());
                    }
                }
                in.skip(length);
                socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\nno".getBytes());
                // read() returns -1 only once the client has closed its side.
                return in.read() == -1;
            } catch (SocketTimeoutException e) {
                return false;
            }
        });
        // The answer runs on its own thread because the push blocks the test thread until its
        // reply arrives.
        new Thread(closed).start();
        return closed;
    }

    @Test
    public void pushesReleaseTheirConnectionAfterAnErrorStatus() throws Exception {
        NBSync.SyncPush worker = TestListenableWorkerBuilder.from(activity, NBSync.SyncPush.class).build();
        NBSync.SyncPushFallback fallback = new NBSync.SyncPushFallback(activity);
        String pack_name = activity.getPackageName();
        try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            String errorHost = "http://127.0.0.1:" + listener.getLocalPort();
            FutureTask<Boolean> closed = answer500Once(listener);
            worker.pushSaveDirectly("player", errorHost, "app", "main", pack_name, "", "h", "save", "salt");
            assertTrue(closed.get());
            closed = answer500Once(listener);
            fallback.pushSaveDirectly("player", errorHost, "app", "main", pack_name, "", "h", "save", "salt");
            assertTrue(closed.get());
        }
        // Neither 500 reply changed the stored version.
        assertEquals(0, version());
    }

    @Test
    public void directPushesSendNothingWithANullParameter() {
        // The worker is built outside WorkManager so its direct push can be called by itself.
        NBSync.SyncPush worker = TestListenableWorkerBuilder.from(activity, NBSync.SyncPush.class).build();
        NBSync.SyncPushFallback fallback = new NBSync.SyncPushFallback(activity);
        String pack_name = activity.getPackageName();

        worker.pushSaveDirectly("player", host, "app", "main", pack_name, "", "h", "save", null);
        fallback.pushSaveDirectly("player", host, "app", "main", pack_name, "", "h", "save", null);
        // A null salt made both classes send nothing.
        assertNull(received());

        worker.pushSaveDirectly("player", host, "app", "main", pack_name, "", "h", "save", "salt");
        assertEquals("save", received().get("saveData"));
        assertEquals(1, version());
    }

    @Test
    public void helpers() throws Exception {
        // Umlauts and an emoji, which needs a surrogate pair, check that the round trip keeps text
        // beyond ASCII.
        String text = "Grüße, frösche 🐸 ".repeat(50);
        assertEquals(text, NBSync.decompress(NBSync.compress(text)));

        NBSync.SyncPushFallback fallback = new NBSync.SyncPushFallback(activity);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", fallback.computeMD5Hash("abc"));
        JSONObject params = new JSONObject();
        params.put("a", "x y");
        params.put("b", "1&2");
        // The space becomes "+" and "&" becomes "%26", and the pairs are joined by "&".
        assertEquals("a=x+y&b=1%262", fallback.getPostDataString(params));
    }

    @Test
    public void pluginAnswersHi() {
        assertEquals("hi", new NBSync().hi());
    }
}
