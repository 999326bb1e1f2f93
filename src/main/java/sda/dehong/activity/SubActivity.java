/*
 * Lets the user view and change which categories with cat_type '5' they subscribe to, using a grid
 * read from the local FinalDb. On create, loadData asks the server for the user's subscribed ids,
 * sets subed to "100" on matching local rows and collects those rows in addlist. A long press
 * enters edit mode: the rows are reloaded and each cell shows a checkbox and the submit button
 * appears. Ticks and unticks move categories between addlist and removelist. Submitting sends
 * addlist and, on success, writes the flags back and asks SubFragment to refresh. Home or back
 * leaves edit mode first, then posts EDIT_SUB and closes.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.fragment.SubFragment;

public class SubActivity extends ActionBarActivity implements View.OnClickListener {
    Toolbar toolbar;
    /**
     * Rows the grid shows, always those with cat_type '5'. The field is reassigned on each long
     * press, and the adapter reads it on every call.
     */
    List<CatData> list=new ArrayList<>();
    /**
     * Categories to send on submit. loadData fills it from the server's ids, a tick adds to it and
     * an untick removes entries by catid. It is not cleared after a submit, so it stays the full
     * selected set for the next one.
     */
    List<CatData> addlist=new ArrayList<>();
    /**
     * Categories unchecked, and not ticked again, since the last successful submit. They are only
     * written back locally and are cleared on success.
     */
    List<CatData> removelist=new ArrayList<>();
    /**
     * catInfo is the handle used for every read and update in this screen.
     */
    FinalDb  catInfo,catInfoSub;
    @ViewInject(id = R.id.gridview)
    GridView gridView;
    MyAdapter adapter;
    UserData userData;
    Context  context;
    @ViewInject(id = R.id.tv_sub,click="onClick")
    TextView tv_sub;
    @ViewInject(id = R.id.tips)
    TextView tv_tips;
    /**
     * Edit mode flag. A long press sets it, which shows the checkboxes and the submit button. Home
     * or back clears it before either can close the screen.
     */
    boolean isShow=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);
        // The @ViewInject fields (gridView, tv_sub, tv_tips) are null until this runs, so it must
        // come before setUp.
        FinalActivity.initInjectedView(this);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context=this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
         catInfo=FinalDb.create(context);
        catInfoSub=FinalDb.create(context);
        // The rows are read before setUp so the adapter has them for its first layout.
        list=catInfo.findAllByWhere(CatData.class," cat_type ='5'");
        setUp();
         // The user must be read before loadData, because the request carries the user id.
         userData= Utils.getCurrentUser(context);
         loadData();
    }

    private void loadData() {
        // With no logged-in user the request still goes out, with an empty id.
        String u_id="";
        if(userData!=null){
            u_id=userData.getUserid();
        }
        DataControl.requestMySubCatList(context,u_id, new DataResponse() {
            @Override
            public void onSucc(Object paramObj) {
                JSONObject data = (JSONObject) paramObj;
                String subids = data.getString("subscribe");
                // The server returns ids joined by "_". For example "3_7" splits into "3" and "7",
                // and each id is looked up on its own. Ids with no local row are skipped.
                String [] sub=subids.split("_");
                List<CatData>   mcodes=new ArrayList<>();
                for(int i=0;i<sub.length;i++){
                  // sqlEscapeString quotes the id, so "3" gives the clause cat_type ='5' AND catid
                  // ='3'.
                  String where = " cat_type ='5' AND catid =" + DatabaseUtils.sqlEscapeString(sub[i]);
                  if( catInfo.findAllByWhere(CatData.class, where).size()>0){
                      // Only the first matching row is flagged, written back and collected.
                      CatData catData= catInfo.findAllByWhere(CatData.class, where).get(0);
                      catData.setSubed("100");
                      catInfo.update(catData, where);
                      addlist.add(catData);
                  }
                    if(adapter!=null){
                        // This redraws from list. The stored "100" flags reach the checkboxes once
                        // a long press reloads list from the database.
                        adapter.notifyDataSetChanged();;
                    }
                }

            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    private void setUp() {
        adapter=new MyAdapter();
        gridView.setAdapter(adapter);

    }
    /**
     * Outside edit mode, home posts EDIT_SUB, closes the screen and consumes the item. In edit
     * mode it only leaves edit mode and falls through to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if(!isShow) {
                // The event is posted before finish, so bus subscribers learn that subscriptions
                // may have changed.
                PostEvent postEvent = new PostEvent();
                postEvent.setAction(ACTION.EDIT_SUB);
                BusProvider.getInstance().post(postEvent);
                finish();
                return true;
            }else{
                // Hiding the button and redrawing hides the checkboxes. Ticks already made stay in
                // addlist, removelist and the rows' flags.
                tv_sub.setVisibility(View.GONE);;
                isShow=false;
                adapter.notifyDataSetChanged();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only tv_sub is handled. The @ViewInject click attribute routes its clicks here.
        switch(view.getId()){

            case R.id.tv_sub:
                for(CatData data:addlist){
                    LogUtil.Debug("DATA TITEL===" + data.getTitle());
                }
                // Submits the current addlist. The log loop before it only traces titles.
                ManagerSubInfo();
                break;
        }

    }

    private void ManagerSubInfo() {
        String u_id="";
        if(userData!=null){
            u_id=userData.getUserid();
        }
        // Only addlist goes to the server. removelist is used just for the local write-back after
        // success.
        DataControl.addSubCatInfo(context,u_id,addlist, new DataResponse() {
            @Override
            public void onSucc(Object paramObj) {
                // The server's reply is shown as a toast.
                ToolsUtil.toast(context,paramObj.toString());
                // After success, local flags are made to match the submit: addlist rows get "100"
                // and removelist rows get "0", each matched by cat_type '5' and the escaped catid.
                for(CatData da:addlist){
                    da.setSubed("100");
                    catInfo.update(da, " cat_type ='5' AND catid =" + DatabaseUtils.sqlEscapeString(String.valueOf(da.getCatid())));
                }
                for(CatData da:removelist){
                    da.setSubed("0");
                    catInfo.update(da, " cat_type ='5' AND catid =" + DatabaseUtils.sqlEscapeString(String.valueOf(da.getCatid())));
                }
                // removelist is cleared so the next submit does not reset these rows again.
                removelist.clear();
                try{
                    // SubFragment is reached through a static field. Any exception here, such as a
                    // null instance, is caught so the success path still finishes.
                    SubFragment._instance.refreshStatus();
                }catch (Exception e){

                }

            }

            @Override
            public void onFail(String msg) {

                // On failure both lists stay as they are, so submitting again resends the same
                // set.
                ToolsUtil.toast(context,msg);
            }
        });

    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back mirrors the home button: it leaves edit mode first and
        // only closes the screen when not editing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(isShow) {
                tv_sub.setVisibility(View.GONE);
                isShow=false;
                adapter.notifyDataSetChanged();
            }else{
                PostEvent postEvent = new PostEvent();
                postEvent.setAction(ACTION.EDIT_SUB);
                BusProvider.getInstance().post(postEvent);
                finish();
            }

        }
        return false;
    }
    /**
     * Bound per cell in getView. It keeps the row's position in list and the row object itself.
     */
    private class MyOnCheckedChangeListener implements
            CheckBox.OnCheckedChangeListener {
        int index;
        CatData catData;
        public MyOnCheckedChangeListener(int index, CatData catData){
            this.index=index;
            this.catData=catData;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            LogUtil.Debug("订阅管理-管理===" + isChecked + "===" + "data===" + catData.toString() + "==subed===" + addlist.size());
                // The cell's flag follows the tick, so a rebound cell shows it again.
                catData.setSubed(isChecked ? "100" : "0");
                if(isChecked){
               // The contains check keeps a repeated tick from adding the same object twice.
               if(!addlist.contains(catData)) {
                   addlist.add(catData);
               }
                    // A tick takes back an earlier untick of the same category.
                    for(int i=removelist.size()-1;i>=0;i--){
                        if(removelist.get(i).getCatid().equals(catData.getCatid())){
                            removelist.remove(i);
                        }
                    }
                }else{
                  // The row is taken from list at the bound position. Entries are then removed
                  // from addlist by catid, not identity, so an entry loaded by loadData from a
                  // separate query is dropped too. For example, unticking catid "3" removes the
                  // server-loaded "3" and adds this row to removelist.
                  CatData data=list.get(index);
                    for(int i=addlist.size()-1;i>=0;i--){
                       CatData ca= addlist.get(i);
                        LogUtil.Debug("订阅cancelData＝＝" + data.getCatid());
                        if(ca.getCatid().equals(data.getCatid())){
                           addlist.remove(i);
                        }
                    }
                    LogUtil.Debug("订阅移除===" + addlist.size());
                    removelist.add(data);
                    LogUtil.Debug("订阅====" + removelist.size());
                }

        }
    }

    /**
     * Every method reads the activity's list field at call time, so a reassigned list shows after
     * notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final CatData data = list.get(position);
            // BaseAdapterHelper reuses convertView when one is given and otherwise inflates
            // gridview_style_sub.
            final BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView,parent, R.layout.gridview_style_sub);
            final ImageView imageView = helper.getView(R.id.icon);
            AsynImageUtil.display(imageView, data.getImageurl());
            helper.setText(R.id.title, data.getTitle());
           // Checkboxes are visible only in edit mode.
           if(isShow){
               helper.setVisible(R.id.checkBox,true);
           }else{
               helper.setVisible(R.id.checkBox,false);
           }
            CheckBox  checkBox= helper.getView(R.id.checkBox);
            // A recycled cell still holds the listener of its former item: drop it before setting
            // the state, which follows this item's flag.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(data.getSubed()!=null&&data.getSubed().equals("100"));
            // A fresh listener binds this cell to its current position and row.
            checkBox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(position,data));
            // A tap opens a screen chosen by type, then by a and catid or by linkurl. It works in
            // and out of edit mode. For example, type "websiteinfo" with a "lists" and catid "8"
            // opens NewsPicActivity with PIC_NEWS.
            helper.getView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                  LogUtil.Debug("typefuck==="+data.getType() + "==" + data.getA() + "==" + data.getCatid());
                    if (data.getType().equals("websiteinfo")) {
                        if(data.getA().equals("lists")) {
                            if(data.getCatid().equals("6")){
                                Intent i = new Intent(context, NewsListActivity.class);
                                i.putExtra("type", ACTION.NEWS);
                                i.putExtra("data", data);
                                i.putExtra("catid", data.getCatid());
                                startActivity(i);
                            }else if(data.getCatid().equals("8")){
                                Intent i2 = new Intent(context, NewsPicActivity.class);
                                i2.putExtra("type", ACTION.PIC_NEWS);
                                i2.putExtra("data", data);
                                i2.putExtra("catid", data.getCatid());
                                startActivity(i2);
                            }else if(data.getCatid().equals("10")){
                                Intent i3= new Intent(context, NewsVideoActivity.class);
                                i3.putExtra("type", ACTION.VIDEO);
                                i3.putExtra("data", data);
                                i3.putExtra("catid", data.getCatid());
                                startActivity(i3);
                            }else{
                                // Any other catid under "lists" opens NewsBasesActivity with NEWS.
                                Intent i1 = new Intent(context, NewsBasesActivity.class);
                                i1.putExtra("type", ACTION.NEWS);
                                i1.putExtra("data", data);
                                i1.putExtra("catid", data.getCatid());
                                startActivity(i1);
                            }

                        }else if(data.getA().equals("lifelists")){
                            Intent i1 = new Intent(context, NewsBasesActivity.class);
                            i1.putExtra("type", ACTION.LIFE_LISTS);
                            i1.putExtra("data", data);
                            i1.putExtra("catid", data.getCatid());
                            startActivity(i1);
                        }

                    }else if (data.getType().equals("otherlinks")) {
                        // External links open in the web view with the row's linkurl.
                        Intent i = new Intent(context, WebVeiwActivity.class);
                        i.putExtra("type", ACTION.LINK);
                        i.putExtra("url", data.getLinkurl());
                        startActivity(i);

                    }else if (data.getType().equals("classdata")) {
                        // linkurl picks the screen here. Other values do nothing.
                        if(data.getLinkurl().equals("zhanbolei")){
                            Intent i = new Intent(context, BroadCastActivity.class);
                            startActivity(i);
                        }else if(data.getLinkurl().equals("zhuantilei")){
                            Intent i = new Intent(context, TopicActivity.class);
                            startActivity(i);
                        }

                    }else if (data.getType().equals("otherdata")) {


                    }
                }
            });
            // A long press on any cell enters edit mode. It reloads list from the database so the
            // checkboxes show the flags written by loadData and by submits, then redraws.
            helper.getView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    isShow=true;
                    list = catInfo.findAllByWhere(CatData.class, " cat_type ='5'");
                    if(isShow) {
                        tv_sub.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                    // The long press is consumed, so releasing it does not also run the click handler.
                    return true;
                }
            });
            return helper.getView();
        }
    }

}
