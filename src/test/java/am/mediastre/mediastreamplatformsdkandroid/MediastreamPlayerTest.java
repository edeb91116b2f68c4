/*
 * Checks the tracking requests a MediastreamPlayer sends, running under Robolectric with a
 * shadowed MediaPlayer and a local HTTP server. setUp points the tracker's hosts at that server
 * and shortens the ping interval. Each test builds a player through start(), then idles the main
 * looper so preparation and pings run. It then reads the recorded request URIs in arrival order
 * through next(). Assertions match each path and query against the values fed into the shadows,
 * and tearDown releases the player and stops the server.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.Environment.*;
import static am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.PlayerType.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    private static final String SRC = "http://media.test/video.mp4";
    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Shadow media with a 60000 ms duration, which the first test expects as md=60000.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
    private HttpServer server;
    private MediastreamPlayer player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the host URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Overwrites the tracker's static hosts and interval so pings reach this server every
        // second.
        ReflectionHelpers.setStaticField(MediastreamPlayerTracker.class, "TRACK_HOST_PROD", host + "/prod/");
        ReflectionHelpers.setStaticField(MediastreamPlayerTracker.class, "TRACK_HOST_QA", host + "/qa/");
        ReflectionHelpers.setStaticField(MediastreamPlayerTracker.class, "PING_INTERVAL_SECONDS", 1);
        // Registers the 60000 ms media for SRC so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), media);
    }

    @After
    public void tearDown() {
        player.release();
        server.stop(0);
    }

    private void start(MediastreamPlayerConfig.Environment environment, MediastreamPlayerConfig.PlayerType type,
                       String customerID, String analyticsCustom) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = SRC;
        config.id = "vid-1";
        config.accountID = "acc-1";
        config.customerID = customerID;
        config.analyticsCustom = analyticsCustom;
        config.environment = environment;
        config.type = type;
        player = new MediastreamPlayer(context, config);
    }

    private String next() throws InterruptedException {
        // Waits up to five seconds for the next recorded request and fails the test if none
        // arrives.
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull("no ping arrived", request);
        return request;
    }

    @Test
    public void firstRunSendsRegularThenStartPingWithPlayerValues() throws Exception {
        // Bitrate metadata 128000 appears as cP=128000, 5000 kbps of downstream bandwidth as
        // bw=5000000, and the ANDROID_ID as iG=device-1.
        ShadowMediaMetadataRetriever.addMetadata(SRC, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = new NetworkCapabilities();
        capabilities.setLinkDownstreamBandwidthKbps(5000);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        start(PRODUCTION, VOD, "cus 1", "a&b");
        // Calls the size listener stored on the MediaPlayer directly with 640x360, so getHeight
        // returns 360 and the query carries VH=360.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mediaPlayer, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mediaPlayer, 640, 360);
        // Idling runs the prepared callback, which starts playback and the ping schedule.
        shadowOf(getMainLooper()).idle();

        String regular = next();
        // The path is /prod/track/<session>/..., so split("/") gives an empty first element and
        // puts the session at index 3.
        String session = regular.split("/")[3];
        // The customer ID and custom text arrive URL-encoded (space as %20, & as %26), Vv=0 shows
        // no buffering yet, and es is the host of SRC.
        String query = "/media/vid-1\\?LE=acc-1&YB=cus%201&CU=a%26b&Wo=" + session + "&iG=device-1&jE=1&Vv=0&VH=360"
                + "&cP=128000&bw=5000000&md=60000&pt=.+&es=media.test&Du=\\d+&_=\\d+";
        assertTrue(regular, regular.matches("/prod/track/" + session + query));
        // The second request of the first run goes to the s/track path and carries the same query.
        String first = next();
        assertTrue(first, first.matches("/prod/s/track/" + session + query));
    }

    @Test
    public void liveInQaWithoutOptionalValuesLeavesThemOut() throws Exception {
        start(QA, LIVE, null, null);
        shadowOf(getMainLooper()).idle();

        String regular = next();
        // LIVE inserts /live before the ID, and a null customer ID and custom text leave out YB
        // and CU, so Wo follows LE directly.
        assertTrue(regular, regular.matches("/qa/track/[^/]+/live/vid-1\\?LE=acc-1&Wo=.*"));
        // With no bitrate metadata and no capabilities set, neither cP nor bw appears.
        assertFalse(regular, regular.matches(".*&(cP|bw)=.*"));
    }

    @Test
    public void laterRunsReportBufferingOnceAndStopAfterRelease() throws Exception {
        // Two 50 ms buffer underruns, at 100 and 300 ms into playback, each raise one buffering
        // start.
        media.scheduleBufferUnderrunAtOffset(100, 50);
        media.scheduleBufferUnderrunAtOffset(300, 50);
        start(PRODUCTION, VOD, null, null);
        shadowOf(getMainLooper()).idle();
        // Discards the two first-run requests.
        next();
        next();
        // One second of looper time reaches the next one-second ping.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));

        String second = next();
        // Both underruns are counted, giving Vv=2, and Du, present on the first run, is now
        // absent.
        assertTrue(second, second.matches("/prod/track/.*&Vv=2&.*&CT=900&.*"));
        assertFalse(second, second.contains("&Du="));
        // The next request shows Vv=0, so the count is reported once and then reset.
        assertTrue(next().contains("&Vv=0&"));
        player.release();
        // After release, no request arrives within 1.5 seconds, which is longer than the ping
        // interval.
        assertNull(requests.poll(1500, TimeUnit.MILLISECONDS));
    }
}
