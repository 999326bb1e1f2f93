/*
 * Shows the user's subscribed categories in a draggable four-column grid built from local FinalDb
 * rows, with an extra tile at the end that opens SubActivity. onActivityCreated opens the
 * database, reads the current user, registers on the event bus and calls loadData. loadData sends
 * the server's subscription request twice; each callback marks matching local rows with subed
 * '100', and the second also writes subed '0' to every entry of the current list that the server
 * did not return. refreshStatus queries the marked rows, appends the tile and rebuilds the adapter
 * through setUp, or shows the empty layer when no row is marked. It runs again on an EDIT_SUB bus
 * event and when SubActivity, started for result code 100, returns.
 */
package sda.dehong.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

import sda.dehong.R;
import sda.dehong.activity.BroadCastActivity;
import sda.dehong.activity.NewsBasesActivity;
import sda.dehong.activity.NewsListActivity;
import sda.dehong.activity.NewsPicActivity;
import sda.dehong.activity.NewsVideoActivity;
import sda.dehong.activity.SubActivity;
import sda.dehong.activity.TopicActivity;
import sda.dehong.activity.WebVeiwActivity;

public class SubFragment extends Fragment implements View.OnClickListener {

    @ViewInject(id = R.id.gridview)
    DynamicGridView gridView;
    @ViewInject(id = R.id.empty_layer)
    RelativeLayout empty_layer;

    @ViewInject(id = R.id.btn_sub,click = "onClick")
    TextView tv_sub;

    /**
     * Null until a refreshStatus call finds marked rows, so both network callbacks check it before
     * notifying or refreshing.
     */
    MyAdapter adapter;

    /**
     * Local database handle created in onActivityCreated; every query and update in this class
     * filters on cat_type '5'.
     */
    FinalDb catInfo;
    /**
     * Null when no user is signed in, in which case loadData sends an empty user id.
     */
    UserData userData;

