/*
 * Plays one video full screen, starting at a given position, with a thumbnail and spinner over it
 * until the player is prepared. The video URL, thumbnail and start position come from the
 * launching intent's extras. A self-reposting runnable copies the playback position into the seek
 * bar every 100 ms while the video plays. Dragging the bar seeks the video, and the play button
 * toggles between pause and resume.
 */
package sda.dehong.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.util.AsynImageUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class VideoFullActivity extends ActionBarActivity implements View.OnClickListener {

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(click= "onClick",id = R.id.btn_play)
    ImageView btn_play;
    @ViewInject(id = R.id.videoView)
    VideoView videoView;
    @ViewInject(id = R.id.seekbar)
    SeekBar seekBar;
    @ViewInject(id = R.id.pic)
    ImageView pic;
    @ViewInject(id = R.id.progressBar)
    ProgressBar progressBar;

    Context context;
    DetailData detailData;
    NewsData newsData;
    /**
     * Start position in milliseconds, passed to seekTo; getInt yields 0 when the "index" extra is
     * absent, so playback then starts at the beginning.
     */
    int index;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        FinalActivity.initInjectedView(this);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // setUp dereferences both of these objects, so the intent must carry "data" and "newdata"
        // extras.
        detailData = (DetailData) getIntent().getExtras().getSerializable("data");
        newsData = (NewsData) getIntent().getExtras().getSerializable("newdata");
        index =  getIntent().getExtras().getInt("index");
        getSupportActionBar().setTitle(" ");
        setUp();
    }


    /**
     * Reposts itself only while the video is playing, so one post keeps it running until a pause
     * or the end of the video stops it.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                // The bar's max is the duration in milliseconds, so the raw position is the
                // progress value; for example, 45000 ms sets progress 45000.
                seekBar.setProgress(videoView.getCurrentPosition());
            }

            if (videoView.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 100);
            }
        }
    };

    private void setUp(){
        // The thumbnail covers the video area until onPrepared hides it.
        AsynImageUtil.displayImage(pic, newsData.getThumb());
        videoView.setVideoURI(Uri.parse(detailData.getVideourl()));
        videoView.start();
        // Alpha 0 hides the play button while it still receives clicks, so tapping the invisible
        // button pauses playback.
        btn_play.setAlpha(0);
        // Seeks before preparation has finished; an index of 30000 asks playback to begin at 30
        // seconds.
        videoView.seekTo(index);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {


            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only the prepared player knows the duration, so the bar's range is set here and
                // the progress polling starts here.
                seekBar.setMax(videoView.getDuration());
                seekBar.postDelayed(progressUpdater, 100);
                progressBar.setVisibility(View.GONE);
                pic.setVisibility(View.GONE);

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The poller's own setProgress calls also reach this callback; without the check,
                // every tick would seek the video to where it already is.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {


            @Override
            public void onCompletion(MediaPlayer mp) {


            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:


                if (videoView.isPlaying()) {
                    videoView.pause();
                    // setAlpha(int) takes 0 to 255, so 255 makes the button fully visible again
                    // while paused.
                    btn_play.setAlpha(255);
                    seekBar.setVisibility(View.VISIBLE);

                } else {
                    videoView.start();
                    // The poller stopped at the pause; it runs again while playing.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 100);
                    pic.setVisibility(View.GONE);
                    btn_play.setAlpha(0);

                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
