/*
 * Exercises the home screen's media rotation of images, web pages and a video against a local
 * back-office server, with native graphics so pictures can be told apart by pixel colour. startApp
 * starts the server, points the app at it, and waits until the media list loads, plus 1.5 s for
 * the home screen to restart. Helpers tell which picture a view shows, count the requests the
 * server received by their leading words, and deliver front-seat style messages straight to the
 * top activity. The tests cover playback and view counting during a trip, volume control, skipping
 * the video, deleting old files, retrying payment icons, the web links banner and the arrows.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import backoffice.BackOffice;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BottomMediaSlider;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The home screen's media jobs, with the data of the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMediaTest {
    /**
     * A type 2001 trip in the picked-up state; the video only plays while such a trip is on.
     */
    private static final String TRIP = "{\"tripState\":\"PICKEDUP\",\"tripData\":{\"confirmationNumber\":\"C1001\",\"cardType\":\"Cash\"}}";
    private BackOffice backOffice;
    private ActivityController<MainActivity> controller;

    private HomeFragment startApp() throws Exception {
        backOffice = BackOffice.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl());
        HomeFragment home = (controller = AppHost.startMainActivity()).get().homeFragment;
        // Once the media list is there, MainActivity starts the home screen again (it looks every second).
        assertTrue(AppHost.idleUntil(() -> !home.mediaInfoList.isEmpty(), 10000));
        AppHost.idle(1500);
        return home;
    }

    @After
    public void stop() {
        // Each step runs only if its part was started, because some tests start the activity or
        // the server on their own.
        if (controller != null) controller.pause().stop().destroy();
        if (backOffice != null) backOffice.stop();
    }

    /** Which of the stand-in's pictures an image view shows: '1' (blue), '2' (red), '-' none. */
    private static char picture(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // A hidden view, or one without a bitmap, counts as showing nothing.
        if (!view.isShown() || !(drawable instanceof BitmapDrawable)) return '-';
        // Only the pixel at (2, 2) is read; a colour that matches neither picture gives '?', which
        // no test expects.
        int colour = ((BitmapDrawable) drawable).getBitmap().getPixel(2, 2);
        return colour == 0xff3060c0 ? '1' : colour == 0xffc04030 ? '2' : '?';
    }

    private static char picture(String idName) {
        return picture(AppHost.findView(idName));
    }

    private long received(String request) {
        // A space is appended to both sides so that only whole leading words match: the bare name
        // counts every such request, while a request with arguments counts only lines that begin
        // with exactly those words.
        return backOffice.received().stream().filter(line -> (line + " ").startsWith(request + " ")).count();
    }

    private static void send(int messageType, String json) throws Exception {
        MainActivity activity = (MainActivity) AppHost.topActivity();
        // Calls the activity's callback directly, as if the front seat had sent the message; the
        // length argument is just 1.
        activity.callbackResponseReceived(messageType, new JSONObject(json), 1);
    }

    @Test
    public void mediaRotateAndDuringATripTheVideoPlaysAndViewsAreCounted() throws Exception {
        startApp();
        // Image 1 must appear first, and then the web page, which loads page1.html.
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '1', 15000));
        WebView webView = (WebView) AppHost.findView("webView");
        assertTrue(AppHost.idleUntil(webView::isShown, 15000));
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/media/page1.html"));
        // Outside a trip the video is fetched to storage but not played, and no view is counted.
        File videoFile = new File(Environment.getExternalStorageDirectory(), "video1.mp4");
        // The download counts as complete when the stored file is as long as the served file.
        long videoSize = new File("stubs/backoffice/video1.mp4").length();
        assertTrue(AppHost.idleUntil(() -> videoFile.length() == videoSize, 15000));
        AppHost.idle(1000);
        VideoView videoView = (VideoView) AppHost.findView("video_player");
        assertFalse(videoView.isShown());
        // No view statistics reach the back office while there is no trip.
        assertEquals(0, received("UpdateBackSeatMediaViewedStats"));

        send(2001, TRIP);
        assertTrue(AppHost.idleUntil(videoView::isPlaying, 20000));
        assertTrue(videoView.isShown());
        assertEquals(videoFile.getPath(), shadowOf(videoView).getVideoPath());
        // The player gets the clip ready: its view is counted, once however often that happens.
        shadowOf(videoView).getOnPreparedListener().onPrepared(MediaPlayer.create(videoView.getContext(), Uri.fromFile(videoFile)));
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.mediaStatsArrayList.contains("3"), 5000));
        // A second prepare must not count the view again; the totals checked at the end prove
        // this.
        shadowOf(videoView).getOnPreparedListener().onPrepared(MediaPlayer.create(videoView.getContext(), Uri.fromFile(videoFile)));

        // The volume bar opens with the clip; the passenger mutes the sound and turns it up again.
        AudioManager audioManager = StaticDeclarations.audioManager;
        SeekBar seekBar = (SeekBar) AppHost.findView("seekBarVolume");
        assertTrue(AppHost.findView("verticalSeekBarWrapper").isShown());
        // The bar's maximum equals the music stream's maximum volume.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        seekBar.setProgress(5);
        assertFalse(StaticDeclarations.isMuteVolume);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Progress 0 sets the mute flag, silences the stream and swaps the speaker icon for the
        // muted one.
        seekBar.setProgress(0);
        assertTrue(StaticDeclarations.isMuteVolume);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, shadowOf(((ImageView) AppHost.findView("ivSpeaker")).getDrawable()).getCreatedFromResId());
        // The volume bar hides by itself within 7 s.
        assertTrue(AppHost.idleUntil(() -> !AppHost.findView("verticalSeekBarWrapper").isShown(), 7000));

        // The clip's time is up: the next image comes and is counted; the first was seen before the trip.
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '2', 15000));
        // Exactly two stats requests arrive in all: id 4 for the image after the clip, and id 3,
        // the id recorded when the clip was prepared, each with a view count of 1.
        assertTrue(AppHost.idleUntil(() -> received("UpdateBackSeatMediaViewedStats imageid=4 viewcount=1") == 1, 5000));
        assertEquals(1, received("UpdateBackSeatMediaViewedStats imageid=3 viewcount=1"));
        assertEquals(2, received("UpdateBackSeatMediaViewedStats"));
    }

    @Test
    public void aVideoSentWithoutItsLengthIsKeptAndPlaysDuringATrip() throws Exception {
        startApp();
        // From this point on, the server sends the video without its length, and the app must
        // still store the whole file; the wait here is longer.
        backOffice.videoLengthUnsent = true;
        File videoFile = new File(Environment.getExternalStorageDirectory(), "video1.mp4");
        long videoSize = new File("stubs/backoffice/video1.mp4").length();
        assertTrue(AppHost.idleUntil(() -> videoFile.length() == videoSize, 40000));
        send(2001, TRIP);
        assertTrue(AppHost.idleUntil(((VideoView) AppHost.findView("video_player"))::isPlaying, 20000));
    }

    @Test
    public void withoutACardReaderTheVideoIsSkipped() throws Exception {
        // With this SWIPER_TYPE, the app never downloads the video and skips its turn.
        AppHost.setSettings("SWIPER_TYPE", "PCL");
        startApp();
        send(2001, TRIP);
        assertTrue(AppHost.idleUntil(() -> AppHost.findView("webView").isShown(), 15000));
        // The video's turn comes 10 s after the page's.
        AppHost.idle(15000);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "video1.mp4").exists());
        assertFalse(AppHost.findView("video_player").isShown());
        // The rotation goes on to the image after it.
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '2', 15000));
    }

    @Test
    public void videosNoLongerOnTheServerAreDeleted() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File current = new File(storage, "video1.mp4"), old = new File(storage, "old_clip.mp4");
        // Both files exist before start, and only the one the server no longer lists should be
        // removed.
        Files.write(current.toPath(), new byte[]{1});
        Files.write(old.toPath(), new byte[]{1});
        startApp();
        assertTrue(AppHost.idleUntil(() -> !old.exists(), 10000));
        assertTrue(current.exists());
    }

    @Test
    public void paymentIconsAreAskedForEvery3sUntilTheBackOfficeAnswers() throws Exception {
        int port;
        // Opening and closing a socket on port 0 picks a free port with nothing listening on it,
        // so the app's first requests fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppHost.setSettings("SERVER_URL", "http://127.0.0.1:" + port + "/api");
        HomeFragment home = (controller = AppHost.startMainActivity()).get().homeFragment;
        // Four seconds without a server leave the icon list empty.
        AppHost.idle(4000);
        assertEquals(0, home.paymentIconInfoList.size());
        backOffice = BackOffice.start(port);
        // Once the server starts on that port, the next retry fills the list with six icons.
        assertTrue(AppHost.idleUntil(() -> home.paymentIconInfoList.size() == 6, 6000));
        assertEquals("Cash", home.paymentIconInfoList.get(0).getIconName());
        // Icon links are built from the server's address, here including the chosen port.
        assertEquals("http://127.0.0.1:" + port + "/media/cash.png", home.paymentIconInfoList.get(0).getIconLink());
        // Only one request reaches the server, so no further request is sent once one has been
        // answered.
        assertEquals(1, received("GetPaymentTypeIconLinks"));
    }

    @Test
    public void theWebLinksBannerShowsPreviewsOfThePagesAndOpensThem() throws Exception {
        HomeFragment home = startApp();
        send(2002, "{\"AllowWebLinksBanner\":true}");
        // The pages leave the rotation for the banner, which opens when the passenger taps the screen.
        assertTrue(AppHost.idleUntil(() -> home.mediaInfoList.size() == 3, 10000));
        AppHost.findView("image_view").performClick();
        View banner = AppHost.findView("horizontalScrollView");
        GridView grid = (GridView) AppHost.findView("horizontal_gridView");
        assertTrue(banner.isShown());
        // The grid holds one entry per page, two here.
        assertEquals(2, grid.getAdapter().getCount());
        // Each link gets its page's preview image; the banner hides after 5 s and its toggle opens it again.
        assertTrue(AppHost.idleUntil(() -> String.valueOf(((BottomMediaSlider) grid.getAdapter().getItem(1)).getThumbnailUrl()).endsWith("/media/image2.png"), 10000));
        assertTrue(((BottomMediaSlider) grid.getAdapter().getItem(0)).getThumbnailUrl().endsWith("/media/image1.png"));
        assertTrue(AppHost.idleUntil(() -> !banner.isShown(), 6000));
        AppHost.findView("btnToggleSlider").performClick();
        assertTrue(banner.isShown());
        // Both thumbnails must be drawn in order, picture 1 and then picture 2, once the grid has
        // laid out its two children.
        assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 2 && picture(grid.getChildAt(0).findViewById(R.id.ivThumbnail)) == '1' && picture(grid.getChildAt(1).findViewById(R.id.ivThumbnail)) == '2', 5000));

        // Clicking the second item opens page2.html in the web view.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        WebView webView = (WebView) AppHost.findView("webView");
        assertTrue(webView.isShown());
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/media/page2.html"));
    }

    @Test
    public void aPageOpenedFromTheBannerClosesBackToTheRotation() throws Exception {
        HomeFragment home = startApp();
        send(2002, "{\"AllowWebLinksBanner\":true}");
        assertTrue(AppHost.idleUntil(() -> home.mediaInfoList.size() == 3, 10000));
        AppHost.findView("image_view").performClick();
        GridView grid = (GridView) AppHost.findView("horizontal_gridView");
        // A null view is enough for the item click to open the first page.
        grid.performItemClick(null, 0, 0);
        View webView = AppHost.findView("webView"), close = AppHost.findView("iv_close_WebSite");
        assertTrue(webView.isShown());
        assertFalse(close.isShown());
        // The close button comes 3 s after the page opened.
        assertTrue(AppHost.idleUntil(close::isShown, 5000));
        close.performClick();
        assertFalse(webView.isShown());
        // After the close, the rotation resumes with image 1.
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '1', 5000));
    }

    @Test
    public void thePassengerBrowsesTheImagesWithTheArrows() throws Exception {
        startApp();
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '1', 15000));
        // A tap on the image brings up the arrows.
        AppHost.findView("image_view").performClick();
        View backward = AppHost.findView("btnBackward"), forward = AppHost.findView("btnForward");
        assertTrue(backward.isShown() && forward.isShown());
        forward.performClick();
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '2', 5000));
        backward.performClick();
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '1', 5000));
        forward.performClick();
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '2', 5000));
        // Going forward from image 2 comes back round to image 1.
        forward.performClick();
        assertTrue(AppHost.idleUntil(() -> picture("image_view") == '1', 5000));
        // 10 s after the last tap the arrows go and the rotation goes on.
        assertTrue(AppHost.idleUntil(() -> !forward.isShown(), 12000));
        // The web page showing up proves that the timed rotation has resumed.
        assertTrue(AppHost.idleUntil(() -> AppHost.findView("webView").isShown(), 12000));
    }
}
