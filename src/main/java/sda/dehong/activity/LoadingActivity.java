/*
 * Shows a splash screen that moves on to HomeActivity. With a network, it reports install info
 * when the "intalled" preference is false, then requests adverts. A non-empty result shows the
 * first advert's image and, like a failed request, schedules the move 4000 ms later on a Timer.
 * Without a network, it shows an error toast and schedules the same move. A rightward swipe of
 * more than 250 pixels on the bottom area moves on at once, and onDestroy cancels the timer.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.InstrumentedActivity;

import com.gardevex.frame.data.AdvData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class LoadingActivity extends InstrumentedActivity {

    @ViewInject(id=R.id.icon_logo)
    ImageView icon_logo;
    /**
     * One timer serves every scheduled move; once cancelled in onDestroy it accepts no more tasks.
     */
    final Timer timer=new Timer();
    Context context;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    @ViewInject(id=R.id.bottom_area)
    LinearLayout bottom_area;
    private GestureDetector detector;
    /**
     * Raw screen X of the last touch-down on the bottom area.
     */
    float x=0f;
    @ViewInject(id=R.id.iv_adv)
    ImageView iv_adv;
    AdvData advData;
    List<AdvData>list= new ArrayList<AdvData>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        context=this;
        FinalActivity.initInjectedView(this);
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        editor=sp.edit();
        setUp();

        if(ToolsUtil.isNetworkAvailable(context)) {
            loadData();
        }
        else{
           ToolsUtil.toast(context, DataControl.NET_ERROR);
           GoMain();
        }
    }

    private void loadData(){
        // The preference is only read here. When it is absent it counts as false, so the report is
        // sent.
        if(!sp.getBoolean("intalled",false))
            DataControl.AppInstallInfo(context);
        DataControl.requestAdv(context, "1", new DataResponse() {
            @Override
            public void onSucc(Object response) {
                LogUtil.Debug("response===="+response);
                // The response must be a List of AdvData for this unchecked cast to hold.
                list=(List<AdvData>)response;
                // The first advert is the one shown. Without one, onFail starts the timer instead.
                if(list.size()>0) {
                    advData = list.get(0);
                    AsynImageUtil.display(iv_adv, advData.getImageurl());
                    GoMain();
                }
            }

            @Override
            public void onFail(String error) {
                GoMain();
            }
        });
    }

    private void setUp(){
        // a swipe to the right on the bottom area enters the home screen
        bottom_area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        x=event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX=event.getRawX();
                        float distance=upX-x;
                        // Example: down at x=100 and up at x=400 gives 300, which is over 250, so
                        // home opens. A leftward swipe gives a negative distance and never
                        // qualifies.
                        if(distance>250){
                           startActivity(new Intent(context, HomeActivity.class));
                            finish();
                        }
                        break;
                }
                // Consuming ACTION_DOWN is what makes the view deliver the later ACTION_UP to this
                // listener.
                return true;
            }
        });
    }

    private void GoMain(){

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                startActivity(new Intent(context, HomeActivity.class));
                finish();
            }
        };

        // Timer.schedule throws IllegalStateException once the timer is cancelled, for example
        // when a response arrives after onDestroy. That exception is swallowed here.
        try {
            timer.schedule(timerTask, 4000);
        }
        catch (Exception e){

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
