/*
 * Checks that crossingVideo and the crossing_video event fetch /crossing, skip the entry for this
 * app's own package, and play the other games one after another in a DragDialog. The dialog's
 * title, message, video and play button follow the current game. resetCrossing clears the manager
 * singleton, the player's current ad and shown count, and the show interval so each test fetches
 * afresh. closeVideo dismisses any dialog left open so it can't carry into the next test.
 */
package services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.lib.CrossingVideoPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ads2.AdConfig;
import remote.CrossingVideoManager;
import ui.DragDialog;

/** crossingVideo and the crossing_handler_event: /crossing's games in a drag dialog. */
public class CrossingVideoTest extends ServicesTestBase {

    @Before
    public void resetCrossing() {
        CrossingVideoManager.instance = null;
        CrossingVideoPlayer.currentAd = null;
        CrossingVideoPlayer.shownCount = 0;
        AdConfig.showInterval = 0;
    }

    @After
    public void closeVideo() {
        CrossingVideoPlayer left = CrossingVideoManager.getInstance().currentPlayer;
        if (left != null && left.dialog != null) {
            left.dialog.dismiss();
        }
        CrossingVideoManager.instance = null;
    }

    private static JSONObject game(String pkg, String title) throws Exception {
        // Each game gets a video URL made from its package, so the VideoView's URI tells which
        // game is playing.
        return new JSONObject().put("package_name", pkg).put("video_url", "http://127.0.0.1:1/" + pkg + ".mp4")
                .put("video_pic", "").put("title", title).put("message", "Play " + title).put("jump_url", "");
    }

    private static String text(DragDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void touch(DragDialog dialog, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; the dialog reads these events
        // as a drag.
        long now = SystemClock.uptimeMillis();
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void crossingVideoPlaysTheGamesInADragDialog() throws Exception {
        // The first entry is this app's package and is skipped, so Other One plays first and Other
        // Two next.
        server.crossingList.put(game("com.seldalia.unitysdk", "Self"))
                .put(game("com.other.one", "Other One")).put(game("com.other.two", "Other Two"));
        installStore();
        activity.crossingVideo();
        DragDialog dialog = awaitDialog(DragDialog.class, null);
        assertEquals("Other One", text(dialog, R.id.crossing_title));
        assertEquals("Play Other One", text(dialog, R.id.crossing_message));
        VideoView video = dialog.findViewById(R.id.crossing_video_view);
        assertEquals("http://127.0.0.1:1/com.other.one.mp4", shadowOf(video).getVideoURIString());

        dialog.findViewById(R.id.crossing_play).performClick();
        // With a store installed, play opens the market page of the game on screen.
        assertEquals("market://details?id=com.other.one", nextStarted().getDataString());

        // the next game plays in the same dialog, which keeps one close button
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion moves on through queued work, so the title is polled.
        until(() -> text(dialog, R.id.crossing_title).equals("Other Two"));
        // The close button is the dialog's only ImageView; a second one would mean it was added
        // again for the next game.
        java.util.List<ImageView> close = views(dialog.getWindow().getDecorView(), ImageView.class);
        assertEquals(1, close.size());
        close.get(0).performClick();
        assertFalse(dialog.isShowing());
    }

    /** On a pad the texts take their pad sizes; a link that no app opens starts nothing. */
    @Test
    @Config(qualifiers = "xlarge-xhdpi")
    public void padSizesAndALinkNoAppOpens() throws Exception {
        // jump_url uses a scheme that no installed app handles.
        server.crossingList.put(game("com.other.one", "Other One").put("jump_url", "seldalia-none://open"));
        activity.crossingVideo();
        DragDialog dialog = awaitDialog(DragDialog.class, null);
        TextView title = dialog.findViewById(R.id.crossing_title);
        // On an xlarge screen the title takes the pp_8_sp dimension.
        assertEquals(activity.getResources().getDimension(R.dimen.pp_8_sp), title.getTextSize(), 0.01);

        // checkActivities(true) makes starting an unresolvable intent throw, so the click passes
        // only if play checks first and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.crossing_play).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** No video within show_interval seconds of a close; the dragged position is kept. */
    @Test
    public void showIntervalAndDragPosition() throws Exception {
        server.crossingList.put(game("com.other.one", "Other One"));
        server.crossingShowInterval = 3600;
        activity.logEvent("crossing_video");
        DragDialog dialog = awaitDialog(DragDialog.class, null);
        // Dragging from (10,10) to (110,60) moves the window by 100 right and 50 down, which the
        // reopened dialog still has at the end.
        touch(dialog, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dialog, MotionEvent.ACTION_MOVE, 110, 60);
        touch(dialog, MotionEvent.ACTION_UP, 110, 60);
        views(dialog.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        // Waits past one second, so that by the last call an interval of 1 has run out since the
        // close while 3600 has not.
        Thread.sleep(1100);

        activity.crossingVideo();
        // The second fetch still happens; only the dialog is withheld, so the latest dialog stays
        // the closed one.
        until(() -> new java.util.ArrayList<>(server.requests).stream().filter(r -> r.optString("path").equals("/crossing")).count() == 2);
        settle(0);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        server.crossingShowInterval = 1;
        activity.crossingVideo();
        // A new dialog must appear, not the closed one passed as the one to skip.
        DragDialog again = awaitDialog(DragDialog.class, dialog);
        assertEquals(100, again.getWindow().getAttributes().x);
        assertEquals(50, again.getWindow().getAttributes().y);
    }
}
