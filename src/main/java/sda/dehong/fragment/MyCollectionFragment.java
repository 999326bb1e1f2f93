/*
 * Shows the stored user's collection entries in a paged list, opens an entry in WebVeiwActivity on
 * tap and deletes it after a long-press confirmation. onActivityCreated builds the footer, calls
 * setUp to wire the adapter and listeners, then loads page 1 through refreshData only if a
 * UserData row is stored. Scrolling to the bottom calls loadMoreData, which appends the next page,
 * and a confirmed delete calls deleteCollection, which reloads page 1. The LoadingFooter state is
 * shared by all of these: Loading and TheEnd block new page requests, and Idle allows the next
 * one. The adapter reads the list field on every call, so each handler changes list and then calls
 * notifyDataSetChanged.
 */
package sda.dehong.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CollectionData;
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
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.WebVeiwActivity;

/**
 * 我的收藏
 * */
public class MyCollectionFragment extends Fragment{
	/**
	 * Created in setUp; its getCount and getView read the list field, so it follows whichever list
	 * object the field holds at the time.
	 */
	MyListAdapter adapter;
	
	/**
	 * Local database handle; the first stored UserData row is taken as the logged-in user.
	 */
	FinalDb userInfo;
	
	/**
	 * Set only when a stored user exists; refreshData, loadMoreData and deleteCollection all read
	 * its user id.
	 */
	UserData userData;
	
	@ViewInject(id = R.id.pull_listview)
	ScrollDetectableListView listView;
	
	/**
	 * Page number of the last page merged into list; refreshData starts again from page 1 and
	 * loadMoreData asks for page+1.
	 */
	int page=1;//当前页
	/**
	 * Its state gates paging: the scroll listener requests nothing while it is Loading or TheEnd.
	 */
	LoadingFooter mLoadingFooter;
	
