/*
 * Shows the current user's comments in a paged list and, on tap, opens the linked page in
 * WebVeiwActivity according to the comment id's prefix. onActivityCreated calls setUp, then calls
 * refreshData if Utils.getCurrentUser returns a user, or sets the footer to TheEnd if it does not.
 * A scroll to the bottom calls loadMoreData, which appends page+1. As in the collection list, the
 * LoadingFooter state decides whether another page may be requested, and the adapter reads the
 * list field directly.
 */
package sda.dehong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.ScrollDetectableListView;
import com.gardevex.frame.view.pulltorefresh.LoadingFooter;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.WebVeiwActivity;

public class MyCommentListFragment extends Fragment{
	MyAdapter adapter;

	@ViewInject(id = R.id.pull_listview)
	ScrollDetectableListView listView;

	/**
	 * refreshData sends this value as it stands, and loadMoreData asks for page+1.
	 */
	int page=1;//当前页
	LoadingFooter mLoadingFooter;
	
	List<CommentData> list = new ArrayList<CommentData>();
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_listview, null);
		FinalActivity.initInjectedView(this, view);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLoadingFooter = new LoadingFooter(getActivity());
		
		setUp();
		if(Utils.getCurrentUser(getActivity())!=null){
			refreshData(); //首次加载数据
		}else {
			// With no user, TheEnd keeps the scroll listener from ever requesting a page.
			mLoadingFooter.setState(LoadingFooter.State.TheEnd);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The user is checked again after returning from another activity, since a login may have
		// happened there.
		if(Utils.getCurrentUser(getActivity())!=null){
			refreshData();
		}else {
			mLoadingFooter.setState(LoadingFooter.State.TheEnd);
		}
	}
	
	/**
	 * 刷新进来的数据
	 * */
	private void refreshData(){
		final UserData userData = new UserData();
		if(Utils.getCurrentUser(getActivity())!=null){
			UserData currentUser = Utils.getCurrentUser(getActivity());
			// On success, list is replaced by the response. The footer is set to TheEnd only for a
			// page of fewer than 10 comments; otherwise its state is left as it was.
			DataControl.requestMyCommentList(getActivity(), currentUser.getUserid(), page, new DataResponse() {

				@Override
				public void onSucc(Object response) {
					list = (List<CommentData>) response;
					adapter.notifyDataSetChanged();

					if (!(list.size() >= 10)) {
						mLoadingFooter.setState(LoadingFooter.State.TheEnd);
					}
				}

				// A failed refresh leaves the list and the footer state as they were and shows
				// the message.
				@Override
				public void onFail(String error) {
					ToolsUtil.toast(getActivity(), error);
				}
			});
		}
	}
	
	private void setUp() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// Same gesture handling as the collection list: a downward drag shows top_content, and any
		// other release hides it.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						startY = event.getRawY();

						break;
					case MotionEvent.ACTION_UP:


						curY = event.getRawY();
						if(curY>startY){

							UserCenterFragment._instance.top_content.setVisibility(View.VISIBLE);

						}else{
							Animation anim = new TranslateAnimation(
									Animation.RELATIVE_TO_PARENT,0,
									Animation.RELATIVE_TO_PARENT,0,
									Animation.RELATIVE_TO_PARENT,0,
									Animation.RELATIVE_TO_PARENT,(float)-1);
							anim.setDuration(200);
							anim.setFillAfter(true);
							UserCenterFragment._instance.top_content.setVisibility(View.GONE);
						}

						break;

					default:
						break;
				}

				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
				if (mLoadingFooter.getState() == LoadingFooter.State.Loading
						|| mLoadingFooter.getState() == LoadingFooter.State.TheEnd) {

					return;
				}

				// Triggers only at the bottom of a list with a full page of 10 comments or more;
				// Loading is set first to block repeated calls.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount
						&& totalItemCount != 0
						&& totalItemCount != listView.getHeaderViewsCount() + listView.getFooterViewsCount()
						&& adapter.getCount()>=10) {
					mLoadingFooter.setState(LoadingFooter.State.Loading);
					loadMoreData();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row without data returns null and is ignored.
				CommentData data = (CommentData) parent.getItemAtPosition(position);
				if(data!=null){
					// The comment id is read with the same prefix rules as the collection list.
					// For example, "yp_12-34" gives catid "12" and newsid "34", and "content_5-77"
					// gives "5" and "77". The text after the prefix needs at least one '-'.
					if(data.getCommentid().startsWith("yp")){
						//外链
						String ids = data.getCommentid().substring(3);
						String[] results = ids.split("-");
						Intent intent = new Intent(getActivity(), WebVeiwActivity.class);
						intent.putExtra("type", ACTION.LIFE_LISTS_FAV);
						intent.putExtra("catid", results[0]);
						intent.putExtra("newsid", results[1]);
						startActivity(intent);
					}else if(data.getCommentid().startsWith("content")){
						//内容
						String ids = data.getCommentid().substring(8);
						String[] results = ids.split("-");

						LogUtil.Debug("str=="+results[0]+"=="+results[1]);

						Intent intent = new Intent(getActivity(), WebVeiwActivity.class);
						intent.putExtra("type", ACTION.NEWS_FAV);
						intent.putExtra("catid", results[0]);
						intent.putExtra("newsid", results[1]);
						startActivity(intent);
					}

				}
			}
		});
	}
	
	int lastUpdateNum;
	private void loadMoreData(){
		// The user is looked up again here; this call is reached only from the scroll listener
		// while the footer is Idle.
		DataControl.requestMyCommentList(getActivity(), Utils.getCurrentUser(getActivity()).getUserid(), page+1, new DataResponse() {

			@Override
			public void onSucc(Object response) {
				List<CommentData> addlist = (List<CommentData>) response;
				// Items are appended, and page moves up only for a non-empty page, so an empty
				// reply keeps the page number and ends paging.
				list.addAll(addlist);
				lastUpdateNum = addlist.size();
				if (lastUpdateNum > 0) {
					page++; //获取成功，页码++
				}
				if(addlist.size()>0){
					mLoadingFooter.setState(LoadingFooter.State.Idle, 300);
				}else{
					mLoadingFooter.setState(LoadingFooter.State.TheEnd);
				}
				adapter.notifyDataSetChanged();
			}

			// On failure the footer goes back to Idle, so the next scroll to the bottom asks again.
			@Override
			public void onFail(String error) {
				mLoadingFooter.setState(LoadingFooter.State.Idle);
				ToolsUtil.toast(getActivity(), error);
			}
		});
	}
	
	/**
	 * Each row is bound from list by position; the item id is the position.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			CommentData data = list.get(i);
			BaseAdapterHelper helper =  BaseAdapterHelper.get(getActivity(), convertView, viewGroup, R.layout.listview_style_comment);
			
			helper.setText(R.id.user_name, data.getUsername());
			helper.setText(R.id.content, data.getContent());
			// The creation time is formatted by Utils.convertDate before display.
			helper.setText(R.id.time, Utils.convertDate(data.getCreat_at()));
			ImageView pic = helper.getView(R.id.user_icon);
			AsynImageUtil.display(pic, data.getAvatar());
			
			return helper.getView();
		}
	}
	/**
	 * startY is set on press and compared with curY on release.
	 */
	float startY;
	float curY;
}