    /**
     * The grid's data; refreshStatus replaces it with a fresh query result plus the extra tile,
     * and MyAdapter.getView reads this field directly.
     */
    List<CatData> list = new ArrayList<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub, null);
        // Fills the @ViewInject fields from this view, so they stay null until onCreateView has
        // run.
        FinalActivity.initInjectedView(this, view);
        return view;
    }
    /**
     * Static handle to the most recently created instance, assigned in onActivityCreated.
     */
    public static SubFragment _instance;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database and user must be ready before loadData, because its request uses userData
        // and its callbacks query catInfo.
        catInfo = FinalDb.create(getActivity());
        userData = Utils.getCurrentUser(getActivity());
        _instance = this;

        // Paired with the unregister in onDestroyView, so bus events reach OnPostEvent only while
        // the view exists.
        BusProvider.getInstance().register(this);
        loadData();
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * When at least one row is marked, the grid gets those rows plus one classdata tile. For
     * example, three marked rows give a list of four whose last item is the tile. When none are
     * marked, only the empty layer is shown, and the old list and adapter stay as they were.
     */
    public void refreshStatus(){
        if (catInfo.findAllByWhere(CatData.class,"cat_type ='5' AND subed = '100'").size()>0){
            list = catInfo.findAllByWhere(CatData.class,"cat_type ='5' AND subed = '100' ");
            CatData classData  = new CatData();
            classData.setType("classdata");
            // Any exception here is swallowed, for example when getActivity() returns null after
            // detach, so the tile is still added, only without an image url.
            try{
                classData.setImageurl(getActivity().getResources().getString(R.string.ic_more_url));
            }catch (Exception e){}
            // The item click handler matches this linkurl to open SubActivity.
            classData.setLinkurl("SubActivity");
            classData.setTitle("订阅更多");
            classData.setCat_type("5");
            list.add(classData);

            // A new adapter is built on each refresh instead of the old one being updated, so the
            // grid always shows the list just queried.
            setUp();
            empty_layer.setVisibility(View.GONE);
        }else {
            empty_layer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果注册了账号，先取出自己有的数据
     */
    private void loadData(){
        String userid ="";
        if (userData!=null){
            userid = userData.getUserid();
        }
        LogUtil.Debug("userid ===" +userid);
        // The 'subscribe' value is split on '_'. For "3_7_12", if only rows 3 and 12 exist
        // locally, those two are set to subed '100' and 7 is skipped.
        DataControl.requestMySubCatList(getActivity(), userid, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                JSONObject object = (JSONObject) response;
                String[] subIds = object.getString("subscribe").split("_");
                for (String subid: subIds){
                    // escape quotes so the server value stays inside the SQL literal
                    String safeId = subid.replace("'", "''");
                    // The same where clause is used for the existence test, for fetching the first
                    // row and for the update.
                    if (catInfo.findAllByWhere(CatData.class," cat_type ='5' AND catid ='" + safeId +"'").size()>0){
                         CatData catData = catInfo.findAllByWhere(CatData.class," cat_type ='5' AND catid ='" + safeId +"'").get(0);
                        catData.setSubed("100");
                        catInfo.update(catData," cat_type ='5' AND catid ='" + safeId +"'");
                    }
                    // The adapter is notified once per id, inside the loop, but only after a grid
                    // has been built.
                    if (adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
                // Called unconditionally, so this response builds the grid even when no adapter
                // exists yet.
                refreshStatus();
            }

            @Override
            public void onFail(String error) {

            }
        });
        // Marks rows in the same way, and also unmarks entries of the current list that the server
        // no longer lists. For example, if list holds 3, 7 and the tile and the server returns
        // "3", then 7 and the tile are written back with subed '0'.
        DataControl.requestMySubCatList(getActivity(), userid, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                JSONObject object = (JSONObject) response;
                String[] subIds = object.getString("subscribe").split("_");
                List<CatData> temps = new ArrayList<>();
                // A copy, so removing matched entries does not change the list the grid shows.
                temps.addAll(list);

                for (int i = 0; i< subIds.length;i++){
                    // escape quotes so the server value stays inside the SQL literal
                    String safeId = subIds[i].replace("'", "''");
                    if (catInfo.findAllByWhere(CatData.class," cat_type ='5' AND catid ='" + safeId +"'").size()>0){
                        CatData catData = catInfo.findAllByWhere(CatData.class," cat_type ='5' AND catid ='" + safeId +"'").get(0);
                        catData.setSubed("100");
                        catInfo.update(catData," cat_type ='5' AND catid ='" + safeId +"'");
                        // Walks backwards so that removing index j does not shift entries still to
                        // be checked; the comparison uses the raw id, not the escaped one.
                        for (int j = temps.size() - 1; j >= 0; j--)
                            if (subIds[i].equals(temps.get(j).getCatid())) temps.remove(j);
                    }

                }
                // Everything left in the copy did not match a returned id that has a local row.
                for (int i = 0; i< temps.size();i++){
                    CatData catData = temps.get(i);
                    catData.setSubed("0");
                    catInfo.update(catData," cat_type ='5' AND catid ='" + catData.getCatid() +"'");
                }
                // Refreshes only when a grid already exists; otherwise the first request's
                // refreshStatus builds it.
                if (adapter!=null){
                    refreshStatus();
                }
            }

            @Override
            public void onFail(String error) {

            }
        });

    }

    /**
     * Event-bus subscriber; only ACTION.EDIT_SUB triggers a refresh, and every other action is
     * only logged.
     */
    @Subscribe
    public void OnPostEvent(PostEvent event){
        int  action = event.getAction();
        LogUtil.Debug("ACTION==="+event.getAction());
        switch (action){
            case ACTION.EDIT_SUB:
                refreshStatus();
                break;
            default:
                break;
        }
    }





    /**
     * The drag listener does nothing, and the long-click listener returns false, so it does not
     * consume the press.
     */
    private void setUp() {
        adapter = new MyAdapter(getActivity(), list, 4);
        gridView.setAdapter(adapter);
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {

            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                return false;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CatData catData = (CatData) parent.getItemAtPosition(position);
                // For type "websiteinfo" with a "lists", catid "6" opens NewsListActivity, "8"
                // NewsPicActivity, "10" NewsVideoActivity, and any other catid NewsBasesActivity.
                // "lifelists" opens NewsBasesActivity with LIFE_LISTS, and any other a value does
                // nothing.
                if (catData.getType().equals("websiteinfo")){
                    if (catData.getA().equals("lists")){
                        if (catData.getCatid().equals("6")){
                            Intent intent = new Intent(getActivity(),NewsListActivity.class);
                            intent.putExtra("type",ACTION.NEWS);
                            intent.putExtra("data",catData);
                            intent.putExtra("catid",catData.getCatid());
                            startActivity(intent);
                        }else  if (catData.getCatid().equals("8")){
                            Intent intent = new Intent(getActivity(),NewsPicActivity.class);
                            intent.putExtra("type",ACTION.PIC_NEWS);
                            intent.putExtra("data",catData);
                            intent.putExtra("catid",catData.getCatid());
                            startActivity(intent);
                        }else if (catData.getCatid().equals("10")){
                            Intent intent = new Intent(getActivity(),NewsVideoActivity.class);
                            intent.putExtra("type",ACTION.VIDEO);
                            intent.putExtra("data",catData);
                            intent.putExtra("catid",catData.getCatid());
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(getActivity(),NewsBasesActivity.class);
                            intent.putExtra("type",ACTION.NEWS);
                            intent.putExtra("data",catData);
                            intent.putExtra("catid",catData.getCatid());
                            startActivity(intent);
                        }
                    }else if (catData.getA().equals("lifelists")){
                        Intent intent = new Intent(getActivity(),NewsBasesActivity.class);
                        intent.putExtra("type",ACTION.LIFE_LISTS);
                        intent.putExtra("data",catData);
                        intent.putExtra("catid",catData.getCatid());
                        startActivity(intent);
                    }
                }else  if (catData.getType().equals("otherlinks")){
                    Intent intent = new Intent(getActivity(),WebVeiwActivity.class);
                    intent.putExtra("type",ACTION.LINK);
                    intent.putExtra("url",catData.getLinkurl());
                    startActivity(intent);
                }else  if (catData.getType().equals("classdata")){
                    if (catData.getLinkurl().equals("zhanbolei")){
                        startActivity(new Intent( getActivity(),BroadCastActivity.class));
                    }else  if (catData.getLinkurl().equals("zhuantilei")){
                        startActivity(new Intent(getActivity(),TopicActivity.class));
                    }else if (catData.getLinkurl().equals("SubActivity")){
                        startActivity(new Intent( getActivity(),SubActivity.class));
                    }
                }

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code onClick uses for SubActivity; the refresh happens whatever
        // resultCode is.
        if (requestCode==100){
            refreshStatus();
        }
    }

    /**
     * Created with four columns. getView reads the outer list field rather than the items given to
     * the base class; after setUp they are the same object.
     */
    private class MyAdapter extends BaseDynamicGridAdapter{

        public MyAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheeseViewHolder holder;
            if (convertView==null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_style_sub,null);
                holder = new CheeseViewHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (CheeseViewHolder) convertView.getTag();
            }
            // Any exception from the lookup or binding is swallowed, so a reused view keeps
            // showing its previous item.
            try{
                CatData catData = list.get(position);
                holder.build(catData);
            }catch (Exception e){

            }
            return  convertView;
        }

        /**
         * Holds the title and icon views found once per inflated cell and kept in the view's tag.
         */
        private class CheeseViewHolder{
            private TextView titleText;
            private ImageView image;

            private CheeseViewHolder(View view){
                titleText = (TextView) view.findViewById(R.id.title);
                image = (ImageView) view.findViewById(R.id.icon);

            }
            void build(CatData catData){
                titleText.setText(catData.getTitle());
                // The icon is loaded asynchronously from the item's image url.
                AsynImageUtil.display(image,catData.getImageurl());
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_sub:
                startActivityForResult(new Intent( getActivity(),SubActivity.class),100);
                break;
            default:
                break;
        }
    }
}
