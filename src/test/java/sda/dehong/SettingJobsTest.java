/*
 * Tests the settings screen against the portal server: the avatar taken by camera, nickname and
 * intro edits, the password change and its refusals, clearing the cache, the about and terms
 * pages, and logging out. Most tests first sign up a fresh account through AccountJobsTest, so
 * SettingActivity finds a stored user. stored reads that user back from FinalDb and asserts there
 * is exactly one row. resetPassword fills ResetMMActivity's three fields and returns the text of
 * the toast that its click brings.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevex.frame.data.UserData;
import com.gardevex.frame.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.ResetMMActivity;
import sda.dehong.activity.SettingActivity;
import sda.dehong.activity.WebVeiwActivity;

/** The settings screen (SettingActivity and ResetMMActivity) and ResetMMActivity's outcomes. */
public class SettingJobsTest extends PortalTest {

    @Test
    public void changeAvatarNicknameAndIntro() throws Exception {
        // The account is signed up and stored locally before the screen opens, so the screen has a
        // user to edit.
        UserData user = AccountJobsTest.signUp("secret1");
        // Android (target SDK < 30) hands a file:// output to the camera through the media provider's scan
        Robolectric.setupContentProvider(ReleaseJobsTest.MediaWithScanner.class, MediaStore.AUTHORITY);
        SettingActivity setting = start(SettingActivity.class, new Intent());
        setting.findViewById(R.id.logo).performClick();
        // Choosing the camera in the avatar's sheet makes the activity create the output file and
        // start the capture.
        AccountJobsTest.pickFromSheet(R.id.camera);
        Intent camera = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the picture where it was asked to and answers RESULT_OK without data
        File out = new File(FileUtil.appSavePathFile(""));
        assertEquals(1, out.listFiles().length);
        // A real PNG replaces the empty file, so there is an image to upload.
        Files.copy(Paths.get("stubs/portal/files/avatar.png"), out.listFiles()[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(setting).receiveResult(camera, Activity.RESULT_OK, null);
        // The avatar is uploaded, and the stored URL pointing under /files/up marks the end of
        // that upload.
        waitFor(() -> stored(setting).getAvatar().contains("/files/up"));

        setting.findViewById(R.id.title).performClick();
        AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
        find(nick.getWindow().getDecorView(), EditText.class).setText("新昵称");
        // The positive button sends the new nickname; the title view shows it once the stored user
        // has it.
        nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "新昵称".equals(stored(setting).getNickname()));
        assertEquals("新昵称", ((TextView) setting.findViewById(R.id.title)).getText().toString());

        ((EditText) setting.findViewById(R.id.sign)).setText("新简介");
        waitFor(() -> "新简介".equals(stored(setting).getIntro()));
        // None of the edits changes which user is stored.
        assertEquals(user.getUserid(), stored(setting).getUserid());
    }

    @Test
    public void changePassword() {
        UserData user = AccountJobsTest.signUp("secret1");
        SettingActivity setting = start(SettingActivity.class, new Intent());
        setting.findViewById(R.id.item_1).performClick();
        // item_1 only starts ResetMMActivity, so the test opens it by hand with the recorded
        // intent.
        ResetMMActivity reset = start(ResetMMActivity.class, nextStarted());
        assertEquals("修改成功", resetPassword(reset, "secret1", "secret2", "secret2"));
        // The new password logs in as the same user id.
        assertEquals(user.getUserid(), login(user.getUsername(), "secret2").getUserid());
    }

    @Test
    public void resetPasswordOutcomes() {
        UserData user = AccountJobsTest.signUp("secret1");
        // Opened without the settings screen: the checks below do not need it.
        ResetMMActivity reset = start(ResetMMActivity.class, new Intent());
        assertEquals("以上信息不能有空", resetPassword(reset, "secret1", "", "secret2"));
        assertEquals("两次输入密码不一致", resetPassword(reset, "secret1", "secret2", "secret3"));
        // An empty field is reported before the mismatch, and both before the old password is
        // checked against the server.
        assertEquals("旧密码输入错误", resetPassword(reset, "wrong1", "secret2", "secret2"));
        // None of the refused attempts changed the password, so the new one is still rejected.
        assertEquals("密码错误", AccountJobsTest.loginError(user.getUsername(), "secret2"));
    }

    @Test
    public void clearCache() throws Exception {
        AccountJobsTest.signUp("secret1");
        File cached = new File(FileUtil.appSavePathFile("cached.jpg"));
        // 2048 bytes in the save directory make the size read "2.0KB"; item_3 clears it to "0B"
        // and removes the file.
        Files.write(cached.toPath(), new byte[2048]);
        SettingActivity setting = start(SettingActivity.class, new Intent());
        TextView size = setting.findViewById(R.id.tv_cache);
        assertEquals("2.0KB", size.getText().toString());
        setting.findViewById(R.id.item_3).performClick();
        assertEquals("0B", size.getText().toString());
        assertFalse(cached.exists());
    }

    @Test
    public void aboutAndTermsOpenTheirPages() {
        AccountJobsTest.signUp("secret1");
        SettingActivity setting = start(SettingActivity.class, new Intent());
        int[] items = {R.id.item_4, R.id.item_5};
        String[] titles = {"关于我们", "协议"};
        for (int i = 0; i < 2; i++) {
            setting.findViewById(items[i]).performClick();
            Intent it = nextStarted();
            assertEquals(WebVeiwActivity.class.getName(), it.getComponent().getClassName());
            // item_4 and item_5 open the same web page activity with type 10001; the catid is 143
            // + i, so 143 and then 144.
            assertEquals(10001, it.getIntExtra("type", 0));
            assertEquals(titles[i], it.getStringExtra("title"));
            assertEquals("http://client.portal.example/index.php?m=content&c=index&a=lists&catid=" + (143 + i), it.getStringExtra("url"));
        }
    }

    @Test
    public void logOut() {
        AccountJobsTest.signUp("secret1");
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Home is put on page 4, so the return to page 0 shows that logging out moved it.
        home.viewpager.setCurrentItem(4);
        SettingActivity setting = start(SettingActivity.class, new Intent());
        setting.findViewById(R.id.btn_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(setting.isFinishing());
        // Logging out removes the stored user row.
        assertTrue(FinalDb.create(setting).findAll(UserData.class).isEmpty());
        assertEquals(0, home.viewpager.getCurrentItem());
    }

    /** The media provider's answer to a scan: the file's content uri. */
    static UserData stored(Activity a) {
        // Exactly one stored user is expected; a second row would fail here rather than return the
        // wrong account.
        List<UserData> users = FinalDb.create(a).findAll(UserData.class);
        assertEquals(1, users.size());
        return users.get(0);
    }

    /** Fills the three fields, clicks 确定 and waits for the next toast. */
    static String resetPassword(ResetMMActivity a, String old, String pwd, String again) {
        ((EditText) a.findViewById(R.id.old_mm)).setText(old);
        ((EditText) a.findViewById(R.id.new_mm)).setText(pwd);
        ((EditText) a.findViewById(R.id.re_news_mm)).setText(again);
        // Counting toasts before the click lets the wait end on a new toast even when its text
        // repeats the previous one.
        int n = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }
}
