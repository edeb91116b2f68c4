/*
 * Plain mutable settings a MediastreamPlayer is built from: media source, IDs, optional analytics
 * text, environment and VOD or live type.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamPlayerConfig {

    public enum Environment { PRODUCTION, QA }

    public enum PlayerType { VOD, LIVE }

    public String src;
    public String id;
    public String accountID;
    public String customerID;
    public String analyticsCustom;
    public Environment environment;
    public PlayerType type;
}
