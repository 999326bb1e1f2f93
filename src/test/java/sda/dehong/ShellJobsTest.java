/*
 * Tests the splash screen, the home shell's tabs, its settings gate and back-key exit, and the
 * update check with its APK download. Several tests rely on the portal offering an update
 * described by DES, which startHome and the settings tests compare against the dialog message.
 * portalData reaches into the server's private data so a test can remove an entry and put it back,
 * holding the server's lock while it does. assertDownloadStarted checks the two effects of
 * accepting an update: the version JSON saved to default preferences and a started DownAPKService.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.LoadingActivity;
import sda.dehong.activity.LoginActivity;
import sda.dehong.activity.SettingActivity;

/** The splash, the main shell, the update check and the APK download. */
public class ShellJobsTest extends PortalTest {
    /**
     * Must equal the description the portal gives with its update, since each dialog message is
     * compared with it.
     */
    static final String DES = "2.0 版：界面更新，修复若干问题。";

    /** The portal stand-in's data of one kind ("appad", "appdy"), to give the app other answers. */
    static JsonObject portalData(String kind) throws Exception {
        // Reflection reads the server's private field d; the live object is returned, so a change
        // alters what the server answers until it is put back.
        Field f = PortalServer.class.getDeclaredField("d");
        f.setAccessible(true);
        return ((JsonObject) f.get(portal)).getAsJsonObject(kind);
    }

    /** Starts the home screen and waits for the update dialog its creation brings up. */
    static HomeActivity startHome() {
        // Clears earlier dialogs, so the wait ends only on the dialog this start brings.
        ShadowAlertDialog.reset();
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        AlertDialog update = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(DES, shadowOf(update).getMessage().toString());
        return home;
    }

