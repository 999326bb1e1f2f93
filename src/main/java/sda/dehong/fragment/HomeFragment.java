/*
 * Builds a home screen with an auto-advancing advert pager and three rows of category cells. When
 * the activity is created, it wires the pager and starts a timer that advances the page every
 * three seconds. It then fills the pager and rows from the local FinalDb cache and requests
 * adverts of type 2 and categories of types 3, 4 and 5. Each successful response replaces what is
 * on screen and writes the fresh records back to the cache. Taps on the pager or on a cell start
 * an activity chosen from the entry's type, a, catid or linkurl fields.
 */
package sda.dehong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.AdvData;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.ChildViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.BroadCastActivity;
import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.NewsBasesActivity;
import sda.dehong.activity.NewsListActivity;
import sda.dehong.activity.NewsPicActivity;
import sda.dehong.activity.NewsVideoActivity;
import sda.dehong.activity.TopicActivity;
import sda.dehong.activity.WebVeiwActivity;

public class HomeFragment extends Fragment {
	/**
	 * Injected fields stay null until initInjectedView runs in onCreateView.
	 */
	@ViewInject(id = R.id.title_area)
	LinearLayout title_area;
	@ViewInject(id = R.id.viewpager)
	ChildViewPager viewPager;
	@ViewInject(id = R.id.indicator)
	CirclePageIndicator indicator;
	@ViewInject(id = R.id.area_1)
	LinearLayout area_1;
	@ViewInject(id = R.id.area_2)
	LinearLayout area_2;
	@ViewInject(id = R.id.area_3)
	LinearLayout area_3;
	/**
	 * Created in setUp; readCache and loadData call notifyDataSetChanged on it, so setUp has to
	 * run before either.
	 */
	MyPagerAdapter myPagerAdapter;
	/**
	 * Display width minus the width reported for title_area; each row divides this evenly among
	 * its cells.
	 */
	int screenWidth;
	/**
	 * Recreated by every pageSwitcher call and cancelled in onDestroyView and onDestroy.
	 */
	Timer timer;
	/**
	 * Holds the adverts behind the pager: its size is the page count, and the single-touch handler
	 * indexes it by the current page.
	 */
	List<AdvData> advlist = new ArrayList<AdvData>();
	/**
	 * Page views in advert order, read by instantiateItem, so it must hold as many entries as
	 * advlist.
	 */
	List pagerViews = new ArrayList();
	List<CatData> part_1_list = new ArrayList<CatData>();
	List<CatData> part_2_list = new ArrayList<CatData>();
	List<CatData> part_3_list = new ArrayList<CatData>();
	/**
	 * What row 3 shows and what its click listeners index: up to three type-5 entries followed by
	 * one added entry titled 更多.
	 */
	List<CatData> part_3_list_tem = new ArrayList<CatData>();
	FinalDb CatInfo;
	FinalDb AdvInfo;
	/**
	 * Next page index the timer moves to; it starts at 1 because page 0 is already showing when
	 * the first tick fires.
	 */
	int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps these lists and the timer across configuration changes,
		// while onCreateView and onActivityCreated run again for each new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);
		// Must run before any injected field is touched.
		FinalActivity.initInjectedView(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setUp comes first because readCache and loadData both notify the adapter it creates.
		setUp();
		CatInfo = FinalDb.create(getActivity());
		AdvInfo = FinalDb.create(getActivity());
		screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels
				- ToolsUtil.getViewMeasuredWidth(title_area);
		// Cached data goes on screen before the network answers; each success callback in loadData
		// removes the cached cells before adding fresh ones.
		readCache();
		loadData();
	}

