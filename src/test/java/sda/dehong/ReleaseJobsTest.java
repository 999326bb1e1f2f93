/*
 * Tests the post-publishing page reached through the home screen's third tab. Photos enter six
 * image slots from a camera or a gallery picker, open in a viewer that can delete them, and go out
 * with a post. openRelease installs a MediaStore provider that answers the scan call, starts
 * HomeActivity, taps action_3 and keeps the ReleaseFragment; the other helpers read the home and
 * release fields it sets, so it must run first. chooseSource drives a slot's bottom sheet and
 * returns the intent the app started, and takePhoto then plays the camera by writing a JPEG to the
 * requested file and answering RESULT_OK. publish drives a whole post, and myPost finds it again
 * by title in DataControl.requestMyReleastList's answer.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gardevex.frame.data.ReleaseData;
import com.gardevex.frame.request.DataControl;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.alvezo.picker.PickerActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.EditPicActivity;
import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.LoginActivity;
import sda.dehong.fragment.ReleaseFragment;
import sda.dehong.fragment.UserCenterFragment;

/** Adding, viewing and deleting photos, and publishing a post, on the home pager's page 2. */
public class ReleaseJobsTest extends PortalTest {
    /**
     * Slot indices used by filled and chooseSource point into this array, so they run from 0 to 5
     * in on-screen order.
     */
    static final int[] SLOTS = {R.id.iv_1, R.id.iv_2, R.id.iv_3, R.id.iv_4, R.id.iv_5, R.id.iv_6};
    /**
     * Set by openRelease and null before it; deleteInEditPicEmptiesThatSlot re-reads release after
     * switching tabs.
     */
    HomeActivity home;
    ReleaseFragment release;

