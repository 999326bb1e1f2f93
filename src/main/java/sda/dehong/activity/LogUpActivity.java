/*
 * Runs the sign-up screen: the register button reads and checks the form, then RegiserUser decides
 * whether the picked avatar must first be compressed, and RegiserInfo sends everything through
 * DataControl.Logup and turns the server's reply code into a toast. The avatar comes from a bottom
 * sheet that starts a camera or gallery pick, whose result returns in onActivityResult and is kept
 * in imageData. Nickname and sign reach the request through the fields nick_name and Sign, set
 * during the click, so the request sees whatever those fields hold at that moment.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.gardevex.frame.data.ImageData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.PickImageUtil;
import com.gardevex.frame.util.ToolsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class LogUpActivity extends ActionBarActivity implements View.OnClickListener {


    List<ImageData> imageDataList = new ArrayList<>();
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;

    @ViewInject(id = R.id.btn_logup, click = "onClick")
    Button btn_logup;
    @ViewInject(id = R.id.user_name)
    EditText et_name;

    @ViewInject(id = R.id.pwd_1)
    EditText et_pwd;

    @ViewInject(id = R.id.pwd_2)
    EditText pwd_2;

    @ViewInject(click = "onClick", id = R.id.btn_nick_name)
    ImageView btn_nick_name;

    @ViewInject(click = "onClick", id = R.id.iv_set)
    CircleImageView user_icon;


    @ViewInject(id = R.id.tv_sign)
    EditText et_sign;
    @ViewInject(id = R.id.et_nickname)
    TextView tv_nickname;

    /**
     * Both stay null unless the user supplied a value, and Logup then receives null for them; once
     * set they keep their value across later presses of the register button.
     */
    String nick_name;
    String Sign;

    String Name;
    String Pwd;
    String Pwd_2;

    /**
     * Null until a picture is picked; RegiserUser uses null to skip compression and upload no
     * avatar.
     */
    ImageData imageData;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logup);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_logup:

                // The nickname label starts with a spaced placeholder; any other text there was
                // put in by the nickname dialog and is taken as the chosen nickname.
                if (!tv_nickname.getText().toString().equals("昵   称")) {
                    nick_name = tv_nickname.getText().toString();
                }
                if (!ToolsUtil.isEmpty(et_sign.getText().toString())) {
                    Sign = et_sign.getText().toString();
                }
                Name = et_name.getText().toString();
                Pwd = et_pwd.getText().toString();
                Pwd_2 = pwd_2.getText().toString();
                // Emptiness is checked before comparing the two passwords, so a blank pair reports
                // the empty-field message rather than a match.
                if (ToolsUtil.isEmpty(Name) || ToolsUtil.isEmpty(Pwd) || ToolsUtil.isEmpty(Pwd_2)) {
                    ToolsUtil.toast(context, "用户名或密码为空");
                } else {
                    if (!Pwd.equals(Pwd_2)) {
                        ToolsUtil.toast(context, "两次密码不一致");
                    } else {
                        RegiserUser();
                    }
                }

                break;

            case R.id.iv_set:
                ShowPickerDialog();
                break;

            case R.id.btn_nick_name:

                // Blank dialog input leaves the label as it was, so the placeholder check above
                // still treats it as no nickname.
                final EditText et_nick = new EditText(context);
                new AlertDialog.Builder(context).setTitle("设置昵称").setView(et_nick)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (!ToolsUtil.isEmpty(et_nick.getText().toString())) {
                                    tv_nickname.setText(et_nick.getText().toString());
                                }

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();


                break;
        }

    }

    /**
     * Runs imageData.compress with 640, 400 and "temp.jpg" on a background thread, then calls
     * dr.onSucc(null) from onPostExecute on the UI thread; nothing here calls onFail, and the ""
     * passed to execute is ignored by doInBackground.
     */
    private void compressImage(final DataResponse dr) {
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                dr.onSucc(null);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                imageData.compress(context, 640, 400, "temp.jpg");
                return null;
            }
        }.execute("");

    }


    /**
     * With an avatar, the upload waits until compression has finished, so Logup gets imageData in
     * the state compress leaves it; without one it is sent at once.
     */
    private void RegiserUser() {
        if (imageData != null) {
            compressImage(new DataResponse() {
                @Override
                public void onSucc(Object response) {
                    RegiserInfo();
                }

                @Override
                public void onFail(String error) {
                }
            });
        } else {
            RegiserInfo();
        }
    }

    /**
     * The reply is a numeric string: -1, -4, -6 and -8 pick their own messages, any other value is
     * parsed as an int and only a positive one, e.g. "25", shows the success toast; 0 or other
     * negatives show nothing. The screen stays open after success.
     */
    private void RegiserInfo() {
        DataControl.Logup(context, nick_name, Sign, Name, Pwd, imageData, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                String result = ((String) response);

                if (result.equals("-1")) {
                    ToolsUtil.toast(context, "用户名已经存在");
                } else if (result.equals("-4")) {
                    ToolsUtil.toast(context, "用户名禁止注册");
                } else if (result.equals("-6")) {
                    ToolsUtil.toast(context, "用户名为空或者用户名格式错误");
                } else if (result.equals("-8")) {
                    ToolsUtil.toast(context, "密码为空，或者密码不正确");
                } else {
                    // A non-numeric reply makes parseInt throw NumberFormatException here.
                    int code = Integer.parseInt(result);
                    if (code > 0)
                        ToolsUtil.toast(context, "注册成功，请执行登录");
                }
            }

            @Override
            public void onFail(String error) {
                ToolsUtil.toast(context, error);
            }
        });

    }


    private void ShowPickerDialog() {
        // which carries the id of the tapped item from R.menu.list, so the cases compare against
        // menu ids rather than positions.
        new BottomSheet.Builder(this).title("修改头像").sheet(R.menu.list).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.camera:
                        PickImageUtil.startCamera(LogUpActivity.this);
                        break;

                    case R.id.photo:
                        PickImageUtil.startPhoto(LogUpActivity.this);
                        break;
                }
            }
        }).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null uri leaves any earlier choice in imageData and the current preview unchanged.
        Uri uri = PickImageUtil.handleResult(requestCode, resultCode, data);
        if (uri != null) {
            imageData = new ImageData(uri);
            AsynImageUtil.displayImageFromUri(context, user_icon, imageData.imgUri);
        }
    }
}
