// Stand-in for ShareSDK's sign-in page (library not served by any registry): a title bar with the
// platform's name and one button that signs in as the platform's local account; Back cancels.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;

/**
 * Started by Platform.showUser with the platform name in EXTRA_PLATFORM. Creates the adapter class
 * named by the meta-data "AuthorizeAdapter" of its own manifest entry and calls its onCreate.
 */
public class AuthorizeActivity extends Activity {
    public static final String EXTRA_PLATFORM = "cn.sharesdk.platform";
    private Platform platform;
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platform = ShareSDK.getPlatform(this, getIntent().getStringExtra(EXTRA_PLATFORM));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TitleLayout title = new TitleLayout(this);
        title.getTvTitle().setText(platform.getName());
        root.addView(title);
        Button signIn = new Button(this);
        signIn.setText("Sign in as " + platform.getName() + " user");
        signIn.setOnClickListener(v -> report(true));
        root.addView(signIn);
        setContentView(root);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String adapterClass = info.metaData == null ? null : info.metaData.getString("AuthorizeAdapter");
            if (adapterClass == null) return;
            AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(adapterClass).getDeclaredConstructor().newInstance();
            adapter.activity = this;
            adapter.titleLayout = title;
            adapter.onCreate();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        report(false);
    }

    private void report(boolean signedIn) {
        if (reported) return;
        reported = true;
        platform.authorized(signedIn);
        finish();
    }
}
