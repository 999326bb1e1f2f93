/*
 * Handles sign-in in two ways: a username and password checked through DataControl.Login, or a
 * third-party account from ShareSDK whose id, name and icon are posted to the server with OkHttp.
 * Either path ends by storing the returned UserData in the FinalDb store, posting an ACTION.LOGIN
 * event on the bus and closing the screen; the third-party path reaches those UI steps through
 * DataHandler. The progress dialog field is replaced on each button press and dismissed from the
 * callbacks. The last successful username is kept in default shared preferences and refilled on
 * the next start.
 */
package sda.dehong.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.MyApplication;
import sda.dehong.R;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener {
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;

    @ViewInject(click = "onClick", id = R.id.btn_login)
    Button btn_login;

    @ViewInject(click = "onClick", id = R.id.btn_wb)
    ImageView btn_wb;

    @ViewInject(click = "onClick", id = R.id.btn_qq)
    ImageView btn_qq;

    @ViewInject(click = "onClick", id = R.id.btn_wx)
    ImageView btn_wx;

    @ViewInject(id = R.id.et_name)
    EditText et_name;
    @ViewInject(id = R.id.et_pwd)
    EditText et_pwd;


    @ViewInject(click = "onClick", id = R.id.clear)
    ImageView clear;

    @ViewInject(click = "onClick", id = R.id.clear_2)
    ImageView clear_2;

    @ViewInject(click = "onClick", id = R.id.btn_logup)
    Button btn_logup;

    ProgressDialog dialog;

    String name;
    String pwd;

    Context context;

    /**
     * Local store of UserData; the third-party path deletes all stored rows before saving, while
     * the password path only adds a row.
     */
    FinalDb userInfo;

    /**
     * Copied from the application object in onCreate and used as the base of the third-party login
     * URL.
     */
    String BASE_URL;

    OkHttpClient client = new OkHttpClient();

    SharedPreferences sp;

    SharedPreferences.Editor editor;

    /**
     * Built in onCreate, so it is bound to the main thread's looper and its handleMessage runs
     * there.
     */
    DataHandler dataHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        dataHandler = new DataHandler();
        context = this;
        userInfo = FinalDb.create(this);
        ShareSDK.initSDK(context);

        BASE_URL = ((MyApplication) getApplication()).BASE_URL;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sp.edit();
        setUp();
    }

    private void setUp() {
        et_name.setText(sp.getString("name", ""));
        // Login removes the "pwd" key on success, so after one successful login this fills the
        // password box with the "" default.
        et_pwd.setText(sp.getString("pwd", ""));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.clear:
                et_name.setText("");
                break;
            case R.id.clear_2:
                et_pwd.setText("");
                break;

            case R.id.btn_login:
                // The dialog is created before validation but shown only after both fields pass,
                // so an empty field returns without showing it.
                dialog = new ProgressDialog(context);
                dialog.setMessage("正在登录，请稍后...");
                name = et_name.getText().toString();
                pwd = et_pwd.getText().toString();
                if (ToolsUtil.isEmpty(name) || ToolsUtil.isEmpty(pwd)) {
                    ToolsUtil.toast(context, "用户名或密码为空，请重新输入");
                    return;
                }
                dialog.show();
                Login();
                break;

            case R.id.btn_logup:
                startActivity(new Intent(context, LogUpActivity.class));
                break;


            case R.id.btn_wb:

                Platform weibo = ShareSDK.getPlatform(context, SinaWeibo.NAME);

                // 关闭sso授权
                weibo.SSOSetting(true);

                dialog = new ProgressDialog(context);
                dialog.setMessage("正在登录，请稍后...");
                dialog.show();
                // Every outcome dismisses the dialog; only a completed user-info action goes on to
                // the server login, with type 1.
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

                        // getUserInfo runs before dismiss, so the dialog stays up until the server
                        // reply has been handled.
                        if (i == Platform.ACTION_USER_INFOR) {
                            PlatformDb platDB = platform.getDb();//获取数平台数据DB
                            getUserInfo(platform, platDB, 1);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                        dialog.dismiss();
                    }
                });
                // Passing null asks for the authorized account's own profile, which completes with
                // ACTION_USER_INFOR.
                weibo.showUser(null);

                break;

            case R.id.btn_qq:
                dialog = new ProgressDialog(context);
                dialog.setMessage("正在登录，请稍后...");
                dialog.show();


                final Platform qq = ShareSDK.getPlatform(context, QQ.NAME);

                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

                        if (i == Platform.ACTION_USER_INFOR) {
                            PlatformDb platDB = platform.getDb();//获取数平台数据DB
                            // Type 0 selects "qq" as the from value in getUserInfo.
                            getUserInfo(platform, platDB, 0);
                        }
                        dialog.dismiss();
                        // Clears the stored authorization after each completion, so the next tap
                        // asks the user to authorize again.
                        qq.removeAccount();
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        LogUtil.Debug("get qq error===" + throwable.getLocalizedMessage());
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                        dialog.dismiss();
                    }
                });
                qq.showUser(null);

                break;

            case R.id.btn_wx:
                Platform weichat = ShareSDK.getPlatform(context, Wechat.NAME);

                weichat.showUser(null);
                // This local final dialog shadows the field, so the callbacks below dismiss this
                // one; the listener is registered after showUser has been called.
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage("正在登录，请稍后...");
                // Any exception from show is swallowed and the login continues without a visible
                // dialog.
                try {
                    dialog.show();
                } catch (Exception ex) {

                }

                weichat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> res) {

                        if (i == Platform.ACTION_USER_INFOR) {
                            PlatformDb platDB = platform.getDb();//获取数平台数据DB
                            // Type 2 selects "weichat" as the from value.
                            getUserInfo(platform, platDB, 2);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {

                        dialog.dismiss();
                    }
                });
                break;
        }

    }


    /**
     * Maps type 0, 1, 2 to "qq", "weibo", "weichat" (any other value sends ""), posts the platform
     * profile to the loginnewapp action and expects JSON whose success field is the string "true".
     * On success the userinfo object becomes UserData via Gson, replaces every stored row, and
     * message 0 hands the toast, event and finish to DataHandler.
     */
    private void getUserInfo(Platform platform, PlatformDb platDB, final int type) {

        LogUtil.Debug("userinfo===" + platDB.getUserId() + "==name==" + platDB.getUserName() + "==" + platDB.getUserIcon());

        String from = "";
        switch (type) {
            case 0:
                from = "qq";
                break;

            case 1:
                from = "weibo";
                break;

            case 2:
                from = "weichat";

                break;


        }
        String body = LoginBySNS(BASE_URL + "?m=app&c=call&a=loginnewapp", from, platDB);
        LogUtil.Debug("str===" + body);
        JSONObject result = JSON.parseObject(body);
        // an empty response (request failed) parses to null
        if (result != null && "true".equals(result.getString("success"))) {

            JSONObject json = result.getJSONObject("userinfo");

            UserData userData = new Gson().fromJson(json.toString(), UserData.class);
            userInfo.deleteAll(UserData.class);
            userInfo.save(userData);

            // The UI steps go through the handler instead of running here, so they happen on the
            // main thread.
            dataHandler.obtainMessage(0).sendToTarget();

            LogUtil.Debug("头像===" + userData.getHeadurl() + userData.getNickname());


            // Both removeAccount forms are called so the platform's saved authorization is dropped
            // after a successful server login.
            platform.removeAccount(true);
            platform.removeAccount();

        }

    }


    /**
     * Sends a form POST with from, connectid, username and headurl and blocks the calling thread
     * until the reply arrives. It returns the body only for a successful HTTP status; a failed
     * status or an IOException leaves it returning "", which JSON.parseObject turns into null.
     */
    private String LoginBySNS(String url, String from, PlatformDb platDB) {

        String result = "";


        String id = platDB.getUserId();


        String userName = platDB.getUserName();

        String headurl = platDB.getUserIcon();


        RequestBody formBody = new FormEncodingBuilder().add("from", from).add("connectid", id).add("username", userName).add("headurl", headurl).build();


        Request request = new Request.Builder().url(url).post(formBody).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                result = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return result;

    }


    /**
     * On success this dismisses the dialog, saves the user, announces ACTION.LOGIN, saves only the
     * username and closes the screen; on failure it shows the error and leaves the form open for
     * another try.
     */
    private void Login() {
        DataControl.Login(context, name, pwd, new DataResponse() {
            @Override
            public void onSucc(Object response) {

                dialog.dismiss();
                UserData userData = (UserData) response;
                userInfo.save(userData);
                ToolsUtil.toast(context, "登录成功");

                PostEvent event = new PostEvent();
                event.setAction(ACTION.LOGIN);

                BusProvider.getInstance().post(event);


                editor.putString("name", name);
                // 密码不保存在本地
                editor.remove("pwd");
                // commit writes synchronously, so the saved name is on disk before finish closes
                // the activity.
                editor.commit();


                finish();
            }

            @Override
            public void onFail(String error) {
                ToolsUtil.toast(context, error);
                dialog.dismiss();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initSDK in onCreate, so the SDK is started and stopped once per activity
        // instance.
        ShareSDK.stopSDK();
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
     * Message 0 repeats the success steps of the password login for the third-party path; other
     * message codes do nothing.
     */
    private class DataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg.what == 0) {
                ToolsUtil.toast(context, "登录成功");

                PostEvent event = new PostEvent();
                event.setAction(ACTION.LOGIN);

                BusProvider.getInstance().post(event);

                finish();
            }


        }
    }
}
