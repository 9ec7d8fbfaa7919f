/*
 * Holds one cross-promotion ad as plain data, plus two static settings that every ad and every
 * CrossingVideoPlayer share.
 */
package ads2;

/**
 * One cross-promotion video from /crossing: its media, texts, target and window size and
 * position in dp.
 */
public final class AdConfig {

    /** Scale of the video size and position on tablets; the server's pad_percent. */
    public static double padPercent = 1.0d;
    /** Seconds after a close during which no crossing video is shown; the server's show_interval. */
    public static int showInterval;

    public final String videoUrl;
    public final String posterUrl;
    public final String title;
    public final String message;
    public final String targetUrl;
    public final String packageName;
    /**
     * Not final because CrossingVideoPlayer.bindVideo replaces a zero width or height with 200
     * when it binds the video.
     */
    public int width;
    public int height;
    /**
     * x and y are in dp; showDialog converts them to pixels, and a saved drag position overrides
     * them.
     */
    public final int x;
    public final int y;

    public AdConfig(String videoUrl, String posterUrl, String title, String message, String targetUrl,
                    String packageName, int width, int height, int x, int y) {
        this.videoUrl = videoUrl;
        this.posterUrl = posterUrl;
        this.title = title;
        this.message = message;
        this.targetUrl = targetUrl;
        this.packageName = packageName;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }
}
