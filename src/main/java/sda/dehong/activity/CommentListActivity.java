/*
 * Lists the comments on the item described by the intent's DetailData, loads further pages as the
 * user scrolls, and lets a logged-in user post a new comment. The intent's type and DetailData
 * decide both the id used for posting and the list request. page and list are shared by
 * refreshData, which resets to page 1 and replaces the list, and loadMoreData, which appends the
 * next page. The footer state controls paging: Idle lets a scroll start a load, while Loading and
 * TheEnd block it. Posting goes through a full-screen popup and, on success, reloads from page 1.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.StringUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.pulltorefresh.LoadingFooter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

/**
 * Acts as its own click listener; the injection on btn_comment routes that button's taps to
 * onClick below.
 */
public class CommentListActivity extends ActionBarActivity implements View.OnClickListener {
    CommentAdapter adapter;
    @ViewInject(id = R.id.bottom)
    RelativeLayout bottom;
    @ViewInject(click = "onClick", id = R.id.btn_commnet)
    Button btn_comment;
    /**
     * Key sent when posting, built in readExtras from type, catid and id; it stays null if
     * building it fails.
     */
    String commentid;
    String content;
    Context context;
    DetailData detailData;

    EditText et;
    /**
     * Size of the most recent page fetched by loadMoreData; it decides whether page advances.
     */
    int lastUpdateNum;

