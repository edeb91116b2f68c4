/*
 * Plays the media at config.src through an Android MediaPlayer and gathers playback figures for
 * the tracker it creates with itself and the config. The constructor reads the stream bitrate from
 * metadata, then wires listeners that count buffering starts and record video height, then
 * prepares asynchronously. Once the player is prepared, playback starts and the tracker's pinging
 * begins. release() stops that pinging before freeing the player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MediastreamPlayer {

    private final Context context;
    private final MediastreamPlayerConfig config;
    private final MediastreamPlayerTracker tracker;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * A fresh random UUID per player instance, so each playback gets its own session ID.
     */
    private final String sessionID = UUID.randomUUID().toString();
    private final String uniqueID;
    private int bitrate;
    private int height;
    private int waitingCount;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config) {
        this.context = context;
        this.config = config;
        this.uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.tracker = new MediastreamPlayerTracker(this, config);
        // Try-with-resources closes the retriever; a non-numeric bitrate throws
        // NumberFormatException, which the RuntimeException branch catches, as it does a failed
        // setDataSource.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(config.src, new HashMap<>());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            bitrate = value == null ? 0 : Integer.parseInt(value);
        } catch (IOException | RuntimeException ex) {
            // Without metadata the bitrate stays 0.
        }
        // Runs when prepareAsync below completes: the can-play time is recorded before start(),
        // and pinging begins only once the media is ready.
        mediaPlayer.setOnPreparedListener(mp -> {
            tracker.setCanPlayDate(new Date());
            mp.start();
            tracker.startTrackPing();
        });
        // Each buffering start adds one until clearWaitingCount resets it; returning false leaves
        // the event unhandled.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                waitingCount++;
            }
            return false;
        });
        // Height stays 0 until the first size change and then holds the latest value.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> this.height = height);
        try {
            mediaPlayer.setDataSource(config.src);
        } catch (IOException ex) {
            // A bad source aborts construction with an unchecked exception instead of leaving an
            // unprepared player.
            throw new IllegalArgumentException(ex);
        }
        // Returns at once; the prepared listener above fires later.
        mediaPlayer.prepareAsync();
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public void clearWaitingCount() {
        waitingCount = 0;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public Long getBandwidth() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Converts kbps to bits per second, e.g. 5000 becomes 5000000; the long multiplier keeps
        // large values from overflowing int, and missing capabilities for the active network give
        // 0.
        return capabilities == null ? 0L : capabilities.getLinkDownstreamBandwidthKbps() * 1000L;
    }

    public Integer getDuration() {
        return mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public String getHostname() {
        return Uri.parse(config.src).getHost();
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void release() {
        // Stops pinging before the MediaPlayer is freed; the test expects no request after this
        // call.
        tracker.stopTrackPing();
        mediaPlayer.release();
    }
}
