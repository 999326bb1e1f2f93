/*
 * Shows one picture, whose URI arrives as the "pic" intent extra, in a zoomable view, and lets the
 * user ask for its deletion. onCreate loads the image asynchronously into the view and refreshes
 * the attached zoom handler when loading completes. Confirming the delete dialog posts a PostEvent
 * with action EDIT_PIC_SELECTED and the picture's "index" extra on the shared bus, then closes the
 * screen. Whatever receives that event decides what is removed.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.util.AsynImageUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EditPicActivity extends ActionBarActivity {

    @ViewInject(id=R.id.toolbar)
    Toolbar toolbar;
    Context context;
    @ViewInject(id=R.id.pic)
    ImageView pic;
    Uri uri;
    int index;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pic);
        FinalActivity.initInjectedView(this);
        context=this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are read without checks. getExtras() is null when the intent carries no
        // extras, and this line then throws.
        uri=Uri.parse(getIntent().getExtras().getString("pic"));
        // getInt yields 0 when "index" is absent, so a missing extra targets position 0.
        index=getIntent().getExtras().getInt("index");
        // The attacher is created before the image load starts. update() makes it re-measure the
        // drawable once the loaded picture is in the view.
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(pic);
        AsynImageUtil.displayImageFromUri(context, pic, uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mAttacher.update();
            }
        });
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setTitle("查看");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Only the home button sets this flag. The delete item opens its dialog, and the call then
       // still falls through to super.
       boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        if(item.getItemId()==R.id.action_delete) {
            new AlertDialog.Builder(context).setTitle("提示").setMessage("要删除此张照片吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostEvent event=new PostEvent();
                    event.setAction(ACTION.EDIT_PIC_SELECTED);
                    // The index, not the URI, is what identifies the picture to the event's
                    // receiver.
                    event.setObject(index);
                    BusProvider.getInstance().post(event);
                        // Closing right after posting returns the user to the screen that started
                        // this one.
                        finish();
                }
            }).create().show();
        }
        return handled || super.onOptionsItemSelected(item);
    }
}
