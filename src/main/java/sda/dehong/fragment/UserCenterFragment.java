/*
 * Shows the signed-in user's avatar, nickname and intro above a three-tab pager of child
 * fragments. setUp rebuilds the pager adapter and tab strip, then, when Utils.getCurrentUser
 * returns a user, clears the image disk cache and loads the profile into the header. It runs in
 * onActivityCreated and again for every PostEvent on the bus, whatever its action. With no
 * signed-in user the header keeps whatever it showed before.
 */
package sda.dehong.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.CollectionData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.squareup.otto.Subscribe;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class UserCenterFragment extends Fragment implements View.OnClickListener {
    @ViewInject(id = R.id.indicator)
    PagerSlidingTabStrip indicator;
    @ViewInject(id = R.id.viewpager)
    ViewPager viewPager;
    @ViewInject(id=R.id.logo)
    CircleImageView user_icon;
    @ViewInject(id=R.id.title)
    TextView title;
    @ViewInject(id=R.id.sign)
    TextView sign;
    @ViewInject(id = R.id.top_area)
    public RelativeLayout top_content;
    /**
     * Recreated on every setUp call.
     */
    MyFragmentAdapter adapter;
    List<CollectionData> list = new ArrayList<>();

    /**
     * Read by getPageTitle by position; its length has to cover the three pages getCount reports.
     */
    String[] titles = {"收藏","评论","发布"};
    FinalDb userInfo ;
    UserData userData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_center, null);
        FinalActivity.initInjectedView(this, view);
        return view;
    }
    /**
     * Static handle to the most recently created instance, assigned in onActivityCreated.
     */
    public static  UserCenterFragment _instance;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _instance = this;
        // Paired with the unregister in onDestroyView, so events reach the subscriber only while
        // the view exists.
        BusProvider.getInstance().register(this);
        setUp();
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    private void setUp() {
        // Failures in pager setup are swallowed, so the profile header below is still filled.
        try {
            // Uses the child manager, so the tab pages belong to this fragment rather than to the
            // activity.
            adapter = new MyFragmentAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);
            indicator.setShouldExpand(true);
            indicator.setViewPager(viewPager);
        }catch (Exception e){

        }
        if (Utils.getCurrentUser(getActivity())!=null){
            userData = Utils.getCurrentUser(getActivity());
            try{
                // Clearing the disk cache first means the avatar is loaded again rather than
                // served from a cached copy under the same url.
                AsynImageUtil.clearDiskCache(getActivity());
                // avatar is preferred, and headurl is used when avatar is empty.
                if (!ToolsUtil.isEmpty(userData.getAvatar())){
                    AsynImageUtil.display(user_icon,userData.getAvatar());
                }else {
                    AsynImageUtil.display(user_icon,userData.getHeadurl());
                }

                title.setText(userData.getNickname());
                sign.setText(userData.getIntro());
            }catch (Exception e){}
        }
    }

    /**
     * Reacts to every event without checking its action, so any post rebuilds the pager and the
     * header.
     */
    @Subscribe
    public void OnPostEventLinstener(PostEvent event){
        LogUtil.Debug("event==="+event.getAction());
        setUp();

    }

    private class MyFragmentAdapter extends FragmentStatePagerAdapter {

        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position){
                case 0:
                    fragment = new MyCollectionFragment();
                    break;
                case 1:
                    fragment = new MyCommentListFragment();
                    break;
                case 2:
                    fragment = new MyReleaselistFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public void onClick(View v) {

    }
}
