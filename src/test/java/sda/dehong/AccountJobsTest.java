/*
 * Drives the log-in and sign-up screens and the DataControl account calls against the test portal,
 * and checks the toasts, the UserData rows kept by FinalDb and the answers the portal gives. The
 * static helpers at the end sign up, log in, submit the sign-up form and add favourites without
 * going through every screen. Each helper waits for an asynchronous answer by polling a one-slot
 * array that the callback fills.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.alvezo.picker.IntentAction;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.authorize.AuthorizeActivity;
import sda.dehong.activity.LogUpActivity;
import sda.dehong.activity.LoginActivity;

/** Log in, log in through a platform, register, and the rules of log-in, sign-up and favourites. */
public class AccountJobsTest extends PortalTest {
    /**
     * Pre-incremented in signUp and appended to the generated name, so two accounts made in one
     * run get different suffixes even if nanoTime gives the same digits.
     */
    static int seq;

    @Test
    public void loginWithPrefilledNameAndPasswordStoresUser() throws Exception {
        // The test relies on the log-in screen reading these two preference keys into its fields,
        // so the click below submits demo and demo123 without any typing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("name", "demo").putString("pwd", "demo123").commit();
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_login).performClick();
        // The log-in screen finishes after a successful answer, so isFinishing marks the point
        // after which the toast and the stored row can be checked.
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        List<UserData> users = FinalDb.create(login).findAll(UserData.class);
        assertEquals(1, users.size());
        assertEquals("1", users.get(0).getUserid());
        assertEquals("演示用户", users.get(0).getNickname());
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("pwd", null)); // the password is not kept
        Field pwd = UserData.class.getDeclaredField("pwd"); // nor in the stored user's row
        pwd.setAccessible(true);
        assertNull(pwd.get(users.get(0)));
    }

    @Test
    public void loginWithQqWeiboWechatThroughSignInPage() {
        // buttons[i] and names[i] are paired: the i-th button must open an authorize page whose
        // header text is names[i], and the user stored afterwards must be named names[i] plus
        // _user.
        int[] buttons = {R.id.btn_qq, R.id.btn_wb, R.id.btn_wx};
        String[] names = {"QQ", "SinaWeibo", "Wechat"};
        for (int i = 0; i < 3; i++) {
            LoginActivity login = start(LoginActivity.class, new Intent());
            login.findViewById(buttons[i]).performClick();
            Intent page = nextStarted();
            assertEquals(AuthorizeActivity.class.getName(), page.getComponent().getClassName());
            AuthorizeActivity auth = start(AuthorizeActivity.class, page);
            // The authorize page is read by position: the first child of its root holds the header
            // whose first child is the platform name, and the second child is clicked to finish.
            ViewGroup root = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(names[i], ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getText().toString());
            root.getChildAt(1).performClick();
            waitFor(login::isFinishing);
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
            // A new LoginActivity is started each round, yet one row is still expected, so a later
            // platform log-in must not leave a second stored user.
            List<UserData> users = FinalDb.create(login).findAll(UserData.class);
            assertEquals(1, users.size());
            assertEquals(names[i] + "_user", users.get(0).getNickname());
        }
    }

    @Test
    public void registerWithPickedAvatarAndNickname() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_logup).performClick();
        LogUpActivity logup = start(LogUpActivity.class, nextStarted());
        logup.findViewById(R.id.iv_set).performClick();
        // Choosing the photo entry in the sheet opened by the avatar button starts a pick for
        // result, which is answered by hand below.
        pickFromSheet(R.id.photo);
        Intent pick = shadowOf(logup).getNextStartedActivityForResult().intent;
        assertEquals(IntentAction.ACTION_PICK, pick.getAction());
        File img = new File(logup.getFilesDir(), "picked.png");
        // The stub image is copied into app storage first, so the file URI handed back in
        // EXTRA_DATA points at a real file.
        Files.copy(Paths.get("stubs/portal/files/avatar.png"), img.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(logup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(IntentAction.EXTRA_DATA, new String[]{Uri.fromFile(img).toString()}));
        logup.findViewById(R.id.btn_nick_name).performClick();
        Dialog nick = ShadowAlertDialog.getLatestAlertDialog();
        find(nick.getWindow().getDecorView(), EditText.class).setText("小明");
        ((android.app.AlertDialog) nick).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling after the dialog's positive click lets its handler set the nickname before the
        // form is filled and submitted.
        idle();
        // nanoTime modulo 100000000 leaves at most eight digits, e.g. 1234567890123 gives
        // reg67890123, so each run registers a name the portal has not seen.
        String name = "reg" + System.nanoTime() % 100000000;
        fill(logup, name, "secret1", "secret1", "爱好新闻");
        assertEquals("注册成功，请执行登录", submit(logup));
        UserData user = login(name, "secret1");
        assertEquals("小明", user.getNickname());
        assertEquals("爱好新闻", user.getIntro());
        // The avatar comes back as a portal path under /files/up rather than the local picked
        // file.
        assertTrue(user.getAvatar().contains("/files/up"));
    }

    @Test
    public void loginAnswersUnknownNameWrongPasswordAndUserWithPasswordAndAvatar() throws Exception {
        // The nobody_ prefix plus nanoTime gives a name no test here registers, so the portal
        // answers with its unknown-name text.
        assertEquals("用户名不存在", loginError("nobody_" + System.nanoTime(), "x"));
        assertEquals("密码错误", loginError("demo", "wrong"));
        UserData user = login("demo", "demo123");
        // The raw DataControl.Login answer keeps the password in the private pwd field, read
        // through reflection; the LoginActivity test above expects it cleared once stored.
        java.lang.reflect.Field pwd = UserData.class.getDeclaredField("pwd");
        pwd.setAccessible(true);
        assertEquals("demo123", pwd.get(user));
        assertTrue(user.getAvatar().endsWith("/files/avatar.png"));
    }

    @Test
    public void signUpChecksAndServerCodesAsShown() {
        // One screen serves all cases; fill overwrites all four fields each time, so no input
        // carries over from one case to the next.
        LogUpActivity logup = start(LogUpActivity.class, new Intent());
        String name = "su" + System.nanoTime() % 100000000;
        // Each case changes one input from a valid form and expects its own toast; only the last
        // case registers an account.
        fill(logup, "", "secret1", "secret1", "");
        assertEquals("用户名或密码为空", submit(logup));
        fill(logup, name, "secret1", "secret2", "");
        assertEquals("两次密码不一致", submit(logup));
        fill(logup, "demo", "secret1", "secret1", "");
        assertEquals("用户名已经存在", submit(logup));
        fill(logup, "admin", "secret1", "secret1", "");
        assertEquals("用户名禁止注册", submit(logup));
        fill(logup, "a!", "secret1", "secret1", "");
        assertEquals("用户名为空或者用户名格式错误", submit(logup));
        fill(logup, name, "12", "12", "");
        assertEquals("密码为空，或者密码不正确", submit(logup));
        fill(logup, name, "secret1", "secret1", "");
        assertEquals("注册成功，请执行登录", submit(logup));
        // the nickname left at its default ("昵   称") is not sent: the portal names the user after the account
        assertEquals(name, login(name, "secret1").getNickname());
    }

    @Test
    public void favouriteAddCodesAsShown() {
        UserData user = signUp("secret1");
        // The key follows the content_catid-id-1 form, with a random id so the first add is new
        // and the second hits the duplicate answer, while a key of the text bad gets the failure
        // answer.
        String fid = "content_12-" + System.nanoTime() % 100000000 + "-1";
        assertEquals("收藏成功", addFavourite(user, fid));
        assertEquals("已经存在于收藏夹", addFavourite(user, fid));
        assertEquals("收藏失败，请稍后再试", addFavourite(user, "bad"));
    }

    static String addFavourite(UserData user, String fid) {
        String[] out = new String[1];
        // answer(out) gives the callback the one-slot array; waitFor returns the reply once out[0]
        // is set.
        DataControl.CollectionManager(RuntimeEnvironment.getApplication(), 100017, user.getUserid(), fid, "t", "u", 0, answer(out));
        return waitFor(() -> out[0]);
    }

    /**
     * Sets all four sign-up fields, including the sign field, so a case can clear what an earlier
     * one typed.
     */
    static void fill(LogUpActivity a, String name, String pwd, String pwd2, String sign) {
        ((EditText) a.findViewById(R.id.user_name)).setText(name);
        ((EditText) a.findViewById(R.id.pwd_1)).setText(pwd);
        ((EditText) a.findViewById(R.id.pwd_2)).setText(pwd2);
        ((EditText) a.findViewById(R.id.tv_sign)).setText(sign);
    }

    /** Clicks 注册 and waits for the next toast. */
    static String submit(LogUpActivity a) {
        // Counting toasts before the click, instead of resetting, lets the wait tell a new toast
        // from one already recorded, even when both have the same text.
        int n = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_logup).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the item of that menu id in the open BottomSheet. */
    static void pickFromSheet(int itemId) {
        // The sheet is the newest dialog; its GridView items are MenuItems, matched by id and
        // clicked by position.
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i) instanceof android.view.MenuItem
                    && ((android.view.MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, i);
                return;
            }
        // Reached only when no item in the open sheet has the wanted id.
        throw new AssertionError("no item " + itemId);
    }

    /** A new portal user with this password, logged in and stored as LoginActivity does. */
    static UserData signUp(String pwd) {
        // The name is u, up to eight digits of nanoTime and the next seq value, e.g. u12345678 and
        // 3 give u123456783.
        String name = "u" + System.nanoTime() % 100000000 + ++seq, out[] = new String[1];
        DataControl.Logup(RuntimeEnvironment.getApplication(), null, null, name, pwd, null, answer(out));
        // The sign-up answer is parsed as a number, and only a value above zero counts as success
        // here.
        assertTrue(Integer.parseInt(waitFor(() -> out[0])) > 0);
        UserData user = login(name, pwd);
        FinalDb.create(RuntimeEnvironment.getApplication()).save(user);
        return user;
    }

    static String loginError(String name, String pwd) {
        // Declared as Object because the same callback yields a UserData on success; callers pass
        // credentials that fail, so the slot ends up holding the error text.
        Object[] out = new Object[1];
        DataControl.Login(RuntimeEnvironment.getApplication(), name, pwd, answer(out));
        return (String) waitFor(() -> out[0]);
    }
}