    @ViewInject(id = R.id.pull_listview)
    ListView lv;
    LoadingFooter mLoadingFooter;
    PopupWindow mPopupWindow;
    @ViewInject(id = R.id.refreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    /**
     * Screen mode taken from the intent's type extra, 0 when absent; it is passed to each list
     * request and chooses the commentid prefix.
     */
    int type;
    UserData userData;
    FinalDb userInfo;
    /**
     * Last page loaded; refreshData resets it to 1 and loadMoreData requests page + 1.
     */
    int page = 1;
    List<CommentData> list = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        FinalActivity.initInjectedView(this);
        this.context = this;
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Local database holding the logged-in user; its first UserData row, if any, is taken as
        // the current user.
        this.userInfo = FinalDb.create(this.context);
        this.mLoadingFooter = new LoadingFooter(this.context);
        // Added before setUp sets the adapter, which older ListView versions require.
        this.lv.addFooterView(this.mLoadingFooter.getView());
        if (this.userInfo.findAll(UserData.class).size() > 0) {
            this.userData = this.userInfo.findAll(UserData.class).get(0);
        }
        readExtras(getIntent());
        this.detailData = (DetailData) getIntent().getSerializableExtra("data");
        setUp();
        // Any exception while starting the first request, such as one from a missing DetailData,
        // is swallowed, leaving the list empty.
        try {
            refreshData();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds commentid as prefix_catid-id-1, where the prefix is yp for LIFE_LISTS and content
     * otherwise; for example, catid 5 and id 12 give content_5-12-1. If the intent carries no
     * DetailData, the exception is caught and commentid stays null.
     */
    private void readExtras(Intent intent) {
        // The intent must carry at least one extra; otherwise getExtras() is null and this line
        // throws before the try below.
        this.type = intent.getExtras().getInt("type");
        this.detailData = (DetailData) getIntent().getSerializableExtra("data");
        try {
            switch (this.type) {
                case ACTION.LIFE_LISTS:
                    this.commentid = "yp_" + this.detailData.getCatid() + "-" + this.detailData.getId() + "-1";
                    return;
                default:
                    this.commentid = "content_" + this.detailData.getCatid() + "-" + this.detailData.getId() + "-1";
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads from page 1 and replaces the list. Fewer than 10 results set the footer to TheEnd,
     * so 7 comments end paging. Exactly 10 leave it Idle, and scrolling then asks for page 2.
     */
    private void refreshData() {
        this.page = 1;
        DataControl.requestCommentList(this.context, this.type, this.detailData.getCatid(), this.detailData.getId(), this.page, new DataResponse() {
            @Override
            public void onSucc(Object data) {
                CommentListActivity.this.swipeRefreshLayout.setRefreshing(false);
                CommentListActivity.this.list = (List) data;
                CommentListActivity.this.adapter.notifyDataSetChanged();
                if (CommentListActivity.this.list.size() < 10) {
                    CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                } else {
                    CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.Idle);
                }
            }

            @Override
            public void onFail(String result) {
                CommentListActivity.this.swipeRefreshLayout.setRefreshing(false);
                ToolsUtil.toast(CommentListActivity.this.context, result);
                // A failed refresh also turns off scroll loading until a later successful refresh
                // sets Idle.
                CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.TheEnd);
            }
        });
    }

    /**
     * Builds a new full-screen reply popup on each call and points et at its input field, so
     * popupInputMethodWindow must run after this.
     */
    private void popReply() {
        View view = getLayoutInflater().inflate(R.layout.pop_reply, null);
        this.et = (EditText) view.findViewById(R.id.et_input);
        view.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CommentListActivity.this.mPopupWindow.dismiss();
            }
        });
        Button btn_release = (Button) view.findViewById(R.id.btn_release);
        btn_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = CommentListActivity.this.et.getText().toString();
                // Empty input shows a message box and keeps the popup open; nothing is sent.
                if (StringUtil.isEmpty(content)) {
                    ToolsUtil.msgbox(CommentListActivity.this.context, "评论内容不能为空!");
                } else {
                    // The popup closes once the comment is posted, so a failed post keeps the text.
                    CommentListActivity.this.SendComment(content, CommentListActivity.this.mPopupWindow);
                }
            }
        });
        // Made focusable so the EditText inside can take keyboard input.
        this.mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.mPopupWindow.setTouchable(true);
        this.mPopupWindow.setFocusable(true);
        this.mPopupWindow.setOutsideTouchable(false);
        this.mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Resizes the popup window when the keyboard opens, instead of letting the keyboard cover
        // it.
        this.mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.mPopupWindow.showAtLocation(this.bottom, Gravity.TOP, 0, 0);
        this.mPopupWindow.update();
    }

    /**
     * Posts content under commentid as the current user. On success the popup closes and the list
     * reloads from page 1, so the new comment can appear. On failure only a toast is shown. A null
     * userData throws inside the try, and nothing is sent.
     */
    private void SendComment(String content, final PopupWindow pop) {
        try {
            DataControl.postCommentInfo(this.context, this.commentid, this.userData.getUserid(), content, new DataResponse() {
                @Override
                public void onSucc(Object data) {
                    String result = (String) data;
                    pop.dismiss();
                    // The toast shows the text returned by the server.
                    ToolsUtil.toast(CommentListActivity.this.context, data.toString());
                    CommentListActivity.this.refreshData();
                }

                @Override
                public void onFail(String result) {
                    ToolsUtil.toast(CommentListActivity.this.context, result);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Wires the adapter, pull-to-refresh and scroll-to-end loading. It must run before
     * refreshData, whose callbacks use the adapter.
     */
    private void setUp() {
        this.adapter = new CommentAdapter();
        this.lv.setAdapter(this.adapter);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CommentListActivity.this.refreshData();
            }
        });
        this.lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when not already loading or finished, the last row is visible,
                // real items exist beyond header and footer, and the adapter holds at least 10
                // comments.
                if (CommentListActivity.this.mLoadingFooter.getState() != LoadingFooter.State.Loading && CommentListActivity.this.mLoadingFooter.getState() != LoadingFooter.State.TheEnd && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0 && totalItemCount != CommentListActivity.this.lv.getHeaderViewsCount() + CommentListActivity.this.lv.getFooterViewsCount() && CommentListActivity.this.adapter.getCount() >= 10) {
                    // Switching to Loading before the request makes the repeated onScroll calls
                    // skip this branch, so duplicate loads are not started.
                    CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.Loading);
                    CommentListActivity.this.loadMoreData();
                }
            }
        });
    }

    /**
     * Fetches page + 1 and appends it, advancing page only when the result is non-empty. After
     * page 1, a page of 4 items moves page to 2. An empty page leaves page unchanged and stops
     * paging with TheEnd.
     */
    private void loadMoreData() {
        DataControl.requestCommentList(this.context, this.type, this.detailData.getCatid(), this.detailData.getId(), this.page + 1, new DataResponse() {
            @Override
            public void onSucc(Object data) {
                List<CommentData> nextPage = (List) data;
                // Appending in place keeps the earlier pages, and the adapter reads this field
                // directly.
                CommentListActivity.this.list.addAll(nextPage);
                CommentListActivity.this.lastUpdateNum = nextPage.size();
                if (CommentListActivity.this.lastUpdateNum > 0) {
                    CommentListActivity.this.page++;
                }
                if (nextPage.size() > 0) {
                    CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.Idle, 300L);
                } else {
                    CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                }
                CommentListActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String result) {
                ToolsUtil.toast(CommentListActivity.this.context, result);
                // A failure (or an empty next page) ends paging, as in refreshData.
                CommentListActivity.this.mLoadingFooter.setState(LoadingFooter.State.TheEnd);
            }
        });
    }

    /**
     * Only the comment button is handled. Login is judged by whether any UserData row is stored,
     * and that row is reloaded so the post uses the latest user.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commnet:
                if (this.userInfo.findAll(UserData.class).size() > 0) {
                    this.userData = this.userInfo.findAll(UserData.class).get(0);
                    // popReply must come first, because popupInputMethodWindow writes to the et it
                    // creates.
                    popReply();
                    popupInputMethodWindow("");
                    return;
                }
                // Without a stored user, a dialog offers to open LoginActivity; the negative
                // button only closes the dialog.
                new AlertDialog.Builder(this.context).setTitle("提示").setMessage("请先登录后，再执行操作").setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommentListActivity.this.startActivity(new Intent(CommentListActivity.this.context, LoginActivity.class));
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                return;
            default:
                return;
        }
    }

    /**
     * Sets the input text and toggles the soft keyboard after 80 ms, giving the popup just shown
     * time to attach. toggleSoftInput hides the keyboard instead if it is already showing.
     */
    private void popupInputMethodWindow(final String content) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommentListActivity.this.et.setText(content);
                ((InputMethodManager) CommentListActivity.this.et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 80L);
    }

    /**
     * One row per comment. The list field is read on every call, so replacing it or appending to
     * it needs only notifyDataSetChanged.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return CommentListActivity.this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return CommentListActivity.this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentData data = CommentListActivity.this.list.get(position);
            // BaseAdapterHelper can hand back a recycled row, so every view below is set on every
            // call.
            BaseAdapterHelper helper = BaseAdapterHelper.get(CommentListActivity.this.context, convertView, parent, R.layout.listview_style_comment);
            helper.setText(R.id.user_name, data.getUsername());
            // The time is cleared when creat_at is empty, so a recycled row shows no stale date.
            if (!ToolsUtil.isEmpty(data.getCreat_at())) {
                helper.setText(R.id.time, Utils.convertDate(data.getCreat_at()));
            } else {
                helper.setText(R.id.time, "");
            }
            helper.setText(R.id.content, data.getContent());
            CircleImageView user_icon = (CircleImageView) helper.getView(R.id.user_icon);
            AsynImageUtil.displayImage(user_icon, data.getAvatar());
            return helper.getView();
        }
    }
}