	/**
	 * Rebuilds the pager pages and the three category rows from the database, creating the same
	 * cells that loadData later replaces.
	 */
	private void readCache() {
		// The check counts stored adverts of any type, but only adv_type 2 rows are loaded into
		// the pager.
		if (AdvInfo.findAll(AdvData.class).size() > 0) {
			advlist = AdvInfo
					.findAllByWhere(AdvData.class, "adv_type = '2'");
			// the kept fragment may still hold the pages built for the previous activity
			pagerViews.clear();
			for (int i = 0; i < advlist.size(); i++) {
				final AdvData data = advlist.get(i);
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.view_pager_adv, null);
				ImageView pager = (ImageView) view.findViewById(R.id.pager);
				TextView title = (TextView) view.findViewById(R.id.title);
				AsynImageUtil.display(pager, data.getImageurl());
				title.setText(data.getTitle());
				pagerViews.add(view);
			}
			// getItemPosition returns POSITION_NONE, so this makes the pager rebuild every page
			// from pagerViews.
			myPagerAdapter.notifyDataSetChanged();
		}
		// The rows are built only when some category is cached; otherwise they stay empty until
		// loadData succeeds.
		if (CatInfo.findAll(CatData.class).size() > 0) {
			part_1_list = CatInfo.findAllByWhere(CatData.class,
					"cat_type ='3'");
			// Caps the row at four cells: with 6 cached type-3 entries, 4 cells are each
			// screenWidth / 4 wide. With 0 entries the loop never runs, so no division by zero
			// happens.
			int size = 0;
			if (part_1_list.size() > 4) {
				size = 4;
			} else {
				size = part_1_list.size();
			}
			for (int i = 0; i < size; i++) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.view_part_cell, null);
				ImageView cat_icon = (ImageView) view.findViewById(R.id.pic);
				RelativeLayout content = (RelativeLayout) view
						.findViewById(R.id.content);
				TextView title = (TextView) view.findViewById(R.id.title);
				CatData data = part_1_list.get(i);
				MyClick click = new MyClick(part_1_list, i);
				content.setOnClickListener(click);
				AsynImageUtil.display(cat_icon, data.getImageurl());
				title.setText(data.getTitle());
				view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / size,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				area_1.addView(view);
			}
			part_2_list = CatInfo.findAllByWhere(CatData.class,
					"cat_type = '4'");
			int size2 = 0;
			if (part_2_list.size() > 4) {
				size2 = 4;
			} else {
				size2 = part_2_list.size();
			}
			for (int i = 0; i < size2; i++) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.view_part_cell, null);
				ImageView cat_icon = (ImageView) view.findViewById(R.id.pic);
				TextView title = (TextView) view.findViewById(R.id.title);
				RelativeLayout content = (RelativeLayout) view
						.findViewById(R.id.content);
				CatData data = part_2_list.get(i);
				MyClick click = new MyClick(part_2_list, i);
				content.setOnClickListener(click);
				AsynImageUtil.display(cat_icon, data.getImageurl());
				title.setText(data.getTitle());
				view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / size2,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				area_2.addView(view);
			}
			part_3_list = CatInfo.findAllByWhere(CatData.class,
					"cat_type = '5'");
			// Cleared first because the retained list would otherwise keep entries from an earlier
			// build.
			part_3_list_tem.clear();
			// With 5 entries, the row shows the first 3 plus 更多, which makes 4 cells; with 2
			// entries, it shows both plus 更多, which makes 3. Row 3 therefore always ends with the
			// 更多 entry and never has zero cells.
			if (part_3_list.size() > 3) {
				for (int i = 0; i < 3; i++) {
					CatData data = part_3_list.get(i);
					part_3_list_tem.add(data);
				}
				// Type classdata with linkurl SubActivity sends a click on this entry to
				// HomeActivity's pager instead of a new activity.
				CatData data = new CatData();
				data.setType("classdata");
				data.setImageurl(getActivity().getResources().getString(
						R.string.ic_more_url));
				data.setLinkurl("SubActivity");
				data.setTitle("更多");
				data.setCat_type("5");
				part_3_list_tem.add(data);
			}else{
				part_3_list.size();
				part_3_list_tem.addAll(part_3_list);
				CatData data = new CatData();
				data.setType("classdata");
				data.setImageurl(getActivity().getResources().getString(
						R.string.ic_more_url));
				data.setLinkurl("SubActivity");
				data.setTitle("更多");
				data.setCat_type("5");
				part_3_list_tem.add(data);
			}
			for (int i = 0; i < part_3_list_tem.size(); i++) {
				LogUtil.Debug("add view==="+i);
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.view_part_cell, null);
				ImageView cat_icon = (ImageView) view.findViewById(R.id.pic);
				TextView title = (TextView) view.findViewById(R.id.title);
				RelativeLayout content = (RelativeLayout) view
						.findViewById(R.id.content);
				CatData data = part_3_list_tem.get(i);
				MyClick click = new MyClick(part_3_list_tem, i);
				content.setOnClickListener(click);
				AsynImageUtil.display(cat_icon, data.getImageurl());
				title.setText(data.getTitle());
				// Width is shared by all cells, 更多 included: with 3 cells, each is screenWidth /
				// 3.
				view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth
						/ part_3_list_tem.size(), RelativeLayout.LayoutParams.MATCH_PARENT));
				area_3.addView(view);
			}
		}
	}

	/**
	 * Sends four requests, one for adverts and one per category type, and handles each result in
	 * its own callback. Every onFail is empty, so a failed request leaves the cached content on
	 * screen.
	 */
	private void loadData() {
		DataControl.requestAdv(this.getActivity(), "2", new DataResponse() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSucc(Object response) {
				advlist = (List<AdvData>) response;
				// When any type-2 advert is stored, every AdvData row is deleted, whatever its
				// type, so the cache then holds only the adverts saved below.
				if (AdvInfo.findAllByWhere(AdvData.class, "adv_type = '2'")
						.size() > 0) {
					AdvInfo.deleteAll(AdvData.class);
				}
				// drop the pages built from the cache before rebuilding them
				pagerViews.clear();
				for (int i = 0; i < advlist.size(); i++) {
					final AdvData data = advlist.get(i);
					// The advert is saved before its page view is built.
					AdvInfo.save(data);
					try {
						View view = getActivity().getLayoutInflater().inflate(
								R.layout.view_pager_adv, null);
						ImageView pager = (ImageView) view
								.findViewById(R.id.pager);
						TextView title = (TextView) view
								.findViewById(R.id.title);
						AsynImageUtil.display(pager, data.getImageurl());
						title.setText(data.getTitle());
						pagerViews.add(view);
					} catch (Exception ex) {

					}
				}
				// Redraws the pager with the new pages; POSITION_NONE makes it drop every old
				// page.
				myPagerAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFail(String response) {

			}
		});
		DataControl.requestCatInfo(getActivity(), "3", new DataResponse() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSucc(Object response) {
				// Removes the cells readCache added so the row holds only this response.
				area_1.removeAllViews();
				part_1_list = (List<CatData>) response;
				// Upserts each entry: a row matching cat_type 3 and the entry's id is updated, and
				// otherwise the entry is inserted. The id is quoted through sqlLiteral.
				for (CatData data : part_1_list) {
					if (CatInfo.findAllByWhere(CatData.class,
							"cat_type = '3' AND id = " + sqlLiteral(data.getId())).size() > 0) {
						CatInfo.update(data, "cat_type = '3' AND id = "
								+ sqlLiteral(data.getId()));
					} else {
						CatInfo.save(data);
					}
				}
				int size = 0;
				// Same cap as readCache: with exactly 4 entries, size is 4 and each cell is
				// screenWidth / 4.
				if (part_1_list.size() >= 4) {
					size = 4;
				} else {
					size = part_1_list.size();
				}
				ToolsUtil.getViewMeasuredHeight(area_1);
				for (int i = 0; i < size; i++) {
					try {
						View view = getActivity().getLayoutInflater()
								.inflate(R.layout.view_part_cell, null);
						ImageView cat_icon = (ImageView) view
								.findViewById(R.id.pic);
						TextView title = (TextView) view
								.findViewById(R.id.title);
						RelativeLayout content = (RelativeLayout) view
								.findViewById(R.id.content);
						CatData data = part_1_list.get(i);
						// The listener keeps this list object, so later reassigning part_1_list
						// does not change what an existing cell opens.
						MyClick click = new MyClick(part_1_list, i);
						content.setOnClickListener(click);
						AsynImageUtil.display(cat_icon, data.getImageurl());
						title.setText(data.getTitle());
						view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth
								/ size, RelativeLayout.LayoutParams.MATCH_PARENT));
						area_1.addView(view);
					} catch (Exception ex) {

					}
				}
			}

			@Override
			public void onFail(String response) {

			}
		});
		DataControl.requestCatInfo(getActivity(), "4", new DataResponse() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSucc(Object response) {
				// Clears the cached type-4 cells before the new ones are added.
				area_2.removeAllViews();
				part_2_list = (List<CatData>) response;

				// Same upsert as for type 3, keyed on cat_type 4 and id.
				for (CatData data : part_2_list) {
					if (CatInfo.findAllByWhere(CatData.class,
							"cat_type = '4' AND id = " + sqlLiteral(data.getId())).size() > 0) {
						CatInfo.update(data, "cat_type = '4' AND id = "
								+ sqlLiteral(data.getId()));
					} else {
						CatInfo.save(data);
					}
				}
				int size = 0;
				// At most four cells; with 3 entries, each of the 3 cells is screenWidth / 3 wide.
				if (part_2_list.size() > 4) {
					size = 4;
				} else {
					size = part_2_list.size();
				}
				for (int i = 0; i < size; i++) {
					try {
						View view = getActivity().getLayoutInflater()
								.inflate(R.layout.view_part_cell, null);
						ImageView cat_icon = (ImageView) view
								.findViewById(R.id.pic);
						TextView title = (TextView) view
								.findViewById(R.id.title);
						RelativeLayout content = (RelativeLayout) view
								.findViewById(R.id.content);
						CatData data = part_2_list.get(i);
						MyClick click = new MyClick(part_2_list, i);
						content.setOnClickListener(click);
						AsynImageUtil.display(cat_icon, data.getImageurl());
						title.setText(data.getTitle());
						view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth
								/ size, RelativeLayout.LayoutParams.MATCH_PARENT));
						area_2.addView(view);
					} catch (Exception ex) {

					}
				}
			}

			@Override
			public void onFail(String response) {

			}
		});

		DataControl.requestCatInfo(getActivity(), "5", new DataResponse() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSucc(Object response) {
				area_3.removeAllViews();
				part_3_list = (List<CatData>) response;

				area_3.removeAllViews();
				// Emptied before refilling; existing row-3 listeners hold this same list, so they
				// now read the new entries.
				part_3_list_tem.clear();
				// Same upsert, keyed on cat_type 5 and id.
				for (CatData data : part_3_list) {
					if (CatInfo.findAllByWhere(CatData.class,
							"cat_type = '5' AND id = " + sqlLiteral(data.getId())).size() > 0) {
						CatInfo.update(data, "cat_type = '5' AND id = "
								+ sqlLiteral(data.getId()));
					} else {
						CatInfo.save(data);
					}
				}
				// Cell count: 4 when the list is cut to three entries plus 更多, otherwise the entry
				// count plus one (2 entries give 3 cells).
				int size = 0;
				if (part_3_list.size() > 3) {
					for (int i = 0; i < 3; i++) {
						CatData data = part_3_list.get(i);
						part_3_list_tem.add(data);
					}

					CatData data = new CatData();
					data.setType("classdata");
					// If the resource lookup throws, the 更多 entry is still added, only without an
					// image URL.
					try {
						data.setImageurl(getActivity().getResources()
.getString(
								R.string.ic_more_url));
					} catch (Exception ex) {

					}
					data.setLinkurl("SubActivity");
					data.setTitle("更多");
					data.setCat_type("5");
					part_3_list_tem.add(data);
					size = 4;
				} else {
					part_3_list.size();
					part_3_list_tem.addAll(part_3_list);
					CatData data = new CatData();
					data.setType("classdata");
					try {
						data.setImageurl(getActivity().getResources()
.getString(
								R.string.ic_more_url));

					} catch (Exception ex) {

					}
					data.setLinkurl("SubActivity");
					data.setTitle("更多");
					data.setCat_type("5");
					part_3_list_tem.add(data);
					size = part_3_list_tem.size();
				}
				for (int i = 0; i < size; i++) {
					try {
						View view = getActivity().getLayoutInflater()
								.inflate(R.layout.view_part_cell, null);
						ImageView cat_icon = (ImageView) view
								.findViewById(R.id.pic);
						TextView title = (TextView) view
								.findViewById(R.id.title);
						RelativeLayout content = (RelativeLayout) view
								.findViewById(R.id.content);
						CatData data = part_3_list_tem.get(i);
						MyClick click = new MyClick(part_3_list_tem, i);
						content.setOnClickListener(click);
						AsynImageUtil.display(cat_icon, data.getImageurl());
						title.setText(data.getTitle());
						view.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth
								/ size, RelativeLayout.LayoutParams.MATCH_PARENT));
						area_3.addView(view);
					} catch (Exception ex) {

					}
				}
			}

			@Override
			public void onFail(String response) {

			}
		});

	}

	/**
	 * Quotes a value for the where clauses above: the text from String.valueOf is wrapped in
	 * single quotes, and any single quote inside is doubled. For example, ab'c becomes 'ab''c',
	 * and a null value becomes 'null'.
	 */
	private static String sqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Runs on every onActivityCreated: it binds a new adapter and indicator to the freshly
	 * inflated pager and starts a new page timer.
	 */
	private void setUp() {
		myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		indicator.setViewPager(viewPager);
		// Fixes the pager height at 200 dp, converted to pixels for this display.
		viewPager.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, ToolsUtil.dip2px(
						getActivity(), 200.0F)));
		// Starts a timer that advances the page every three seconds.
		pageSwitcher(3);
		viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

			@Override
			public void onSingleTouch() {
				// The pager position is used directly as an index into advlist, so this relies on
				// both lists lining up. With no advert (none cached, none loaded) nothing opens.
				if (advlist.isEmpty()) {
					return;
				}
				final AdvData data = advlist.get(viewPager.getCurrentItem());
				// Adverts of type otherlinks open their link URL. Any other advert opens a news
				// page of type SITE_NEWS when a is show, and LIFE_LISTS otherwise; both carry a
				// NewsData built from the advert's catid and info id.
				if (data.getType().equals("otherlinks")) {
					Intent intent = new Intent(getActivity(),
							WebVeiwActivity.class);
					intent.putExtra("type", ACTION.LINK);
					intent.putExtra("title", data.getTitle());
					intent.putExtra("url", data.getLinkurl());
					startActivity(intent);
				} else {
					if (data.getA().equals("show")) {
						Intent intent = new Intent(getActivity(),
								WebVeiwActivity.class);
						intent.putExtra("type", ACTION.SITE_NEWS);
						NewsData ndata = new NewsData();
						ndata.setCatid(data.getCatid());
						ndata.setId(data.getInfoid());
						intent.putExtra("data", ndata);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								WebVeiwActivity.class);
						intent.putExtra("type", ACTION.LIFE_LISTS);
						NewsData ndata = new NewsData();
						ndata.setCatid(data.getCatid());
						ndata.setId(data.getInfoid());
						intent.putExtra("data", ndata);
						startActivity(intent);
					}

				}

			}
		});
	}

	/**
	 * Runs on the Timer's background thread and posts each page change to the UI thread, where the
	 * pager may be touched.
	 */
	class RemindTask extends TimerTask {
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// With 3 pages, ticks show pages 1 and 2, then page reaches 3, which is
					// greater than 2, so the pager returns to page 0 and page resets to 1. With no
					// pages, every tick sets page 0.
					if (page > pagerViews.size() - 1) {
						page = 1;
						viewPager.setCurrentItem(0);
					} else {
						viewPager.setCurrentItem(page++);
					}

				}
			});
		}
	};

	/**
	 * The first tick runs at once (delay 0), and later ticks run at a fixed rate of seconds × 1000
	 * ms, so 3 gives 3000 ms.
	 */
	public void pageSwitcher(int seconds) {
		this.timer = new Timer();
		this.timer
				.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
	}

	/**
	 * Serves the prebuilt views in pagerViews as pages, using each view itself as its page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count comes from advlist while the views come from pagerViews, so both lists
			// must be the same length.
			return advlist.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// every page is made again from pagerViews when the adverts change
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches only its own view, the object instantiateItem returned.
			return (view == object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ChildViewPager) container).addView((View) pagerViews
					.get(position));
			// The returned view is the key that isViewFromObject and destroyItem receive later.
			return pagerViews.get(position);
		}

		/**
		 * Removes the page view the pager passed in.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ChildViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Click listener for one category cell: it keeps the row's list and the cell's index and looks
	 * up the entry only when clicked.
	 */
	private class MyClick implements View.OnClickListener {
		List<CatData> list = new ArrayList<CatData>();
		int index = 0;

		public MyClick(List<CatData> list, int index) {
			this.index = index;
			this.list = list;
		}

		@Override
		public void onClick(View v) {
			// The entry is read at click time, so for row 3 it reflects the latest refill of
			// part_3_list_tem.
			CatData data = list.get(index);
			LogUtil.Debug("type===" + data.getType() + "==" + data.getA()
					+ "==" + data.getCatid());
			// For websiteinfo entries with a set to lists, catid 6, 8 and 10 open list, picture
			// and video screens, and any other catid opens NewsBasesActivity. With a set to
			// lifelists, NewsBasesActivity opens in LIFE_LISTS mode. Any other a value does
			// nothing.
			if (data.getType().equals("websiteinfo")) {
				if (data.getA().equals("lists")) {
					if (data.getCatid().equals("6")) {
						Intent intent = new Intent(getActivity(),
								NewsListActivity.class);
						intent.putExtra("type", ACTION.NEWS);
						intent.putExtra("data", data);
						intent.putExtra("catid", data.getCatid());
						startActivity(intent);
					} else if (data.getCatid().equals("8")) {
						Intent intent = new Intent(getActivity(),
								NewsPicActivity.class);
						intent.putExtra("type", ACTION.PIC_NEWS);

						intent.putExtra("data", data);
						intent.putExtra("catid", data.getCatid());
						startActivity(intent);
					} else if (data.getCatid().equals("10")) {
						Intent intent = new Intent(getActivity(),
								NewsVideoActivity.class);
						intent.putExtra("type", ACTION.VIDEO);
						intent.putExtra("data", data);
						intent.putExtra("catid", data.getCatid());
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								NewsBasesActivity.class);
						intent.putExtra("type", ACTION.NEWS);
						intent.putExtra("data", data);
						intent.putExtra("catid", data.getCatid());
						startActivity(intent);
					}
				} else {
					if (data.getA().equals("lifelists")) {
						Intent intent = new Intent(getActivity(),
								NewsBasesActivity.class);
						intent.putExtra("type", ACTION.LIFE_LISTS);
						intent.putExtra("data", data);
						intent.putExtra("catid", data.getCatid());
						startActivity(intent);
					}
				}
			} else if (data.getType().equals("otherlinks")) {
				// Opens the entry's link URL in WebVeiwActivity, showing the entry's title.
				Intent intent = new Intent(getActivity(), WebVeiwActivity.class);
				intent.putExtra("type", ACTION.LINK);
				intent.putExtra("title", data.getTitle());
				intent.putExtra("url", data.getLinkurl());
				startActivity(intent);
			} else if (data.getType().equals("classdata")) {
				if (data.getLinkurl().equals("SubActivity")) {
					// Switches the host HomeActivity's pager, reached through its static
					// _instance, to page index 1.
					HomeActivity._instance.viewpager.setCurrentItem(1);
				} else {
					// The linkurl values zhanbolei and zhuantilei open BroadCastActivity and
					// TopicActivity.
					if (data.getLinkurl().equals("zhanbolei")) {
						startActivity(new Intent(getActivity(),BroadCastActivity.class));
					} else {
						if (data.getLinkurl().equals("zhuantilei")) {
							startActivity(new Intent(getActivity(),TopicActivity.class));
						}
					}
				}

			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The kept fragment outlives its activity: setUp starts a new page switcher for the next one.
		this.timer.cancel();
	}

	@Override
	public void onDestroy() {
		// Cancels again when the fragment itself goes away; a Timer that is already cancelled
		// ignores further cancel calls.
		super.onDestroy();
		this.timer.cancel();
	}

}