    static AlertDialog clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the click posted before callers check its effects.
        idle();
        return dialog;
    }

    static void swipe(View v, float dx) {
        // ACTION_DOWN at (10, 10) and ACTION_UP dx pixels to the side 50 ms later, with no moves
        // between; a negative dx swipes left.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    static void assertHomeStarted() {
        Intent next = waitFor(PortalTest::nextStarted);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashReportsInstallShowsAdvertThenOpensHome() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Waits for the "intalled" flag, spelled as the app stores it, which is set once the
        // install has been reported.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("intalled", false));
        waitFor(() -> ((ImageView) c.get().findViewById(R.id.iv_adv)).getDrawable());
        assertHomeStarted();
        c.destroy();
    }

    @Test
    public void swipeRightOver250pxSkipsSplash() {
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        View bottom = c.get().findViewById(R.id.bottom_area);
        // 200 px right and 300 px left do not skip, but 300 px right starts home and finishes the
        // splash.
        swipe(bottom, 200);
        swipe(bottom, -300);
        assertNull(nextStarted());
        swipe(bottom, 300);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void splashMovesOnWithoutAdvertOrNetwork() throws Exception {
        JsonObject appad = portalData("appad");
        JsonElement splash;
        synchronized (portal) {
            // Removing advert "1" under the server's lock leaves the splash without an advert;
            // finally puts it back even if the test fails.
            splash = appad.remove("1");
        }
        try {
            ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            assertHomeStarted();
            assertNull(((ImageView) c.get().findViewById(R.id.iv_adv)).getDrawable());
            c.destroy();
        } finally {
            synchronized (portal) {
                appad.add("1", splash);
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the splash toasts the failure and still moves on to home.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("网络连接失败，请检查你的网络设置", ShadowToast.getTextOfLatestToast());
        assertHomeStarted();
        c.destroy();
    }

    @Test
    public void splashMovesOnWhenTheAdvertRequestFails() {
        // offline makes the advert request fail; online is restored in finally so later tests
        // reach the server.
        offline();
        try {
            ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            assertHomeStarted();
            c.destroy();
        } finally {
            online();
        }
    }

    @Test
    public void tabsSwitchPagesTitleAndSettings() {
        HomeActivity home = startHome();
        // Tabs are visited in the order 2, 3, 4, 5, 1, so the page is (i + 1) % 5: i = 4 clicks
        // action_1 and expects page 0.
        int[] tabs = {R.id.action_2, R.id.action_3, R.id.action_4, R.id.action_5, R.id.action_1};
        int[] titles = {R.string.item_2, R.string.item_3, R.string.item_4, R.string.item_5, R.string.app_name};
        TextView title = home.findViewById(R.id.title);
        View settings = home.findViewById(R.id.settings);
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            idle();
            assertEquals((i + 1) % 5, home.viewpager.getCurrentItem());
            assertEquals(home.getString(titles[i]), title.getText().toString());
            // The settings button shows only on page 4, the user centre, reached when i is 3.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, settings.getVisibility());
            if (i == 3) { // the user centre while logged out offers a login
                AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("请先登录后，再执行操作", shadowOf(login).getMessage().toString());
                clickOk(login);
                assertLoginRequested(home);
            }
        }
    }

    static void assertLoginRequested(HomeActivity home) {
        ShadowActivity.IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
        // The login is started for a result with request code 10000.
        assertEquals(10000, r.requestCode);
    }

    @Test
    public void settingsNeedLogin() {
        HomeActivity home = startHome();
        home.findViewById(R.id.settings).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertLoginRequested(home);
        // After logging in the same button opens SettingActivity without a prompt.
        login();
        home.findViewById(R.id.settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithin2sExits() {
        HomeActivity home = startHome();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再一次点击退出程序", ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms lets the 2-second window lapse, so the next press counts as a first
        // press and the third one, within the window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeChecksForUpdateAtStart() {
        startHome();
        // Accepting the update dialog brought up at start begins the download.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertDownloadStarted();
    }

    /** OK on the update dialog stored the portal's version JSON and started DownAPKService. */
    static void assertDownloadStarted() {
        Context app = RuntimeEnvironment.getApplication();
        String json = PreferenceManager.getDefaultSharedPreferences(app).getString("json", "");
        // The stored JSON's url is the portal URL with /index.php replaced by /files/app.apk.
        assertEquals(portal.url().replace("/index.php", "/files/app.apk"), JSON.parseObject(json).getString("url"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownAPKService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void settingsUpdateDownloadsApkAndOpensInstaller() {
        login();
        SettingActivity setting = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        setting.findViewById(R.id.item_2).performClick();
        AlertDialog update = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(DES, shadowOf(update).getMessage().toString());
        clickOk(update);
        assertDownloadStarted();
        // Robolectric only records a started service, so the test creates it and runs one start
        // command with flags 0 and start id 1.
        DownAPKService service = Robolectric.buildService(DownAPKService.class).create().startCommand(0, 1).get();
        Intent install = waitFor(PortalTest::nextStarted);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file must be as long as the portal's APK, and the service stops itself
        // once done.
        assertEquals(new File("stubs/portal/files/app.apk").length(), apk.length());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void updateOfferedOnlyWhenPortalVersionIsNewer() {
        login();
        Context app = RuntimeEnvironment.getApplication();
        SettingActivity setting = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        for (int installed : new int[] {2, 3, 1}) { // the portal offers id 2
            // The installed version code is changed in place before each check.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = installed;
            ShadowToast.reset();
            setting.findViewById(R.id.item_2).performClick();
            // 2 and 3 are not older than the offered version and get a toast with no dialog; only
            // 1 gets the dialog, and running it last keeps assertNull from seeing an earlier
            // dialog.
            if (installed > 1) {
                assertEquals("已经是最新版", waitFor(ShadowToast::getTextOfLatestToast));
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            } else
                assertEquals(DES, shadowOf(waitFor(ShadowAlertDialog::getLatestAlertDialog)).getMessage().toString());
        }
    }
}
