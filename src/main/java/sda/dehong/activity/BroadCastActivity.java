/*
 * Shows the entries that DataControl.requestCatInfo returns for id 10 as a two-column grid built
 * on a ListView, and opens another screen when a cell is tapped. onCreate injects the views and
 * sets up the toolbar with an up arrow. setUp then builds the adapter and pull-to-refresh before
 * the first request is made. refreshData swaps each new result into the list field, and the
 * adapter reads that field in pairs on every call. Taps are routed by each entry's type, a and
 * catid fields to WebVeiwActivity or NewsBaseActivity with a matching ACTION mode.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class BroadCastActivity extends ActionBarActivity {
    MyListAdpater adpater;
    Context context;
    @ViewInject(id = R.id.listview)
    ListView listView;
    @ViewInject(id = R.id.swipelayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    /**
     * Starts empty, so the grid shows no rows until the first request succeeds.
     */
    List<CatData> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        this.context = this;
        // setUp must run before refreshData, because the response callback calls
        // notifyDataSetChanged on the adapter that setUp creates.
        setUp();
        refreshData();
    }

    /**
     * Requests the entries for id 10 and stops the refresh spinner whether the request succeeds or
     * fails.
     */
    private void refreshData() {
        DataControl.requestCatInfo(this.context, "10", new DataResponse() {
            @Override
            public void onSucc(Object data) {
                BroadCastActivity.this.swipeRefreshLayout.setRefreshing(false);
                // Replaces the list rather than appending. The adapter reads this field on every
                // call, so notifying is enough. A failed request leaves the list as it is.
                BroadCastActivity.this.list = (List) data;
                BroadCastActivity.this.adpater.notifyDataSetChanged();
            }

            @Override
            public void onFail(String result) {
                BroadCastActivity.this.swipeRefreshLayout.setRefreshing(false);
                ToolsUtil.toast(BroadCastActivity.this.context, result);
            }
        });
    }

    /**
     * Sets the spinner colours, makes a pull-down gesture rerun refreshData, and attaches the
     * paired-row adapter.
     */
    private void setUp() {
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BroadCastActivity.this.refreshData();
            }
        });
        this.adpater = new MyListAdpater();
        this.listView.setAdapter(this.adpater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; other items fall through to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the tap handler for one cell, checking in this order. Type otherlinks opens
     * WebVeiwActivity with the entry's link URL. Type websiteinfo with a equal to lists opens
     * NewsBaseActivity in a mode chosen by catid. Any other type with a equal to lifelists opens
     * NewsBaseActivity in LIFE_LISTS mode. Everything else does nothing.
     */
    private void openOnClick(LinearLayout content, final CatData data) {
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.Debug("click===" + data.getType());
                if (data.getType().equals("otherlinks")) {
                    Intent intent = new Intent(BroadCastActivity.this.context, WebVeiwActivity.class);
                    intent.putExtra("type", ACTION.LINK);
                    intent.putExtra("url", data.getLinkurl());
                    BroadCastActivity.this.startActivity(intent);
                } else if (data.getType().equals("websiteinfo")) {
                    // websiteinfo entries whose a is not lists are ignored, and they never reach
                    // the lifelists branch below.
                    if (!data.getA().equals("lists")) {
                        return;
                    }
                    // catid picks the mode: 6 gives NEWS, 8 gives PIC_NEWS, 10 gives VIDEO, and
                    // any other catid opens nothing. Each intent also carries the entry itself and
                    // its catid.
                    if (data.getCatid().equals("6")) {
                        Intent intent2 = new Intent(BroadCastActivity.this.context, NewsBaseActivity.class);
                        intent2.putExtra("type", ACTION.NEWS);
                        intent2.putExtra("data", data);
                        intent2.putExtra("catid", data.getCatid());
                        BroadCastActivity.this.startActivity(intent2);
                    } else if (data.getCatid().equals("8")) {
                        Intent intent3 = new Intent(BroadCastActivity.this.context, NewsBaseActivity.class);
                        intent3.putExtra("type", ACTION.PIC_NEWS);
                        intent3.putExtra("data", data);
                        intent3.putExtra("catid", data.getCatid());
                        BroadCastActivity.this.startActivity(intent3);
                    } else if (data.getCatid().equals("10")) {
                        Intent intent4 = new Intent(BroadCastActivity.this.context, NewsBaseActivity.class);
                        intent4.putExtra("type", ACTION.VIDEO);
                        intent4.putExtra("data", data);
                        intent4.putExtra("catid", data.getCatid());
                        BroadCastActivity.this.startActivity(intent4);
                    }
                } else if (data.getA().equals("lifelists")) {
                    Intent intent5 = new Intent(BroadCastActivity.this.context, NewsBaseActivity.class);
                    intent5.putExtra("type", ACTION.LIFE_LISTS);
                    intent5.putExtra("data", data);
                    intent5.putExtra("catid", data.getCatid());
                    BroadCastActivity.this.startActivity(intent5);
                }
            }
        });
    }

    // each row shows two items side by side
    private class MyListAdpater extends BaseAdapter {
        @Override
        public int getCount() {
            // Rows are half the item count rounded up: 5 items give 5/2 + 5%2 = 2 + 1 = 3 rows,
            // and an empty list gives 0.
            return (BroadCastActivity.this.list.size() / 2) + (BroadCastActivity.this.list.size() % 2);
        }

        @Override
        public Object getItem(int position) {
            return BroadCastActivity.this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row position maps to the pair that starts at 2 × position, so row 2 shows items 4
            // and 5.
            int index = position * 2;
            CatData data = BroadCastActivity.this.list.get(index);
            BaseAdapterHelper helper = BaseAdapterHelper.get(BroadCastActivity.this.context, convertView, parent,
                    R.layout.listview_style_broad);
            // The first cell is always made visible, since every row has at least one item.
            helper.setVisible(R.id.content_1, true);
            ImageView pic = (ImageView) helper.getView(R.id.pic);
            AsynImageUtil.display(pic, data.getImageurl());
            helper.setText(R.id.title, data.getTitle());
            LinearLayout content_1 = (LinearLayout) helper.getView(R.id.content_1);
            // Each bind replaces the click listener, so a recycled row routes to the entry it now
            // shows.
            BroadCastActivity.this.openOnClick(content_1, data);
            // The second cell is filled only when index + 1 is in range; with 5 items, the last
            // row (index 4) hides it.
            if (index + 1 < BroadCastActivity.this.list.size()) {
                CatData next_data = BroadCastActivity.this.list.get(index + 1);
                ImageView pic_2 = (ImageView) helper.getView(R.id.pic_2);
                AsynImageUtil.display(pic_2, next_data.getImageurl());
                helper.setText(R.id.title_2, next_data.getTitle());
                helper.setVisible(R.id.content_2, true);
                LinearLayout content_2 = (LinearLayout) helper.getView(R.id.content_2);
                BroadCastActivity.this.openOnClick(content_2, next_data);
            } else {
                // Hiding the cell here also clears a second cell left visible by a recycled row
                // view.
                helper.setVisible(R.id.content_2, false);
            }
            return helper.getView();
        }
    }
}
