package sda.dehong;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardevex.frame.data.UserData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.request.MyHttpClient;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** Runs the real app under Robolectric against the portal stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    static PortalServer portal;

    @BeforeClass
    public static void startPortal() {
        // before the first MyApplication is made, so BASE_URL points at the stand-in
        if (portal == null) {
            portal = PortalServer.start(0);
            System.setProperty("portal.url", portal.url());
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // one HTTP client and one bus per app run, as on a device: the screens of earlier tests are gone
        MyHttpClient.client = MyHttpClient.newClient();
        Field f = Bus.class.getDeclaredField("handlersByType");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(BusProvider.getInstance())).clear();
    }

    /** Runs the main looper until the condition holds; the portal answers on other threads. */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out");
        return null;
    }

    /** Points the app at a closed port of this machine, so every request fails as with no network. */
    public static void offline() {
        MyHttpClient.init("http://127.0.0.1:1/index.php");
    }

    /** Points the app back at the portal stand-in. */
    public static void online() {
        MyHttpClient.init(portal.url());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs the seeded user in through DataControl and stores it as LoginActivity does. */
    public static UserData login() {
        UserData user = login("demo", "demo123");
        FinalDb.create(RuntimeEnvironment.getApplication()).save(user);
        return user;
    }

    public static UserData login(String name, String pwd) {
        Object[] out = new Object[1];
        DataControl.Login(RuntimeEnvironment.getApplication(), name, pwd, answer(out));
        Object r = waitFor(() -> out[0]);
        assertTrue("" + r, r instanceof UserData);
        return (UserData) r;
    }

    /** Either callback's value (onFail's message as is) lands in out[0]. */
    @SuppressWarnings("unchecked")
    public static <T> DataResponse answer(T[] out) {
        return new DataResponse() {
            @Override
            public void onSucc(Object response) {
                out[0] = (T) response;
            }

            @Override
            public void onFail(String error) {
                out[0] = (T) error;
            }
        };
    }

    /** Every view of that class at or below v, parents before their children. */
    public static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    /** The first view of that class at or below v. */
    public static <T extends View> T find(View v, Class<T> cls) {
        List<T> found = all(v, cls);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of every TextView with this id below the view, in order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(root, TextView.class)) if (t.getId() == id) out.add(t.getText().toString());
        return out;
    }
}