    /**
     * Robolectric's MediaStore provider plus the media scanner's "scan_file" call it lacks, which Android 11+
     * makes for an app targeting API 22 that gives the camera a file:// EXTRA_OUTPUT; it answers the file's uri.
     */
    public static class MediaWithScanner extends ContentProvider {
        /**
         * Taken when this provider is built, so it is whatever was registered for the MediaStore
         * images URI at that moment; queries and inserts go to it, which keeps rows added by
         * galleryPicture visible.
         */
        final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return media.query(uri, p, s, a, o); }
        public Uri insert(Uri uri, ContentValues values) { return media.insert(uri, values); }
        /**
         * No type is reported, and delete and update change nothing and report zero rows.
         */
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
    }

    void openRelease() {
        // Registered before the activity starts, so the camera request the fragment builds already
        // finds the scan call.
        Robolectric.setupContentProvider(MediaWithScanner.class, MediaStore.AUTHORITY);
        home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.action_3).performClick();
        // Looked up after the tab click, so it is the instance the pager is showing.
        release = SubscriptionJobsTest.fragment(home, ReleaseFragment.class);
    }

    boolean filled(int slot) {
        // A slot counts as filled when its ImageView holds any drawable; getView is only non-null
        // while the fragment has a view.
        return ((ImageView) release.getView().findViewById(SLOTS[slot])).getDrawable() != null;
    }

    /** Taps the empty slot, picks "camera" (0) or "photo" (1) in the bottom sheet: what the app starts. */
    IntentForResult chooseSource(int slot, int item) {
        // An empty slot opens the bottom sheet instead of the viewer.
        release.getView().findViewById(SLOTS[slot]).performClick();
        // The sheet's list is the first AbsListView in the latest dialog; position item is
        // clicked, so 0 is the camera and 1 the gallery.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class).performItemClick(null, item, item);
        idle();
        // idle first lets the click's posted work start the activity; the result is null if
        // nothing was started for a result.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static PopupWindow popup() {
        // The most recent popup shown anywhere in the application, null if none has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The camera writes a JPEG where EXTRA_OUTPUT says and answers RESULT_OK. */
    void takePhoto(int slot) throws Exception {
        IntentForResult camera = chooseSource(slot, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
            // Any decodable JPEG is enough; the 64 x 48 size and blank pixels do not matter to the
            // fragment.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // Null data matches a camera that wrote to EXTRA_OUTPUT and returns no intent.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** A picture row in the device's MediaStore, where the picker looks. */
    static Uri galleryPicture(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The returned content uri is what the picker later hands back, so tests compare imgUri
        // against it.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void cameraAndGalleryPickerFillTheSlots() throws Exception {
        openRelease();
        takePhoto(0);
        assertTrue(filled(0));
        // One camera photo gives one list entry whose imgUrl is a file URL ending in temp_ plus
        // digits and .jpg.
        assertEquals(1, release.imageDataList.size());
        assertTrue(release.imageDataList.get(0).imgUrl.matches("file://.*/temp_\\d+\\.jpg"));

        // Inserted in this order, so newer is the later row and the picker lists it first.
        Uri older = galleryPicture("a.jpg"), newer = galleryPicture("b.jpg");
        IntentForResult pick = chooseSource(1, 1);
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(700, pick.requestCode & 0xffff);
        // the app's bare action reaches the picker through the manifest
        assertEquals(PickerActivity.class.getName(), home.getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
        // The intent is started by hand as a copy, since Robolectric only records the app's start.
        PickerActivity picker = start(PickerActivity.class, new Intent(pick.intent));
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        assertEquals(2, grid.getAdapter().getCount()); // newest first
        grid.performItemClick(null, 0, 0);
        // Position 0 then 1 selects newer before older; the single Button confirms the selection.
        grid.performItemClick(null, 1, 1);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and data are delivered to home as the answer to the app's own
        // request.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(3, release.imageDataList.size());
        // Picks follow the camera photo in selection order, so newer lands at index 1 and older at
        // 2.
        assertEquals(newer, release.imageDataList.get(1).imgUri);
        assertEquals(older, release.imageDataList.get(2).imgUri);
        assertTrue(filled(1) && filled(2));
        // Three entries fill slots 0 to 2 only.
        assertTrue(!filled(3));
    }

    @Test
    public void deleteInEditPicEmptiesThatSlot() throws Exception {
        openRelease();
        SubscriptionJobsTest.tab(home, R.id.action_5); // the page left behind ends: 100026 must not reach it
        SubscriptionJobsTest.tab(home, R.id.action_3);
        // Re-read because the tab round trip can leave a different fragment instance on the page.
        release = SubscriptionJobsTest.fragment(home, ReleaseFragment.class);
        takePhoto(0);
        takePhoto(1);
        // Kept so the survivor can be checked after the delete shifts the list.
        Uri second = release.imageDataList.get(1).imgUri;
        release.getView().findViewById(R.id.iv_1).performClick(); // a filled slot opens the viewer
        // A filled slot starts the viewer with a plain start, not one for a result.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(0, view.getIntExtra("index", -1));
        assertEquals(release.imageDataList.get(0).imgUrl, view.getStringExtra("pic"));
        // The viewer is started by hand with the intent the fragment built.
        EditPicActivity edit = start(EditPicActivity.class, view);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        // The delete menu item asks for confirmation; only the positive button removes the photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(1, release.imageDataList.size());
        // The list is compacted: the second photo moves to index 0 and slot 0, leaving slot 1
        // empty rather than slot 0.
        assertEquals(second, release.imageDataList.get(0).imgUri);
        assertTrue(filled(0));
        assertTrue(!filled(1));
    }

    @Test
    public void editPicFitsAPictureThatArrivesAfterTheViewerIsShown() {
        String pic = "file://" + new File("stubs/portal/files/pic1.png").getAbsolutePath(); // 8 x 8
        ImageLoader.getInstance().pause(); // still loading while the viewer is laid out
        EditPicActivity edit = start(EditPicActivity.class, new Intent().putExtra("pic", pic).putExtra("index", 0));
        ImageLoader.getInstance().resume();
        ImageView view = edit.findViewById(R.id.pic);
        // The drawable only arrives once the loader resumes, after layout has already run.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // The matrix scale must map the 8-pixel image onto the view's width: a 480-pixel-wide view
        // needs a scale of 60.
        assertEquals(view.getWidth(), 8 * m[Matrix.MSCALE_X], 0.01); // fitted to the view's width
    }

    /** Title, content, category 0 of the popup (本地), the agreement: the stand-in's answer toasted. */
    void publish(String title) {
        release.et_title.setText(title);
        // Content is derived from the title, so each post gets non-empty, distinct content.
        release.et_content.setText("内容 " + title);
        release.getView().findViewById(R.id.btn_release).performClick();
        // The release button opens a popup whose list holds the categories.
        ListView cats = popup().getContentView().findViewById(R.id.listview);
        waitFor(() -> cats.getAdapter().getCount() == 3); // a=appdy id=99
        cats.performItemClick(null, 0, 0);
        // The agreement dialog's positive button sends the post.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Publishing is asynchronous, so the success toast is what ends the wait.
        waitFor(() -> "发布成功待审核".equals(ShadowToast.getTextOfLatestToast()));
    }

    static ReleaseData myPost(String title) {
        // One-element holder that answer fills from the callback, since a lambda can't assign a
        // local variable.
        Object[] got = new Object[1];
        DataControl.requestMyReleastList(RuntimeEnvironment.getApplication(), "1", 1, answer(got));
        // Returns the first post whose title matches, or null when none does; the list cast is
        // unchecked.
        for (ReleaseData d : waitFor(() -> (List<ReleaseData>) got[0])) if (d.getTitle().equals(title)) return d;
        return null;
    }

    @Test
    public void publishedPostWithItsPhotoOpensMyPosts() throws Exception {
        login();
        openRelease();
        takePhoto(0);
        // nanoTime makes the title unique, so myPost cannot match a post left by an earlier run.
        String title = "发布 " + System.nanoTime();
        publish(title);
        // After success the form is cleared and the slots emptied.
        assertEquals("", release.et_title.getText().toString());
        assertTrue(!filled(0));
        // The home pager moves to page 4, and the user centre's own pager to page 2.
        assertEquals(4, home.viewpager.getCurrentItem());
        UserCenterFragment centre = SubscriptionJobsTest.fragment(home, UserCenterFragment.class);
        assertEquals(2, ((ViewPager) centre.getView().findViewById(R.id.viewpager)).getCurrentItem());
        ReleaseData post = myPost(title);
        assertEquals("13", post.getCatid());
        // The thumbnail pointing under /files/up shows the camera photo was uploaded with the
        // post.
        assertTrue(post.getThumb().contains("/files/up")); // the photo went with it
    }

    @Test
    public void secondPostDoesNotResendTheFirstPostsPhotos() throws Exception {
        login();
        openRelease();
        takePhoto(0);
        String first = "第一 " + System.nanoTime(), second = "第二 " + System.nanoTime();
        publish(first);
        // The first publish must empty the photo list; otherwise the second post would carry its
        // photo.
        assertTrue(release.imageDataList.isEmpty());
        // Returns to the release page after publishing moved the pager away.
        home.findViewById(R.id.action_3).performClick();
        publish(second);
        assertTrue(myPost(first).getThumb().contains("/files/up"));
        // The second post went out with no photo, so its thumbnail is empty.
        assertEquals("", myPost(second).getThumb());
    }

    @Test
    public void releaseNeedsTitleContentAndALogin() {
        openRelease();
        release.et_title.setText("只有标题");
        release.getView().findViewById(R.id.btn_release).performClick();
        // The title alone fails the check, which toasts before any category popup is shown.
        assertEquals("标题或者内容为空", ShadowToast.getTextOfLatestToast());
        assertNull(popup());

        release.et_content.setText("内容");
        release.getView().findViewById(R.id.btn_release).performClick(); // logged out
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录后，再执行操作", shadowOf(dialog).getMessage().toString());
        assertNull(popup());
        // Accepting the login prompt starts LoginActivity after idle runs the posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
