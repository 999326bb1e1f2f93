/*
 * Builds a screen for writing a post with a title, a body and up to six picture slots, then
 * publishing it under a chosen category. Pictures enter imageDataList from the camera (request
 * 100) or a multi-picker (request 700), and reloadImage redraws the six slots from that list.
 * Tapping an empty slot opens the picker sheet; tapping a filled one opens the edit screen, and
 * that screen's bus event removes the entry. Publishing runs as a fixed chain: onClick checks the
 * text and the login, popReply lists categories, picking one calls ShowTips, and confirming
 * compresses every listed image before uploading through DataControl. userData, title, content and
 * catData are filled earlier in that chain and read at upload time.
 */
package sda.dehong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CatData;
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
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.alvezo.picker.IntentAction;

import sda.dehong.R;
import sda.dehong.activity.EditPicActivity;
import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.LoginActivity;

public class ReleaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Points at the last fragment that ran onActivityCreated, so other classes can reach this one
     * without holding a reference.
     */
    public static ReleaseFragment _instance;
    @ViewInject(id = R.id.et_title)
    public EditText et_title;
    @ViewInject(id = R.id.et_content)
    public EditText et_content;
    @ViewInject(id = R.id.bottom)
    ScrollView bottom;
    UserData userData;
    String title;
    String content;
    @ViewInject(id = R.id.btn_release, click = "onClick")
    Button btn_release;
    @ViewInject(id = R.id.iv_1, click = "onImagePicker")
    ImageView iv_1;
    @ViewInject(id = R.id.iv_2, click = "onImagePicker")
    ImageView iv_2;
    @ViewInject(id = R.id.iv_3, click = "onImagePicker")
    ImageView iv_3;
    @ViewInject(id = R.id.iv_4, click = "onImagePicker")
    ImageView iv_4;
    @ViewInject(id = R.id.iv_5, click = "onImagePicker")
    ImageView iv_5;
    @ViewInject(id = R.id.iv_6, click = "onImagePicker")
    ImageView iv_6;
    /**
     * Raw list of the six slot ImageViews in order iv_1..iv_6, so slot j always shows
     * imageDataList entry j. Readers must cast each element back to ImageView.
     */
    List Images;
    /**
     * Display width minus 80dp, in pixels, set in onActivityCreated; setUp divides it among three
     * slots.
     */
    int screenWidth;
    /**
     * Every picked or captured image, in pick order. It may hold more than six entries: only the
     * first six are drawn, but all of them are compressed and uploaded.
     */
    public List<ImageData> imageDataList = new ArrayList<>();
    /**
     * Replaced by init with a timestamped name before each camera capture, so an earlier photo
     * file is not overwritten by the next one.
     */
    private static String TEM_IMAGE_NAME = "tem_pick_image.jpg";
    /**
     * Static so the camera result handler can read the URI that init built before the capture
     * intent was sent.
     */
    private static Uri imageUri;
    FinalDb catInfo;
    List<CatData> cacheList = new ArrayList<>();
    /**
     * Stays null until a row is tapped in the category popup; ReleaseInfo reads its id, so the
     * upload can only follow that choice.
     */
    private CatData catData = null;
    ReleaseAdapter adapter;
    PopupWindow mPopupWindow = new PopupWindow();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_release, null);
        // Binds every @ViewInject field to its view inside v and attaches the named click methods,
        // so onClick and onImagePicker must stay public and take a View.
        FinalActivity.initInjectedView(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration is paired with the unregister in onDestroyView; without it the
        // EDIT_PIC_SELECTED event would never reach this fragment.
        BusProvider.getInstance().register(this);
        _instance = this;
        Images = new ArrayList<>();
        Images.add(iv_1);
        Images.add(iv_2);
        Images.add(iv_3);
        Images.add(iv_4);
        Images.add(iv_5);
        Images.add(iv_6);

        catInfo = FinalDb.create(getActivity());

        // Subtracting 80dp leaves room for the surrounding padding and the slot margins before
        // setUp splits the rest three ways.
        screenWidth = getResources().getDisplayMetrics().widthPixels - ToolsUtil.dip2px(getActivity(), 80);

        setUp();
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    private void loadData() {
        // Fetches categories of type "99" from the server; on success the whole cacheList field is
        // replaced and the adapter is told to redraw, which works because the adapter reads the
        // field on every call.
        DataControl.requestCatInfo(getActivity(), "99", new DataResponse() {
            @Override
            public void onSucc(Object resp) {
                cacheList.clear();
                cacheList = (List<CatData>) resp;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String e) {

            }
        });
    }

    @Subscribe
    public void OnPostEventLinstener(PostEvent event) {
        switch (event.getAction()) {
            case ACTION.EDIT_PIC_SELECTED:
                // The cast to a primitive int makes remove(int) drop the entry at that position,
                // not search for an equal object; later images then shift down one slot when
                // reloadImage redraws.
                int index = (int) event.getObject();
                imageDataList.remove(index);
                reloadImage();
                break;
        }
    }

    private void setUp() {
        // Each slot is a square one third of screenWidth wide; for example, if screenWidth is
        // 840px, every slot is 280px on each side.
        int size = screenWidth / 3;

        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(iv_1.getLayoutParams());
        marginLayoutParams.height = size;// 宽高
        marginLayoutParams.width = size;
        int space = ToolsUtil.dip2px(getActivity(), 16);//边距

        // Each LinearLayout.LayoutParams copies the margins marginLayoutParams holds at that
        // moment, so the setMargins calls below change only the params built after them.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(marginLayoutParams);
        iv_1.setLayoutParams(linearLayoutParams);
        iv_3.setLayoutParams(linearLayoutParams);
        // iv_1 and iv_3 have no margins; iv_2 gets horizontal gaps, iv_4 and iv_6 get a top gap,
        // and iv_5 gets both, which spaces the middle column and the second row.
        marginLayoutParams.setMargins(space, 0, space, 0);
        LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(marginLayoutParams);
        iv_2.setLayoutParams(linearLayoutParams2);
        marginLayoutParams.setMargins(0, space, 0, 0);
        LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(marginLayoutParams);
        iv_4.setLayoutParams(linearLayoutParams3);
        iv_6.setLayoutParams(linearLayoutParams3);
        marginLayoutParams.setMargins(space, space, space, 0);
        LinearLayout.LayoutParams linearLayoutParams4 = new LinearLayout.LayoutParams(marginLayoutParams);
        iv_5.setLayoutParams(linearLayoutParams4);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_release: {
                title = et_title.getText().toString();
                content = et_content.getText().toString();
                // Both fields must be non-empty before anything else runs; the category popup and
                // the login check are reached only after this passes.
                if (ToolsUtil.isEmpty(title) || ToolsUtil.isEmpty(content)) {
                    ToolsUtil.toast(getActivity(), "标题或者内容为空");
                    return;
                }

                // Stored in a field because ReleaseInfo reads the user id later, after the
                // category and agreement dialogs.
                userData = Utils.getCurrentUser(getActivity());
                if (userData != null) {
                    popReply();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("请先登录后，再执行操作")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
            }

            break;
        }
    }

    private void ReleaseInfo(final ProgressDialog dialog) {
        compressImage(new DataResponse() {
            @Override
            public void onSucc(Object resp) {
                // Runs only after compressImage's background work is done, so every entry in
                // imageDataList has already been compressed when it is passed to the upload.
                DataControl.releastInfo(getActivity(), userData.getUserid(), title, content, catData.getCatid(), imageDataList, new DataResponse() {
                    @Override
                    public void onSucc(Object resp) {
                        ToolsUtil.toast(getActivity(), resp.toString());
                        dialog.dismiss();

                        et_title.setText("");
                        et_content.setText("");
                        // Clears the picked images and all six slots after a successful upload.
                        imageDataList.clear();
                        for (int i = 0; i < Images.size(); i++) {
                            ImageView imageView = (ImageView) Images.get(i);
                            try {
                                // The add icon is set and then cleared, which leaves each slot
                                // with a null drawable; onImagePicker treats a null drawable as an
                                // empty slot that opens the picker.
                                imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add));
                            } catch (Exception e) {
                            }
                            imageView.setImageDrawable(null);
                            imageView.invalidate();
                        }

                        // After publishing, switches the home pager to page index 4 and the user
                        // centre pager to index 2; both static instances must already exist.
                        HomeActivity._instance.viewpager.setCurrentItem(4);
                        UserCenterFragment._instance.viewPager.setCurrentItem(2);
                    }

                    @Override
                    public void onFail(String e) {
                        dialog.dismiss();
                        ToolsUtil.toast(getActivity(), e);
                    }
                });
            }

            @Override
            public void onFail(String e) {
            }
        });

    }

    /**
     * Named as the click handler in the iv_1..iv_6 annotations. A filled slot's tag must parse as
     * an integer, and it is used as an index into imageDataList.
     */
    public void onImagePicker(View view) {
        ImageView imageView = (ImageView) view;
        Drawable drawable = imageView.getDrawable();

        if (drawable == null) {
            ShowPickerDialog();
        } else {
            Intent intent = new Intent(getActivity(), EditPicActivity.class);
            int index = Integer.parseInt(imageView.getTag().toString());
            intent.putExtra("index", index);
            // The index and URI let EditPicActivity send back an EDIT_PIC_SELECTED event carrying
            // the same index.
            intent.putExtra("pic", imageDataList.get(index).imgUri.toString());
            getActivity().startActivity(intent);
        }
    }

    private void compressImage(final DataResponse dr) {
        // Compression runs in doInBackground off the UI thread; onPostExecute then calls back on
        // the UI thread, so the upload and the dialog work in the callback happen there.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPostExecute(Object o) {
                dr.onSucc(null);
            }

            @Override
            protected Object doInBackground(Object... params) {
                for (int i = 0; i < imageDataList.size(); i++) {
                    ImageData imageData = imageDataList.get(i);
                    // Each image gets its own temp name from its list position, so tem_0.jpg,
                    // tem_1.jpg and so on do not overwrite one another.
                    imageData.compress(getActivity(), 640, 400, "tem_" + i + ".jpg");
                }
                return null;
            }
        }.execute("");
    }

    /**
     * Called before every camera capture; a timestamp in milliseconds gives each photo a separate
     * file and a separate imageUri.
     */
    private static void init() {
        Date date = new Date();
        TEM_IMAGE_NAME = "temp_" + date.getTime() + ".jpg";
        String url = "file://" + FileUtil.appSavePathFile(TEM_IMAGE_NAME);
        imageUri = Uri.parse(url);
        LogUtil.Debug("TIME===" + url + "== " + imageUri);
    }

    private void ShowPickerDialog() {
        new BottomSheet.Builder(getActivity())
                .title("上传图片")
                .sheet(R.menu.list)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The camera writes its photo to imageUri, and request code 100 tells
                            // onActivityResult to add that URI to the list.
                            case R.id.camera:
                                init();
                                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(i, 100);
                                break;
                            case R.id.photo:
                                Intent intent = new Intent();
                                // Request code 700 routes the picker's result through
                                // PickImageUtil.handleMultiResult in onActivityResult.
                                intent.setAction(IntentAction.ACTION_MULTIPLE_PICK);
                                startActivityForResult(intent, 700);
                                break;
                        }
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // only keep the photo when the camera actually produced one
                if (resultCode == Activity.RESULT_OK)
                    imageDataList.add(new ImageData(imageUri));
                break;
            case 700:
                // A null array means nothing usable came back, so the list is left unchanged;
                // otherwise every returned URI is added in order.
                Uri[] uris = PickImageUtil.handleMultiResult(requestCode, resultCode, data);
                if (uris != null) {
                    for (int i = 0; i < uris.length; i++)
                        imageDataList.add(new ImageData(uris[i]));
                }
                break;
        }
        // Runs for every request code, even a cancelled one, so the slots always match
        // imageDataList after returning.
        reloadImage();
    }

    private void popReply() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.pop_for_cat, null);
        TextView btn_cancel = (TextView) view
                .findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // The server request starts first, but the list opens with the rows cached locally; the
        // server rows replace them when loadData's callback runs.
        loadData();
        ListView listView = (ListView) view.findViewById(R.id.listview);
        cacheList = catInfo.findAllByWhere(CatData.class, "cat_type = '99'");//根据列别
        LogUtil.Debug("cacheList===" + cacheList.size());
        adapter = new ReleaseAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped category is kept in catData for ReleaseInfo, and the agreement dialog
                // is shown only after this choice.
                catData = (CatData) parent.getItemAtPosition(position);
                mPopupWindow.dismiss();
                ShowTips();
            }
        });

        // The popup fills the screen and takes focus, so the form behind it cannot be edited while
        // a category is being chosen.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored to the bottom scroll view only to get a window token; Gravity.TOP with zero
        // offsets puts the popup at the top of the window.
        mPopupWindow.showAtLocation(bottom, Gravity.TOP, 0, 0);
        mPopupWindow.update();
    }

    private void ShowTips() {
        new AlertDialog.Builder(getActivity())
                .setTitle("协议")
                .setMessage("1、尊重网上道德，遵守中华人民共和国关于互联网信息管理的相关法律法规。\n" +
                        "2、示例网管理人员有权保留或删除其管辖中的任意内容。 \n" +
                        "3、您在示例网发表的作品，示例网有权在网站内转载或引用。\n" +
                        "4、您将对您发布的信息的真实性负责，在信息使用过程中产生的任何纠纷示例网将不负任何责任。\n")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is passed into ReleaseInfo, whose upload callbacks
                        // dismiss it on both success and failure.
                        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "正在发布请稍后");
                        ReleaseInfo(progressDialog);
                    }
                })
                .create().show();
    }

    private void reloadImage() {
        for (int i = 0; i < Images.size(); i++) {//重置
            ImageView imageView = (ImageView) Images.get(i);
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add));
            imageView.setImageDrawable(null);
            imageView.invalidate();
        }

        int size = 0;
        // Only six slots exist, so at most six images are drawn; for example, with eight entries
        // slots 0..5 show entries 0..5, and entries 6 and 7 appear in no slot.
        if (imageDataList.size() > 6) size = 6;
        else
            size = imageDataList.size();
        for (int j = 0; j < size; j++) {
            LogUtil.Debug("image==" + imageDataList.size() + "===" + imageDataList.get(j).imgUrl);
            ImageView imageView = (ImageView) Images.get(j);
            AsynImageUtil.displayImageFromUri(getActivity(), imageView, imageDataList.get(j).imgUri);
            imageView.invalidate();
        }
    }

    /**
     * Shows the current cacheList, one title per row; getItem returns the CatData that the popup's
     * item click stores in catData.
     */
    private class ReleaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cacheList.size();
        }

        @Override
        public Object getItem(int position) {
            return cacheList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatData item = cacheList.get(position);
            // BaseAdapterHelper reuses convertView when it can, and otherwise inflates
            // listview_bottom_cell.
            BaseAdapterHelper helper = BaseAdapterHelper.get(getActivity(), convertView, parent, R.layout.listview_bottom_cell);
            helper.setText(R.id.title, item.getTitle());
            return helper.getView();
        }
    }
}
