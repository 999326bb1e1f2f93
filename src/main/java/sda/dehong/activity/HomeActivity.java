/*
 * Hosts the main screen: a five-page ViewPager with a bottom bar of five tabs, a title, and a
 * settings icon shown on the last page. Tab taps and swipes both end up selecting a page. Each
 * selection lights one bar icon and sets the matching title. Landing on the last page with no
 * current user, or tapping settings without one, offers a login screen. At creation it asks
 * DataControl for version data and, once the user confirms, stores it and starts DownAPKService. A
 * back press only exits when it is repeated within two seconds.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.gardevex.frame.Utils;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.ToolsUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.DownAPKService;
import sda.dehong.R;
import sda.dehong.fragment.HomeFragment;
import sda.dehong.fragment.LocalFragment;
import sda.dehong.fragment.ReleaseFragment;
import sda.dehong.fragment.SubFragment;
import sda.dehong.fragment.UserCenterFragment;

public class HomeActivity extends ActionBarActivity implements View.OnClickListener{

    @ViewInject(id=R.id.viewpager)
    public ViewPager viewpager;
    @ViewInject(click = "onClick",id=R.id.action_1)
    RelativeLayout action_1;
    @ViewInject(click = "onClick",id=R.id.action_2)
    RelativeLayout action_2;
    @ViewInject(click = "onClick",id=R.id.action_3)
    RelativeLayout action_3;
    @ViewInject(click = "onClick",id=R.id.action_4)
    RelativeLayout action_4;
    @ViewInject(click = "onClick",id=R.id.action_5)
    RelativeLayout action_5;
    @ViewInject(id=R.id.iv_item_1)
    ImageView iv_item_1;
    @ViewInject(id=R.id.iv_item_2)
    ImageView iv_item_2;
    @ViewInject(id=R.id.iv_item_3)
    ImageView iv_item_3;
    @ViewInject(id=R.id.iv_item_4)
    ImageView iv_item_4;
    @ViewInject(id=R.id.iv_item_5)
    ImageView iv_item_5;
    @ViewInject(click = "onClick",id=R.id.settings)
    ImageView settings;
    @ViewInject(id=R.id.title)
    TextView title;
    Context context;
    MyAdapter adapter;
    /**
     * True during the 2000 ms after a first back press; a second press while it holds finishes the
     * activity.
     */
    boolean isExit;
    SharedPreferences sp;
    /**
     * Created once in onCreate and reused later by the update dialog's confirm button.
     */
    SharedPreferences.Editor editor;
    /**
     * Points at the most recently created instance, until it is destroyed, so other classes can
     * reach the running home screen.
     */
    public static HomeActivity _instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        context=this;
        FinalActivity.initInjectedView(this);
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        _instance=this;
        setUp();
        CheckUpdate();
    }

    /**
     * Every successful response shows the dialog, with its text taken from the response's "des"
     * field. A failure only shows the error as a toast.
     */
    private void CheckUpdate(){
        DataControl.requestVersion(this, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                // The response must be a fastjson JSONObject, or this cast throws.
                final JSONObject json=(JSONObject)response;
                new AlertDialog.Builder(context).setTitle("提示").setMessage(json.getString("des")).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The whole response is written under "json" and committed synchronously
                        // before the service is started.
                        editor.remove("json");
                        editor.putString("json", json.toString());
                        editor.commit();
                        startService(new Intent(context, DownAPKService.class));
                    }
                }).show();
            }

            @Override
            public void onFail(String error) {
                ToolsUtil.toast(context, error);
            }
        });
    }

    /**
     * Set in onResume and cleared only in onDestroy, so it stays true while the activity is paused
     * or stopped.
     */
    public boolean isRunning=false;

    @Override
    protected void onResume() {
        super.onResume();
        isRunning=true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning=false;
        // A newer home screen may already have taken _instance.
        if(_instance==this){
            _instance=null;
        }
    }


    /**
     * The listener is registered after setAdapter, so it is not called for the initial page 0. The
     * icons and title shown before any selection come from the layout.
     */
    private void setUp(){
        adapter=new MyAdapter(getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case lights one icon (its "_1" drawable) and resets the other four.
                // Positions must match the adapter's order: for example, position 2 is
                // ReleaseFragment with title item_3.
                switch (position){
                    case 0:
                        iv_item_1.setImageResource(R.drawable.foot_main_ico01_1);
                        iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                        iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                        iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                        iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                        title.setText(R.string.app_name);
                        break;
                    case 1:
                        iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                        iv_item_2.setImageResource(R.drawable.foot_main_ico02_1);
                        iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                        iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                        iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                        title.setText(R.string.item_2);
                        break;
                    case 2:
                        iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                        iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                        iv_item_3.setImageResource(R.drawable.foot_main_ico03_1);
                        iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                        iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                        title.setText(R.string.item_3);
                        break;
                    case 3:
                        iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                        iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                        iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                        iv_item_4.setImageResource(R.drawable.foot_main_ico04_1);
                        iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                        title.setText(R.string.item_4);
                        break;
                    case 4:
                        iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                        iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                        iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                        iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                        iv_item_5.setImageResource(R.drawable.foot_main_ico05_1);
                        title.setText(R.string.item_5);
                        break;
                }
               // The settings icon is visible only on page 4, the page holding UserCenterFragment.
               if(viewpager.getCurrentItem()==4){
                   settings.setVisibility(View.VISIBLE);
               }
                else{
                   settings.setVisibility(View.GONE);
               }
                // Arriving on page 4 without a current user prompts for login every time that page
                // is selected. Cancelling leaves the user on page 4.
                if(viewpager.getCurrentItem()==4&&Utils.getCurrentUser(context)==null){
                    new AlertDialog.Builder(context).setTitle("提示").setMessage("请先登录后，再执行操作").setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The login screen is started for a result under request code 10000,
                            // the same code the settings prompt uses.
                            startActivityForResult(new Intent(context, LoginActivity.class), 10000);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the options menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with id action_settings is consumed here with no further action; any other item
        // goes to super.
        boolean isreturn = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            isreturn = true;
        }
        return isreturn || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.settings:
               // Settings opens only for a logged-in user; otherwise the same login prompt as on
               // page 4 is shown.
               if(Utils.getCurrentUser(context)!=null){
                   startActivity(new Intent(context, SettingActivity.class));
               }
                else{
                   new AlertDialog.Builder(context).setTitle("提示").setMessage("请先登录后，再执行操作").setPositiveButton("登录", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                           startActivityForResult(new Intent(context, LoginActivity.class), 10000);
                       }
                   }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {

                       }
                   }).create().show();
               }
                break;
            case R.id.action_1:
                // When the page actually changes, setCurrentItem also fires onPageSelected, which
                // repeats these icon updates and sets the title. Tapping the tab that is already
                // current fires nothing, so in that case these lines are what set the icons.
                viewpager.setCurrentItem(0);
                iv_item_1.setImageResource(R.drawable.foot_main_ico01_1);
                iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                break;
            case R.id.action_2:
                viewpager.setCurrentItem(1);
                iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                iv_item_2.setImageResource(R.drawable.foot_main_ico02_1);
                iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                break;
            case R.id.action_3:
                viewpager.setCurrentItem(2);
                iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                iv_item_3.setImageResource(R.drawable.foot_main_ico03_1);
                iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                break;
            case R.id.action_4:
                viewpager.setCurrentItem(3);
                iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                iv_item_4.setImageResource(R.drawable.foot_main_ico04_1);
                iv_item_5.setImageResource(R.drawable.foot_main_ico05);
                break;
            case R.id.action_5:
                viewpager.setCurrentItem(4);
                iv_item_1.setImageResource(R.drawable.foot_main_ico01);
                iv_item_2.setImageResource(R.drawable.foot_main_ico02);
                iv_item_3.setImageResource(R.drawable.foot_main_ico03);
                iv_item_4.setImageResource(R.drawable.foot_main_ico04);
                iv_item_5.setImageResource(R.drawable.foot_main_ico05_1);
                break;
        }

        // Unlike onPageSelected, this hides settings off page 4 only when a user is logged in.
        // With no user, its visibility is left as it was.
        if(viewpager.getCurrentItem()==4){
            settings.setVisibility(View.VISIBLE);
        }
        else if(Utils.getCurrentUser(context)!=null){
            settings.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the five pages in bar order. FragmentStatePagerAdapter calls getItem again whenever a
     * page's fragment must be recreated, so each call returns a new instance.
     */
    private class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 4 return null; getCount keeps the pager from asking for them.
            Fragment fragment=null;
            switch (position){
                case 0:
                    fragment=new HomeFragment();
                    break;
                case 1:
                    fragment=new SubFragment();
                    break;
                case 2:
                    fragment=new ReleaseFragment();
                    break;
                case 3:
                    fragment=new LocalFragment();
                    break;
                case 4:
                    fragment=new UserCenterFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and in the page listener's switch.
            return 5;
        }
    }

    /**
     * Only the back key is acted on. The first press arms isExit and shows a toast, and a Handler
     * message clears it 2000 ms later; a second press before then finishes. Example: presses at 0
     * ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast twice.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // A new Handler is created on every call; only one made during an arming press gets a
        // delayed message.
        Handler mHandler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                isExit = false;
                Log.e("exit", isExit + "");
            }
        };
        if(keyCode == event.KEYCODE_BACK){
            if(!isExit){
                isExit = true;
                Toast.makeText(getBaseContext(), "再一次点击退出程序", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessageDelayed(0, 2000);
            }else{
                finish();
            }
        }
        // false is returned for every key, including the back presses handled above, and
        // super.onKeyDown is never called.
        return false;
    }
}
