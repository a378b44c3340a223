/*
 * Full-screen activity with a transparent window that hosts a UserCenterFragment in a
 * DrawerLayout. onCreate reads the character id extra and passes it, together with the drawer, to
 * the fragment's setUp, then opens the drawer once the first draw is about to happen. The back key
 * closes an open drawer before it leaves the activity, and activity results go to the fragment.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.fragment.UserCenterFragment;

public class RaltatecUserCenterActivity extends FragmentActivity{
    public static final String KTag = "MGSDK.UserCenterActivity";
    /**
     * Both ids are resolved by name through ViewUtil once, when the class loads.
     */
    private static final int mDrawerId = ViewUtil.getId("drawer_layout");
    private static final int mNavigationDrawer = ViewUtil.getId("navigation_drawer");

    private DrawerLayout mDrawerLayout;

    private UserCenterFragment mUserCenterFragment;

    private String mCharId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ViewUtil.getLayoutId(this, "activity_user_center"));

        // A color of 0 is fully transparent in ARGB, so nothing is drawn behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // mCharId stays null when the extra is missing, and that null is passed on to setUp.
            if (extras != null) {
                mCharId = intent.getStringExtra("id.co.raltatec.android.sdk.usercenter.characterId");
            }
        }

        mDrawerLayout = (DrawerLayout) findViewById(mDrawerId);
        mUserCenterFragment = (UserCenterFragment)getSupportFragmentManager().findFragmentById(mNavigationDrawer);
        mUserCenterFragment.setUp(mNavigationDrawer, mDrawerLayout, mCharId);

        // View tree observer to wait for all views to be created before
        // requesting to open the drawer on launch
        final ViewTreeObserver observer = mDrawerLayout.getViewTreeObserver();
        // The listener removes itself on its first call, so the drawer opens only once, on the
        // first draw pass after layout. Returning true lets that draw go ahead.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mDrawerLayout != null) {
                    ViewTreeObserver localObserver = mDrawerLayout.getViewTreeObserver();
                    if (localObserver != null) {
                        localObserver.removeOnPreDrawListener(this);
                    }
                }
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is already closed does it leave
        // the activity.
        if (mUserCenterFragment.isDrawerOpen()) {
            mUserCenterFragment.closeDrawer();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment receives the result before the activity's own handling runs.
        mUserCenterFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
