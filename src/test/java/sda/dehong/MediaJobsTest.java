/*
 * Covers the picture article, the photo viewer, saving a picture, the video page and full-screen
 * video. Each screen is opened with real list data: news(catid) fetches a category's list through
 * DataControl.requestNewsList and passes its first NewsData as the "data" extra. openPic uses
 * category 15 and openVideo category 17. Video state is read through Robolectric's
 * ShadowVideoView, while prepare() and playThenSeek() fire the prepared callback and advance the
 * main looper's clock so the seek bar's timed updates run.
 */
package sda.dehong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.LikeData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.view.HackyViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import sda.dehong.activity.Pic_NewsDetailActivity;
import sda.dehong.activity.PhotoViewActivity;
import sda.dehong.activity.PlayVideoActivity;
import sda.dehong.activity.VideoFullActivity;

import uk.co.senab.photoview.PhotoView;

/** Picture article, image viewer, saving a picture, video page, full-screen video. */
public class MediaJobsTest extends PortalTest {

    @Test
    public void pictureArticle_showsPagesAndTexts_likeFavouriteShare() {
        Pic_NewsDetailActivity a = openPic();
        // The picture article from category 15 has two pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("拍摄地点/本地日报", text(a, R.id.subtitle));
        assertEquals("作  者/摄影甲", text(a, R.id.author));
        assertEquals("风光图片第1组的正文。", text(a, R.id.content).trim());

        a.findViewById(R.id.item_like).performClick();
        // The like shows its toast and makes the counter visible.
        waitFor(() -> "+1".equals(ShadowToast.getTextOfLatestToast()) && a.findViewById(R.id.chan_count).getVisibility() == View.VISIBLE);
        // The like is stored once under this newsid, built from catid 15 and id 21, the same ids
        // the share text ends with.
        assertEquals(1, FinalDb.create(a).findAllByWhere(LikeData.class, "newsid ='content_15-21-1'").size());

        // Favouriting needs a logged-in user, so login comes after the like.
        login();
        a.findViewById(R.id.item_add).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.item_share).performClick();
        // Sharing starts a chooser, and the send Intent travels inside it as EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("风光图片第1组", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("&catid=15&id=21"));
    }

    @Test
    public void tapPicture_opensPhotoViewWithAllPictures() {
        pages(openPic()).get(0).performClick();
        Intent next = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        PhotoViewActivity v = start(PhotoViewActivity.class, next);
        HackyViewPager pager = v.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer builds its pages later, so this waits until the first child is a PhotoView.
        waitFor(() -> pager.getChildCount() > 0 && pager.getChildAt(0) instanceof PhotoView);
    }

    @Test
    public void tapSecondPicture_photoViewOpensAtIt() {
        pages(openPic()).get(1).performClick();
        PhotoViewActivity v = start(PhotoViewActivity.class, nextStarted());
        // Tapping page 1 opens the viewer at index 1.
        assertEquals(1, ((HackyViewPager) v.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void longPressPicture_savesItUnderSdcard() throws Exception {
        File dir = new File("/sdcard/DHW");
        // Records whether /sdcard and /sdcard/DHW existed, so cleanup removes only what this test
        // created.
        boolean had = dir.getParentFile().exists(), hadDir = dir.exists();
        pages(openPic()).get(0).performLongClick();
        String toast = waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("已经保存")
                ? ShadowToast.getTextOfLatestToast() : null);
        // The toast's first four characters are the fixed prefix checked above, so the rest is the
        // saved file's path.
        File saved = new File(toast.substring(4));
        try {
            assertEquals(dir, saved.getParentFile());
            // The saved bytes must equal the portal's image file exactly.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portal/files/pic1.png")), Files.readAllBytes(saved.toPath()));
        } finally {
            saved.delete();
            if (!hadDir) dir.delete();
            if (!had) dir.getParentFile().delete();
        }
    }

    @Test
    public void playVideo_playPause_tapRelatedReloadsAndPlays() {
        ActivityController<PlayVideoActivity> closed = Robolectric.buildActivity(PlayVideoActivity.class, videoIntent()).setup();
        closed.get().findViewById(R.id.btn_play).performClick(); // its thumbnail hidden while it plays
        closed.pause().stop().destroy();
        PlayVideoActivity a = openVideo();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        View pic = a.findViewById(R.id.pic);
        assertEquals(View.VISIBLE, pic.getVisibility()); // the thumbnail until play
        a.findViewById(R.id.btn_play).performClick();
        // btn_play toggles: the first tap starts and hides the thumbnail, the second pauses.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, pic.getVisibility());
        a.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // The related list is the ListView inside the pager whose adapter holds three items.
        ListView related = waitFor(() -> {
            for (ListView l : all(a.findViewById(R.id.viewpager), ListView.class))
                if (l.getAdapter() != null && l.getAdapter().getCount() == 3) return l;
            return null;
        });
        assertEquals("新闻视频第2段", ((NewsData) related.getAdapter().getItem(1)).getTitle());
        // Choosing the second related item shows the thumbnail again, then the new video starts
        // and hides it.
        related.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertEquals(View.GONE, closed.get().findViewById(R.id.pic).getVisibility()); // a closed page takes no taps
        waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START && pic.getVisibility() == View.GONE);
    }

    @Test
    public void fullScreen_startedForResultWithDetailNewsAndPosition() {
        PlayVideoActivity a = openVideo();
        a.findViewById(R.id.btn_full).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The full-screen page is started for a result with request code 100.
        assertEquals(100, r.requestCode);
        assertEquals(VideoFullActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("新闻视频第1段", ((DetailData) r.intent.getSerializableExtra("data")).getTitle());
        assertEquals("27", ((NewsData) r.intent.getSerializableExtra("newdata")).getId());
        assertTrue(r.intent.hasExtra("index"));

        VideoFullActivity full = start(VideoFullActivity.class, r.intent);
        ShadowVideoView video = shadowOf((VideoView) full.findViewById(R.id.videoView));
        assertTrue(video.getVideoURIString().endsWith("/files/video.mp4"));
        // Unlike the page, full screen starts playing on its own.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        full.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void seekBarFollowsPlayAfterLoadOrPause() {
        PlayVideoActivity a = openVideo();
        prepare(a); // the video waits for the play button
        playThenSeek(a, 5000);
        a.findViewById(R.id.btn_full).performClick();
        VideoFullActivity full = start(VideoFullActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
        prepare(full); // it plays at once
        full.findViewById(R.id.btn_play).performClick(); // pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Playing again after the pause and seeking to 8 s must move the bar there too.
        playThenSeek(full, 8000); // it had started at 5 s
    }

    /** The media is ready: its duration is known and the prepared callback runs, then a moment passes. */
    static void prepare(Activity a) {
        ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.videoView));
        // A duration of 60 s keeps the 5 s and 8 s seek targets inside the video.
        v.setDuration(60000);
        v.getOnPreparedListener().onPrepared(null);
        // The 300 ms let the looper run the updates posted after preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps play; once the video has moved on to ms, the seek bar shows it. */
    static void playThenSeek(Activity a, int ms) {
        a.findViewById(R.id.btn_play).performClick();
        ((VideoView) a.findViewById(R.id.videoView)).seekTo(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The progress equals ms exactly, so the bar counts in milliseconds.
        assertEquals(ms, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    /** The first item of a category's list, as the list screens pass it on. */
    static NewsData news(String catid) {
        List<NewsData> l = new ArrayList<>();
        // onFail records nothing, so a failed request leaves waitFor to time out.
        DataControl.requestNewsList(RuntimeEnvironment.getApplication(), 0, catid, 1, "", new DataResponse() {
            public void onSucc(Object o) {
                l.addAll((List<NewsData>) o);
            }

            public void onFail(String e) {
            }
        });
        return waitFor(() -> l.isEmpty() ? null : l.get(0));
    }

    static Pic_NewsDetailActivity openPic() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Pic_NewsDetailActivity.class).putExtra("data", news("15"));
        Pic_NewsDetailActivity a = start(Pic_NewsDetailActivity.class, i);
        // Waits until the title is set and the pager has built image pages.
        waitFor(() -> "风光图片第1组".equals(text(a, R.id.title)) && pages(a).size() > 0);
        return a;
    }

    static Intent videoIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("data", news("17"));
    }

    static PlayVideoActivity openVideo() {
        PlayVideoActivity a = start(PlayVideoActivity.class, videoIntent());
        VideoView v = a.findViewById(R.id.videoView);
        waitFor(() -> shadowOf(v).getVideoURIString() != null && shadowOf(v).getVideoURIString().endsWith("/files/video.mp4"));
        return a;
    }

    static List<ImageView> pages(Pic_NewsDetailActivity a) {
        // Every ImageView below the pager, parents before children, so page 0's image comes first.
        return all(a.findViewById(R.id.viewpager), ImageView.class);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
