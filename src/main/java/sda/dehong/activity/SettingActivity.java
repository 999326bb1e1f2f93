/*
 * Shows and edits the current user's settings: avatar, nickname, signature and cache size, plus
 * entries for password change, update check, cache clearing, two web pages and logout. Avatar,
 * nickname and signature changes all end in PostUserInfo. It first compresses any picked image on
 * a background task, then sends nickname, the current signature text and the image together
 * through DataControl.ModifyUserInfo. On success the returned UserData overwrites the FinalDb row
 * with the same userid, a LOGIN event is posted on the bus and userData is reloaded. The nickname
 * and imageData fields keep their last values between calls, so later uploads send them again.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cocosw.bottomsheet.BottomSheet;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.ImageData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.FileUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.PickImageUtil;
import com.gardevex.frame.util.ToolsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.DownAPKService;
import sda.dehong.R;

public class SettingActivity extends ActionBarActivity implements View.OnClickListener{

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(click = "onClick", id = R.id.item_1)
    RelativeLayout item_1;
    @ViewInject(click = "onClick",id = R.id.item_2)
    RelativeLayout item_2;
    @ViewInject(click = "onClick",id = R.id.item_3)
    RelativeLayout item_3;
    @ViewInject(click = "onClick",id = R.id.item_4)
    RelativeLayout item_4;
    @ViewInject(click = "onClick",id = R.id.item_5)
    RelativeLayout item_5;
    @ViewInject(id = R.id.tv_cache)
    TextView tv_cache;
    @ViewInject(click = "onClick",id = R.id.logo)
    CircleImageView iv_icon;
    @ViewInject(click = "onClick",id = R.id.title)
    TextView title;
    @ViewInject(click = "onClick",id = R.id.btn_exit)
    Button btn_exit;
    @ViewInject(id = R.id.sign)
    EditText et_sign;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Besides binding views, the click attributes route every annotated item, the avatar, the
        // title and the exit button to this activity's onClick.
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
        userInfo = FinalDb.create(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sp.edit();
        // setUp reads userData straight away, so this screen expects Utils.getCurrentUser to
        // return a signed-in user.
        userData = Utils.getCurrentUser(context);
        setUp();
    }

    private void setUp() {
        // The disk image cache is cleared each time the screen is set up, before the avatar is
        // loaded.
        AsynImageUtil.clearDiskCache(context);
        // The avatar is preferred; headurl is used only when the avatar is empty.
        if(ToolsUtil.isEmpty(userData.getAvatar())){
            AsynImageUtil.display(iv_icon, userData.getHeadurl());
        }else{
            AsynImageUtil.display(iv_icon, userData.getAvatar());
        }
        LogUtil.Debug("name===" + userData.getNickname() + "===" + userData.getUsername());
        // When the nickname is empty, the username is shown instead.
        if(!ToolsUtil.isEmpty(userData.getNickname())){
            title.setText(userData.getNickname());
        }else{
            title.setText(userData.getUsername());
        }
        tv_cache.setText(FileUtil.size());
        // The stored intro is filled in before the watcher is attached, so loading it does not
        // trigger an upload.
        et_sign.setText(userData.getIntro());
        et_sign.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every change to the signature, down to one character, starts a full
                // compress-and-upload round, so typing can leave several requests in flight.
                PostUserInfo();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean isFinish = false;
    @Override
    public void onClick(View v)
    {
        Intent it;
        switch (v.getId()) {
            case R.id.item_1:    //修改密码
                startActivity(new Intent(context, ResetMMActivity.class));
                break;
            case R.id.item_2:   //检查更新
                CheckUpdata();
                break;
            case R.id.item_3:    //清理缓存
                // The size label is recomputed right after clearing so it shows what remains.
                FileUtil.clearSaveFolder(context);
                tv_cache.setText(FileUtil.size());
                break;
            case R.id.item_4:    //关于我们
                it = new Intent(context, WebVeiwActivity.class);
                it.putExtra("type", ACTION.LINK);
                it.putExtra("title", "关于我们");
                it.putExtra("url", "http://client.portal.example/index.php?m=content&c=index&a=lists&catid=143");
                startActivity(it);
                break;
            case R.id.logo:
                ShowPickerDialog();
                break;
            case R.id.title:
                // A new EditText is built for each dialog and captured as final so the confirm
                // listener can read it.
                final EditText editText = new EditText(context);
                new AlertDialog.Builder(context)
                        .setTitle("修改昵称")
                        .setView(editText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // An empty entry leaves nickname and the title unchanged and sends
                                // nothing.
                                if(!ToolsUtil.isEmpty(editText.getText().toString())) {
                                    nickname = editText.getText().toString();
                                    title.setText(nickname);
                                    PostUserInfo();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).create().show();
                break;
            case R.id.item_5: //协议
                it = new Intent(context, WebVeiwActivity.class);
                it.putExtra("type", ACTION.LINK);
                it.putExtra("title", "协议");
                it.putExtra("url", "http://client.portal.example/index.php?m=content&c=index&a=lists&catid=144");
                startActivity(it);
                break;
            case R.id.btn_exit: //退出当前账号
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确定退出当前账号")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Logout removes every stored UserData row locally and returns
                                // HomeActivity's pager to its first page through its static
                                // instance before closing this screen.
                                userInfo.deleteAll(UserData.class);
                                HomeActivity._instance.viewpager.setCurrentItem(0);
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).create().show();
                break;
            default:
                break;
        }
    }

    private void CheckUpdata()
    {

        DataControl.requestVersion(context, new DataResponse()
        {
            @Override
            public void onSucc(Object response)
            {
                // The response is read as a fastjson JSONObject whose "des" value becomes the
                // dialog text; the dialog offers only a confirm button.
                final JSONObject json = (JSONObject) response;
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage(json.getString("des"))
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialoginterface, int i)
                                {

                                    // commit writes synchronously, so the server's JSON is stored
                                    // under "json" before DownAPKService is started.
                                    editor.remove("json");
                                    editor.putString("json", json.toString());
                                    editor.commit();
                                    startService(new Intent(context, DownAPKService.class));
                                }
                            }).show();
            }

            @Override
            public void onFail(String error)
            {
                ToolsUtil.toast(context, error);
            }
        });
    }

    private void ShowPickerDialog()    //修改头像
    {
        // The sheet's items come from R.menu.list, and which is the chosen item's id, matched
        // against the camera and photo ids.
        new BottomSheet.Builder(this).title("修改头像").sheet(R.menu.list).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.camera:
                        PickImageUtil.startCamera(SettingActivity.this);
                        break;
                    case R.id.photo:
                        PickImageUtil.startPhoto(SettingActivity.this);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    Context context;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    UserData userData;
    ImageData imageData;
    FinalDb userInfo;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PickImageUtil.handleResult turns a camera or gallery result into a Uri; when it gives
        // null, nothing on the screen changes.
        Uri uri = PickImageUtil.handleResult(requestCode, resultCode, data);
        if (uri != null) {
            LogUtil.Debug("url===" + uri);
            // The new ImageData replaces any earlier one and stays set, so later nickname or
            // signature uploads include this image again.
            imageData = new ImageData(uri);
            AsynImageUtil.displayImageFromUri(context, iv_icon, uri);
            PostUserInfo();
        }
    }

    /**
     * Compression runs in doInBackground, off the main thread, to 640 by 400 into a temporary
     * file. onPostExecute then calls dr.onSucc(null) on the main thread whether or not an image
     * was set, so the upload always follows.
     */
    private void compressImage(final DataResponse dr){
        //压缩图片
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPostExecute(Object o)
            {
                    dr.onSucc(null);
            }

            @Override
            protected Object doInBackground(Object... params)
            {
                if(imageData != null){
                    imageData.compress(context, 640, 400, "tem_header_compress.jpg");
                }
                return null;
            }
        }.execute("");
    }


    /**
     * nickname stays null until the nickname dialog sets it and is then resent with every later
     * update.
     */
    String nickname,sign;
    private void PostUserInfo(){
        compressImage(new DataResponse() {
            @Override
            public void onSucc(final Object response1)
            {
                // The signature is read from the field when the request is built, so the latest
                // text is sent even if the upload was triggered by an earlier edit.
                DataControl.ModifyUserInfo(context, userData.getUserid(), nickname, et_sign.getText().toString(), imageData, new DataResponse() {
                    @Override
                    public void onSucc(Object response)
                    {
                        //拿到新的UserData 来更新现有的UserData
                        UserData newUserData = (UserData) response;
                        // Single quotes in the userid are doubled before it is placed in the where
                        // clause; a userid of ab'c becomes the literal 'ab''c'.
                        userInfo.update(newUserData, "userid = '" + String.valueOf(userData.getUserid()).replace("'", "''") + "'");
                        // A LOGIN action is posted on the shared bus so that any subscribers are
                        // notified of the changed user data.
                        PostEvent event = new PostEvent();
                        event.setAction(ACTION.LOGIN);
                        BusProvider.getInstance().post(event);
                        // userData is reloaded after the update so later requests use the stored
                        // row rather than the object loaded when the screen opened.
                        userData = Utils.getCurrentUser(context); //重新读取UserData
                        LogUtil.Debug("userData====" + userData.getNickname() + "===" + userData.getUsername());

                    }

                    @Override
                    public void onFail(String error)
                    {
                        ToolsUtil.toast(context, error);
                    }
                });
            }

            @Override
            public void onFail(String error)
            {
            }
        });
    }

}
