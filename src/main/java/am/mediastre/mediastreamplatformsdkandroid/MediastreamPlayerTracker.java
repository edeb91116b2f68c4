/*
 * Sends periodic tracking pings for a player session to a host chosen by the config's environment.
 * startTrackPing schedules a PingTask that runs at once and then every 30 seconds. Each run builds
 * a URL from config and live player metrics and hands it to a background AsyncTask that issues a
 * GET and reads the response. The first run also sends a start ping under the "s/" path and then
 * clears firstStart, and every run resets the player's waiting count so each ping reports only
 * waits since the previous one.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {

    private MediastreamPlayer player = null;
    private MediastreamPlayerConfig config = null;
    private Timer pingTimer;
    private String TRACK_HOST = "";
    private static String TRACK_HOST_PROD = "https://track.tracker.example/";
    private static String TRACK_HOST_QA = "https://qa.track.tracker.example/";
    private static Integer PING_INTERVAL_SECONDS = 30;
    private String uniqueID;
    private boolean firstStart;
    private Date canPlayDate;


    public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig config){
        this.player = player;
        this.config = config;
        this.firstStart = true;
        // Only the QA environment selects the QA host; any other value uses production.
        if (config.environment ==  MediastreamPlayerConfig.Environment.QA) {
            this.TRACK_HOST = TRACK_HOST_QA;
        } else {
            this.TRACK_HOST = TRACK_HOST_PROD;
        }
        this.uniqueID = player.getUniqueID();
    }

    public void setCanPlayDate(Date canPlayDate){
        this.canPlayDate = canPlayDate;
    }

    public void startTrackPing() {
        System.out.println("startTrackPing, holis me estoy llamando");
        pingTimer = new Timer("timer");
        // A delay of 0 fires the first ping immediately, and the period is 30 * 1000 = 30000 ms.
        pingTimer.schedule(new PingTask(), 0,  PING_INTERVAL_SECONDS * 1000);
    }

    public void stopTrackPing() {
        System.out.println("<<<<<1");
        if (pingTimer != null) {
            System.out.println("<<<<<2");
            pingTimer.cancel();
            pingTimer.purge();
            // Nulling the reference means a repeated stop takes the else branch instead of
            // touching a cancelled timer.
            pingTimer = null;
        } else {
            System.out.println("<<<<<3");
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    private class PingTask extends TimerTask {
        public void run() {
            track(false);
            if(firstStart){
              track(true);
            }
            player.clearWaitingCount();
        }
    }

    /**
     * The parameter shadows the field: it only chooses the "s/" path, while getUrlQueryString
     * reads the field.
     */
    private final void track(boolean firstStart) {
        String querystring = getUrlQueryString();
        String type = "media";
        if (this.config.type == MediastreamPlayerConfig.PlayerType.LIVE){
           type = "live";
        }

        String trackUrl = TRACK_HOST;
        if (firstStart){
            trackUrl = trackUrl + "s/";
        }
        // For example, a first LIVE ping yields host + "s/track/<session>/live/<encoded
        // id>?LE=...".
        trackUrl = trackUrl + "track/" + player.getSessionID() + "/" + type + "/" + Uri.encode(config.id) + querystring;

        // The field is cleared only after the query string is built, so both pings of the first
        // run carry Du.
        if(firstStart){
            this.firstStart = false;
        }

        System.out.println("trackURL -> " + trackUrl);
        new SendTrackDataTask().execute(trackUrl);

    }

    private String getUrlQueryString() {
        // Optional text values are added only when non-null, and the numeric metrics below only
        // when positive, so unknown or zero readings are left out.
        String querystring = "?LE=" + Uri.encode(config.accountID);
        if(config.customerID != null){
        querystring += "&YB=" + Uri.encode(config.customerID);
        }
        if(config.analyticsCustom != null ){
          querystring += "&CU=" + Uri.encode(config.analyticsCustom);
        }
        querystring +=  "&Wo=" + player.getSessionID();
        querystring += "&iG=" + uniqueID;
        querystring += "&jE=" + PING_INTERVAL_SECONDS;
        querystring += "&Vv=" + player.getWaitingCount();

        Integer height = player.getHeight();
        Integer bitrate = player.getBitrate();
        Long bandwidth = player.getBandwidth();
        Integer duration = player.getDuration();
        long currentTime = player.getCurrentPosition();
        String hostname = player.getHostname();


       if(height > 0){
          querystring += "&VH=" + height;
       }
       if(bitrate > 0 ){
           querystring += "&cP=" + bitrate;
       }
       if(bandwidth > 0){
          querystring += "&bw=" + bandwidth;
       }
       if(duration >0){
           querystring += "&md=" + duration;
       }
       if(currentTime > 0 ){
          querystring += "&CT=" + currentTime;
       }
       if(player !=null ){
          // Appends whatever the player's toString returns.
          querystring += "&pt="+ player;
       }
       if(hostname !=null ){
          querystring += "&es="+ Uri.encode(hostname);
       }

       if(firstStart && canPlayDate != null ){
           // Du is the milliseconds since canPlayDate was set; a canPlayDate 1500 ms old gives
           // Du=1500.
           querystring += "&Du=" + (new Date().getTime() - canPlayDate.getTime() );
       }

        // The current timestamp makes consecutive URLs differ even when every metric is unchanged.
        querystring += "&_=" + new Date().getTime();

        return querystring;
    }

    private class SendTrackDataTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            String trackUrl = params[0];

            System.out.println("SendTrackDataTask, holis me estoy llamando" + trackUrl);

            HttpURLConnection urlConnection = null;
            InputStream inStream = null;

            try {
                URL url = new URL(trackUrl);
                // With no method set, HttpURLConnection sends a GET.
                urlConnection = (HttpURLConnection) url.openConnection();
                // reading the response is what actually sends the request
                inStream = urlConnection.getInputStream();
            } catch (Exception ex) {
                // Any failure drops this ping without retry; the finally block still releases
                // resources.
                return null;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ex) {
                        // omitir errores
                    }
                }
                if (urlConnection != null) {
                    // Disconnecting releases the connection once the response stream is closed.
                    urlConnection.disconnect();
                }
            }

            return null;
        }
    }

}
