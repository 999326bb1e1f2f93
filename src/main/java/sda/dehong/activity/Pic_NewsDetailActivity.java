/*
 * Shows a picture news item: the item passed in the intent is fetched in full, each picture URL in
 * its JSON list becomes a page in a swipeable gallery, and the text fields fill the views below
 * it. The gallery's page list and the parsed JSON array are filled in the same order, so a page's
 * position is also its index in the array; tapping a page opens a viewer on that index and a long
 * press downloads that picture. Favourite, like, share and comment actions all build the same
 * "content_" key from the item's category and id.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.LikeData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.FileUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import sda.dehong.R;

public class Pic_NewsDetailActivity extends ActionBarActivity implements
		View.OnClickListener {
	/**
	 * Pages of the gallery, one ImageView per picture; filled only by the detail response and read
	 * by the adapter.
	 */
	List pagers = new ArrayList();
	MyPagerAdapter adapter;
	private static final String savePath = "/sdcard/";
	@ViewInject(id = R.id.viewpager)
	ViewPager viewPager;
	@ViewInject(id = R.id.indicator)
	CirclePageIndicator indicator;
	@ViewInject(id = R.id.toolbar)
	Toolbar toolbar;
	@ViewInject(id = R.id.title)
	TextView title;
	@ViewInject(id = R.id.subtitle)
	TextView subtitle;
	@ViewInject(id = R.id.author)
	TextView author;
	@ViewInject(id = R.id.content)
	TextView content;
	@ViewInject(id = R.id.item_share, click = "onClick")
	RelativeLayout item_share;
	@ViewInject(id = R.id.item_add, click = "onClick")
	RelativeLayout item_add;
	@ViewInject(id = R.id.item_like, click = "onClick")
	RelativeLayout item_like;
	@ViewInject(id = R.id.btn_review, click = "onClick")
	Button btn_review;
	@ViewInject(id = R.id.chan_count)
	TextView tv_chan;

	NewsData data;
	DetailData detailData;
	Context context;
	UserData userData;
	/**
	 * Local database of liked item keys, used so one device can like an item only once.
	 */
	FinalDb likeInfo;
	/**
	 * Parsed picture list; its index i matches page i of pagers, and the page click handlers read
	 * it by position.
	 */
	JSONArray jsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_pic_news_detail);
		FinalActivity.initInjectedView(this);
		context = this;
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
		likeInfo = FinalDb.create(context);
		// The adapter must be attached before the request starts, since the response adds pages
		// and notifies it.
		setUp();
		getIntentExtra(getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getIntentExtra(Intent intent) {
		// A missing "data" extra yields null and the call below throws; the exception is swallowed
		// and the screen stays empty.
		try {
			data = (NewsData) intent.getSerializableExtra("data");
			RequestNews(data.getCatid(), data.getId());
		} catch (Exception e) {
		}
	}

	private void RequestNews(String catid, String id) {
		DataControl.requestNewsDetail(context, ACTION.PIC_NEWS, catid, id,
				new DataResponse() {

					@Override
					public void onSucc(Object response) {
						detailData = (DetailData) response;
						// Each array element needs a "url" key; with no picture list the gallery
						// stays empty but the text is still filled.
						if (!ToolsUtil.isEmpty(detailData.getPictureurl())) {
							jsonArray = JSON.parseArray(detailData
									.getPictureurl());
							for (int i = 0; i < jsonArray.size(); i++) {
								ImageView imageView = new ImageView(context);
								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								AsynImageUtil.display(imageView, jsonArray
										.getJSONObject(i).getString("url"));
								pagers.add(imageView);
								// Notifying after each add lets the pager and circle indicator
								// pick up the page count as it grows.
								adapter.notifyDataSetChanged();
							}
						}
						loadChan();
						title.setText(detailData.getTitle());
						subtitle.setText("拍摄地点" + "/"
								+ detailData.getCopyfrom());
						author.setText("作  者" + "/" + detailData.getAuthor());
						content.setBackgroundColor(Color.TRANSPARENT);
						// setBackgroundColor gives the view a colour drawable, so getBackground is
						// not null here.
						content.getBackground().setAlpha(2);

						// The body arrives as HTML and is rendered as styled text.
						content.setText(Html.fromHtml(detailData.getContent()));
					}

					@Override
					public void onFail(String error) {
					}
				});
	}

	private void setUp() {
		adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		indicator.setViewPager(viewPager);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_add:
			// A logged-in user is required to add a favourite; otherwise a dialog offers to open
			// the login screen.
			if (Utils.getCurrentUser(context) != null) {
				userData = Utils.getCurrentUser(context);
				addFavList();
			} else {
				new AlertDialog.Builder(context)
						.setTitle("提示")
						.setMessage("请先登录后，再执行操作")
						.setPositiveButton("登录",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										startActivity(new Intent(context,
												LoginActivity.class));
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
			break;
		case R.id.item_share:
			showShare();
			break;
		case R.id.item_like:
			addLike();
			break;
		case R.id.btn_review:
			Intent intent = new Intent(context, CommentListActivity.class);
			intent.putExtra("type", 0);
			// The comment list gets the full detail object, so this button works only after the
			// detail request has succeeded.
			intent.putExtra("data", detailData);
			startActivity(intent);
			break;
		}
	}

	private void loadChan() {
		// Builds the like-count key, e.g. catid "5" and id "12" give "content_5-12-1"; the same
		// form is used for favourites and likes.
		String id = "content_" + data.getCatid() + "-" + data.getId() + "-1";
		DataControl.getChanCounts(context, id, new DataResponse() {

			@Override
			public void onSucc(Object response) {
				// A count of "0" leaves the counter as it is, so it is shown only once the item
				// has at least one like.
				if (!response.toString().equals("0")) {
					tv_chan.setVisibility(View.VISIBLE);
					tv_chan.setText(response.toString());
				}
			}

			@Override
			public void onFail(String error) {
			}
		});
	}

	/**
	 * Success is silent; only a failure message is shown to the user.
	 */
	private void addFavList() {
		String id = "content_" + data.getCatid() + "-" + data.getId() + "-1";
		DataControl.CollectionManager(context, ACTION.ADD_FAV,
				userData.getUserid(), id, data.getTitle(), data.getUrl(), 0,
				new DataResponse() {

					@Override
					public void onSucc(Object response) {
					}

					@Override
					public void onFail(String error) {
						ToolsUtil.toast(context, error);
					}
				});
	}

	private void addLike() {
		final String id = "content_" + data.getCatid() + "-" + data.getId()
				+ "-1";
		// Single quotes in the key are doubled so it stays one quoted literal in the where clause.
		if (likeInfo.findAllByWhere(LikeData.class,
				"newsid ='" + id.replace("'", "''") + "'").size() > 0) {
			ToolsUtil.toast(context, "已经顶过");
		} else {
			// The like is stored locally only after the server accepts it, then the count is
			// reloaded to show the new total.
			DataControl.addChan(context, id, new DataResponse() {

				@Override
				public void onSucc(Object response) {
					LikeData likeData = new LikeData();
					likeData.setNewsid(id);
					likeInfo.save(likeData);
					ToolsUtil.toast(context, "+1");
					loadChan();
				}

				@Override
				public void onFail(String error) {
				}
			});
		}
	}

	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setDialogMode();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(data.getTitle());
		oks.setTitleUrl(data.getUrl());
		oks.setText(data.getTitle());

		oks.setImageUrl("http://images.example/ic_launcher.png");
		oks.setUrl(data.getUrl());
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(data.getUrl());

		// 启动分享GUI
		oks.show(this);
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the ImageViews themselves, so instantiateItem returns the view and
			// identity comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			((ViewPager) container).addView((View) pagers.get(position));
			View view = (View) pagers.get(position);
			// Listeners capture the page position, which indexes jsonArray as well as pagers.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.Debug(jsonArray.getJSONObject(position).getString(
							"url"));
					Intent intent = new Intent(context,
							PhotoViewActivity.class);
					// The viewer receives the whole list as a JSON string plus the start index, so
					// it can page through every picture.
					intent.putExtra("jsonArray", jsonArray.toString());
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					String url = jsonArray.getJSONObject(position).getString(
							"url");
					DownPic(url);
					return true;
				}
			});
			return pagers.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) pagers.get(position));
			((ViewPager) container).removeView((View) object);
		}
	}

	private void DownPic(String url) {
		LogUtil.Debug("url===" + url);
		Date date = new Date();
		// The file name is the current time in milliseconds, e.g. a time value of 1234 gives
		// "1234.jpg" under the save folder, so each save gets a new name.
		final String filePath = savePath + FileUtil.SaveFolder + "/"
				+ date.getTime() + ".jpg";
		FinalHttp fh = new FinalHttp();
		fh.download(url, filePath, new AjaxCallBack<File>() {

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				// The message shows the full path the picture was saved to.
				ToolsUtil.toast(context, "已经保存" + filePath);
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A failed download is only logged; the user sees no message.
				LogUtil.Debug("error===" + strMsg);
			}

		});

	}
}