	/**
	 * refreshData replaces this list with the response, and loadMoreData appends to it.
	 */
	List<CollectionData> list = new ArrayList<CollectionData>();
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_pull_listview, null);
		// Fills the @ViewInject fields from the inflated view; listView must be set here before
		// setUp runs.
		FinalActivity.initInjectedView(this, view);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built before setUp because the scroll listener reads its state on every scroll.
		mLoadingFooter = new LoadingFooter(getActivity());
		
		setUp();
		userInfo = FinalDb.create(getActivity());
		// With no stored user, no footer is added and nothing is requested, so the list stays
		// empty.
		if(userInfo.findAll(UserData.class).size()>0){
			listView.addFooterView(mLoadingFooter.getView());//加入加载
			userData = userInfo.findAll(UserData.class).get(0);
			refreshData();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-reads the stored user so a login made in the launched activity takes effect, then
		// reloads from page 1.
		userInfo = FinalDb.create(getActivity());
		if(userInfo.findAll(UserData.class).size()>0){
			userData = userInfo.findAll(UserData.class).get(0);
			refreshData();
		}
	}
	
	/**
	 * 刷新进来的数据
	 * */
	private void refreshData(){
		// The request passes the user id and page 1, with the other three arguments null.
		DataControl.CollectionManager(getActivity(), ACTION.MY_COLLECTION,
				userData.getUserid(),
				null,
				null,
				null,
				1,
				new DataResponse() {
			
			@Override
			public void onSucc(Object response) {
				// Resetting to 1 makes the next loadMoreData ask for page 2.
				page = 1;
				// Swaps in the response object itself; the adapter sees it because it reads the
				// field.
				list = (List<CollectionData>) response;
				adapter.notifyDataSetChanged();
				
				LogUtil.Debug("Logutl===" + list.size());
				
				// A page with fewer than 10 items is taken as the last one, which stops the scroll
				// listener from requesting more; a full page lets it page on again.
				if (!(list.size() >= 10)) {
					mLoadingFooter.setState(LoadingFooter.State.TheEnd);
				}else{
					mLoadingFooter.setState(LoadingFooter.State.Idle);
				}
			}

			@Override
			public void onFail(String error) {
				LogUtil.Debug("Logutl===" + list.size());
				// an empty first page: nothing is left to show
				list.clear();
				adapter.notifyDataSetChanged();
				mLoadingFooter.setState(LoadingFooter.State.TheEnd);
				if(!ToolsUtil.isEmpty(error)){
					ToolsUtil.toast(getActivity(), error);
				}
			}
		});
	}
	
	private void setUp() {
		adapter = new MyListAdapter();
		listView.setAdapter(adapter);
		// Compares the raw Y of the press and the release: a downward drag (for example 400 to
		// 520) shows top_content, and any other release, a plain tap included, hides it. Returning
		// false lets the list scroll and handle clicks as usual.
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
		// onScroll fires many times during a scroll, so the footer state check is what keeps a
		// single request in flight.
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

				// Loads only when the last row is visible, the list holds real rows beyond headers
				// and footers, and the adapter holds at least a full page of 10 items.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount
						&& totalItemCount != 0
						&& totalItemCount != listView.getHeaderViewsCount() + listView.getFooterViewsCount()
						&& adapter.getCount()>=10) {
					// Loading is set before the request, so later onScroll calls return early
					// until the response sets Idle or TheEnd.
					mLoadingFooter.setState(LoadingFooter.State.Loading);
					loadMoreData();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The footer was added with addFooterView(View), which gives it null data, so
				// tapping the footer yields null here and does nothing.
				CollectionData data = (CollectionData) parent.getItemAtPosition(position);
				if(data!=null){
					// The id after the prefix must contain at least one '-'. For example,
					// "yp_12-34" becomes "12-34" and then catid "12" and newsid "34", because
					// substring(3) drops the two-letter prefix and the character after it. Ids
					// with other prefixes open nothing.
					if(data.getFid().startsWith("yp")){
						//外链
						String ids = data.getFid().substring(3);
						String[] results = ids.split("-");
						Intent intent = new Intent(getActivity(), WebVeiwActivity.class);
						intent.putExtra("type", ACTION.LIFE_LISTS_FAV);
						intent.putExtra("catid", results[0]);
						intent.putExtra("newsid", results[1]);
						startActivity(intent);
					}else if(data.getFid().startsWith("content")){
						//内容
						String ids = data.getFid().substring(8);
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
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A null item, such as the footer, returns false, so no dialog is shown.
				final CollectionData data = (CollectionData) parent.getItemAtPosition(position);
				if (data == null) {
					return false;
				}
				
				// Only the positive button deletes the entry; the negative button just closes the
				// dialog.
				new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("是否该条删除收藏")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCollection(data);
                    }
                })

                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                   }
                })

                .create().show();
				// Handled, so the press does not also count as a tap that opens the item.
				return true;
			}
		});
	}
	
	/**
	 * 删除收藏
	 * */
	private void deleteCollection(CollectionData data){
		// Sends the item id with page 0; on success page 1 is fetched again so the removed entry
		// disappears.
		DataControl.CollectionManager(getActivity(), ACTION.DELETE_COLLECTION,
				userData.getUserid(),
				data.getId(),
				null,
				null,
				0,
				new DataResponse() {
			
			@Override
			public void onSucc(Object response) {
				// The list is fetched again from page 1, and the server's response text is shown
				// as a toast.
				refreshData();
				ToolsUtil.toast(getActivity(), response.toString());
			}

			@Override
			public void onFail(String error) {
				ToolsUtil.toast(getActivity(), error);
			}
		});
	}
	
	/**
	 * Size of the last page that loadMoreData appended.
	 */
	int lastUpdateNum;
	private void loadMoreData(){
		// page is not changed until a page arrives with items, so a failed request asks for the
		// same page again.
		DataControl.CollectionManager(getActivity(), ACTION.MY_COLLECTION,
				userData.getUserid(),
				null,
				null,
				null,
				page+1,
				new DataResponse() {
			
			@Override
			public void onSucc(Object response) {
				List<CollectionData> addlist = (List<CollectionData>) response;
				// Appends the new items, and page moves up only when items arrived. For example,
				// page 2 plus 10 items becomes page 3, so the next call asks for page 4.
				list.addAll(addlist);
				lastUpdateNum = addlist.size();
				if (lastUpdateNum > 0) {
					page++; //获取成功，页码++
				}
				// An empty page ends paging. A page with items sets the footer to Idle, passing
				// 300 as the second argument.
				if(addlist.size()>0){
					mLoadingFooter.setState(LoadingFooter.State.Idle, 300);
				}else{
					mLoadingFooter.setState(LoadingFooter.State.TheEnd);
				}
				adapter.notifyDataSetChanged();
			}

			// An empty page arrives here with an empty message and ends paging; a failed request
			// puts the footer back to Idle, so the next scroll to the bottom asks again.
			@Override
			public void onFail(String error) {
				if(ToolsUtil.isEmpty(error)){
					mLoadingFooter.setState(LoadingFooter.State.TheEnd);
				}else{
					mLoadingFooter.setState(LoadingFooter.State.Idle);
					ToolsUtil.toast(getActivity(), error);
				}
			}
		});
	}

	/**
	 * Adapter positions are indexes into list; the footer is not among them.
	 */
	private class MyListAdapter extends BaseAdapter{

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
			// The item id is simply the position.
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			CollectionData data = list.get(i);
			// The helper is given the recycled convertView together with the row layout id.
			BaseAdapterHelper helper =  BaseAdapterHelper.get(getActivity(), convertView, viewGroup, R.layout.listview_style_news);
			helper.setText(R.id.title, data.getTitle());
			helper.setText(R.id.subtitle, data.getDescription());
			ImageView pic = helper.getView(R.id.pic);
			AsynImageUtil.displayImage(pic, data.getThumb());
			return helper.getView();
		}
	}


	int down = 0;
	int up =0;
	
	/**获取当前listView的滚动y*/
	public int getScrollY() {
		View c = listView.getChildAt(0);

		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int top = c.getTop();
		return -top + firstVisiblePosition * c.getHeight();
	}

	/**
	 * startY is recorded on ACTION_DOWN and compared with curY on ACTION_UP.
	 */
	float startY;
	float curY;
}
