/*
 * Lets a signed-in user change their password. The three fields are read when the button is
 * pressed and checked for blanks and for the new password matching its confirmation. Only then are
 * they sent to the server, with the user id taken from the first UserData row in the local
 * FinalDb. A progress dialog is shown before the request and dismissed by whichever callback runs,
 * and the server's reply or error text appears as a toast.
 */
package sda.dehong.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class ResetMMActivity extends ActionBarActivity implements View.OnClickListener{

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar ;
    @ViewInject(id = R.id.old_mm)
    EditText et_old_mm;
    @ViewInject(id = R.id.new_mm)
    EditText et_new_mm;
    @ViewInject(id = R.id.re_news_mm)
    EditText et_re_new_mm;
    @ViewInject(click = "onClick",id = R.id.btn_ok)
    Button btn_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetmm);
        // Injection must follow setContentView so the annotated fields bind to views of the
        // inflated layout; before it, toolbar and the text fields are not yet set.
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
        userInfo = FinalDb.create(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在修改，请稍后...");
        // Only the first stored row is used; when the table is empty, userData is left unset.
        userlist = userInfo.findAll(UserData.class);
        if (userlist.size() > 0){
            userData = userlist.get(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Context context;
    UserData userData;
    List<UserData> userlist = new ArrayList<UserData>();
    FinalDb userInfo;
    ProgressDialog dialog;
    /**
     * Filled by onClick just before ReSetMm reads them, so they always carry the values of the
     * latest submit that passed the checks.
     */
    String old_mm,new_mm,re_new_mm;
    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.btn_ok:
                old_mm = et_old_mm.getText().toString();
                new_mm = et_new_mm.getText().toString();
                re_new_mm = et_re_new_mm.getText().toString();
                // Blanks are checked first, so a form with an empty field gets the empty-fields
                // toast even if the two new entries also differ.
                if(!ToolsUtil.isEmpty(old_mm) && !ToolsUtil.isEmpty(new_mm) && !ToolsUtil.isEmpty(re_new_mm)) {
                    // Only the new password and its confirmation are compared here; the old
                    // password is passed on as typed.
                    if(new_mm.equals(re_new_mm)){
                        dialog.show();
                        ReSetMm();
                    }else{
                        ToolsUtil.toast(context,"两次输入密码不一致");
                    }
                }else {
                    ToolsUtil.toast(context,"以上信息不能有空");
                }
                break;
            default:
                break;
        }
    }

    private void ReSetMm(){
        // Both callbacks dismiss the dialog, so it closes on success and on failure alike.
        DataControl.ResetMm(context, userData.getUserid(), old_mm, new_mm, new DataResponse() {
            @Override
            public void onSucc(Object response)
            {
                ToolsUtil.toast(context, response.toString());
                dialog.dismiss();
            }

            @Override
            public void onFail(String error)
            {
                ToolsUtil.toast(context, error);
                dialog.dismiss();
            }
        });
    }


}
