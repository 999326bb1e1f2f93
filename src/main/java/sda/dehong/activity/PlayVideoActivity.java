/*
 * Plays the video of a news item above three tabs, each a video list built from the same item. The
 * item comes from the intent; its detail request sets the video URI, and a bus event from a list
 * swaps in a new item, reloads it and starts playback. A repeating runnable moves the seek bar
 * every 100 ms while the video plays, and user drags on the bar seek the video. Registration on
 * the bus in onCreate is undone in onDestroy, so events stop reaching a destroyed screen.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.astuetz.PagerSlidingTabStrip;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.squareup.otto.Subscribe;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.fragment.VideoListFragment;

public class PlayVideoActivity extends ActionBarActivity implements
		View.OnClickListener {
	MyViewPagerAdapter adapter;
	@ViewInject(id = R.id.toolbar)
	Toolbar toolbar;
	@ViewInject(id = R.id.viewpager)
	ViewPager viewPager;
	@ViewInject(id = R.id.indicator)
	PagerSlidingTabStrip indicator;
	@ViewInject(id = R.id.videoView)
	VideoView videoView;
	@ViewInject(id = R.id.btn_play, click = "onClick")
	ImageView btn_play;
	@ViewInject(id = R.id.btn_full, click = "onClick")
	ImageView btn_full;
	@ViewInject(id = R.id.seekbar)
	SeekBar seekBar;
	@ViewInject(id = R.id.pic)
	ImageView pic;
	NewsData newsData;
	DetailData detailData;

	/**
	 * Tab titles, indexed by pager position; the adapter's count of three must match this array's
	 * length.
	 */
	String[] titles = { "相关", "热点", "排行" };
	Context context;
	/**
	 * Controls whether a loaded video starts by itself; false on first open, so the screen waits
	 * for the play button.
	 */
	boolean isPlay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_play_vedio);
		FinalActivity.initInjectedView(this);
		context = this;
		// Registered before any load so a PLAY_VIDEO event can reach this screen while it is
		// alive.
		BusProvider.getInstance().register(this);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		// getExtras() is read without a check, so this screen must be started with a "data" extra.
		newsData = (NewsData) getIntent().getExtras().getSerializable("data");
		setUp();
		loadData();
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * 监听总线上 Post 的事件
	 * 
	 * @param event
	 *            返回的事件
	 */
	@Subscribe
	public void onPostEvent(PostEvent event) {
		LogUtil.Debug("event===" + event.getAction());
		// Only PLAY_VIDEO is handled; every other action is ignored.
		switch (event.getAction()) {
		case ACTION.PLAY_VIDEO:
			// The event object replaces the current item; its thumbnail covers the video until
			// playback starts.
			newsData = (NewsData) event.getObject();
			pic.setVisibility(View.VISIBLE);
			AsynImageUtil.displayImage(pic, newsData.getThumb());
			loadData();
			// Set after loadData returns; the response handler reads it when it runs and then
			// starts the new video.
			isPlay = true;
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_video, menu);
		return true;
	}

	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setDialogMode();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(newsData.getTitle());
		oks.setTitleUrl(newsData.getUrl());
		oks.setText(newsData.getTitle());
		oks.setImageUrl("http://images.example/ic_launcher.png");
		oks.setUrl(newsData.getUrl());
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(newsData.getUrl());

		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_video_share) {
			showShare();
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadData() {
		DataControl.requestNewsDetail(context, 0, newsData.getCatid(),
				newsData.getId(), new DataResponse() {

					@Override
					public void onSucc(Object response) {
						detailData = (DetailData) response;
						AsynImageUtil.displayImage(pic, newsData.getThumb());
						// Setting the URI starts preparing the player; onPrepared then sizes the
						// seek bar.
						videoView.setVideoURI(Uri.parse(detailData
								.getVideourl()));
						if (isPlay) {
							videoView.start();
							pic.setVisibility(View.GONE);
							// Alpha 0 hides the play icon while playing; 255 shows it again on
							// pause.
							btn_play.setAlpha(0);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFail(String error) {
						ToolsUtil.toast(context, error);
					}
				});
	}

	// 播放时每 100ms 刷新进度条
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while the video plays, so pausing or reaching the end stops the
			// loop until it is posted again.
			if (seekBar != null) {
				seekBar.setProgress(videoView.getCurrentPosition());
			}
			if (videoView.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 100);
			}
		}
	};

	private void setUp() {
		indicator.setShouldExpand(true);
		adapter = new MyViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		indicator.setViewPager(viewPager);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The bar's maximum is the duration in milliseconds, so progress and seekTo use
				// the same unit.
				seekBar.setMax(videoView.getDuration());
				seekBar.postDelayed(progressUpdater, 100);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek; progress set by the updater also fires this
				// callback and must not seek back.
				if (fromUser) {
					videoView.seekTo(progress);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_play:
			if (videoView.isPlaying()) {
				videoView.pause();
				btn_play.setAlpha(255);
				seekBar.setVisibility(View.VISIBLE);
			} else {
				videoView.start();
				// The progress timer stopped while the video was not playing; it runs again.
				seekBar.removeCallbacks(progressUpdater);
				seekBar.postDelayed(progressUpdater, 100);
				pic.setVisibility(View.GONE);
				btn_play.setAlpha(0);
			}
			break;
		case R.id.btn_full:
			Intent intent = new Intent(context, VideoFullActivity.class);
			intent.putExtra("data", detailData);
			intent.putExtra("newdata", newsData);
			// Passes the current position in milliseconds so the full-screen player can continue
			// from it.
			intent.putExtra("index", videoView.getCurrentPosition());
			btn_play.setAlpha(255);
			startActivityForResult(intent, 100);
			AsynImageUtil.displayImage(pic, newsData.getThumb());
			// The thumbnail covers the small player while the full-screen screen is in front.
			pic.setVisibility(View.VISIBLE);
			break;
		}
	}

	private class MyViewPagerAdapter extends FragmentStatePagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// All three tabs get the same fragment type with the same item; only the tab title
			// differs.
			switch (position) {
			case 0:
				fragment = new VideoListFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", newsData);
				fragment.setArguments(bundle);
				break;
			case 1:
				fragment = new VideoListFragment();
				Bundle bundle2 = new Bundle();
				bundle2.putSerializable("data", newsData);
				fragment.setArguments(bundle2);
				break;
			case 2:
				fragment = new VideoListFragment();
				Bundle bundle3 = new Bundle();
				bundle3.putSerializable("data", newsData);
				fragment.setArguments(bundle3);
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
