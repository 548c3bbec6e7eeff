/*
 * Shows a welcome screen with a swipeable pager of feature pages, a row of indicator dots, and
 * buttons that start the login or registration screen for a result. onCreate builds the pager and
 * the dots in code and adds them to containers from the layout. The adapter's scroll callback
 * finds the dots view by its id and moves the active dot. Results arrive in onActivityResult,
 * where a successful login or registration passes the user name to launchMainScreen, which starts
 * the main action in this package and finishes. Registration details are kept in fields, saved
 * across recreation, and passed on to the login screen.
 */
package com.pribetro.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.R;
import com.pribetro.account.testing.TestingSettings;

public class WelcomeActivity extends FragmentActivity {
    
    /**
     * Request codes tell onActivityResult which child activity returned.
     */
    private static final int REQUEST_CODE_LOGIN_SUCEEDED = 0;
    private static final int REQUEST_CODE_REGISTRATION_SUCEEDED = 1;
    /**
     * Set true only when registration returns OK and cleared when either child is cancelled; while
     * true, launchLoginScreen prefills the registered credentials instead of the stored previous
     * user name.
     */
    private boolean mRegistered;
    private String mRegisteredUser = "";
    private String mRegisteredPassword = "";
    /**
     * Used both as the adapter's page count and as the number of dots; the page fragments index
     * the welcome_feature_drawables and welcome_features arrays from 0 to this count minus one.
     */
    private static final int PAGES_COUNT = 4;

    private ViewPager mViewPager;
    private MyPagerAdapter mPagerAdapter;

    /**
     * Written straight into a LayoutParams width, so it is applied as a pixel value.
     */
    public static int LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH = 400;

    static void setupAppUrlLink(final Activity activity) {
        final SpannableString ssPowered =
                new SpannableString(activity.getResources().getString(R.string.app_url));
        ssPowered.setSpan(new URLSpan(activity.getString(R.string.app_url)), 0, ssPowered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textViewUrl = (TextView)activity.findViewById(R.id.textViewPowered);
        textViewUrl.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://" + activity.getString(R.string.app_url)));
                activity.startActivity(i);
            }
        });
        textViewUrl.setText(ssPowered);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        // Restores what onSaveInstanceState wrote; on a first launch the fields keep their
        // empty-string defaults.
        if (savedInstanceState != null) {
            mRegistered = savedInstanceState.getBoolean("registered");
            mRegisteredUser = savedInstanceState.getString("registered_user");
            mRegisteredPassword = savedInstanceState.getString("registered_password");
        }
        
        // view pager
        mViewPager = new ViewPager(this);
        // The pager is built in code, so it needs an id for its state to be restored and for
        // FragmentPagerAdapter, which uses the container id in its fragment tags.
        mViewPager.setId(R.id.welcome_view_pager);
        ViewGroup viewPagerContainer = (ViewGroup) findViewById(R.id.viewPagerContainer);
        viewPagerContainer.addView(mViewPager);
        // The adapter's constructor makes itself the pager's adapter and page-change listener, so
        // nothing else needs wiring.
        mPagerAdapter = new MyPagerAdapter(this, mViewPager);
        // dots
        WelcomeDotsLayout dotsLayout = new WelcomeDotsLayout(this, PAGES_COUNT, 0);
        // MyPagerAdapter.onPageScrolled looks this view up by this id.
        dotsLayout.setId(R.id.welcome_dots_layout);
        ViewGroup dotsFrame = (ViewGroup) findViewById(R.id.dotsLayout);
        dotsFrame.addView(dotsLayout);

        View buttonLaunch = findViewById(R.id.buttonAuth);
        buttonLaunch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                launchLoginScreen();
            }
        });
        
        View buttonRegister = findViewById(R.id.buttonRegisterMode);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                launchRegistrationScreen();
            }
        });
        
        //setup new account header
        SpannableString ss = new SpannableString(getResources().getString(R.string.account_new));
        ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The empty URLSpan gives the text link styling only; taps go to the click listener set
        // above.
        ss.setSpan(new URLSpan(""), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getApplication().getPackageName().equals("com.forsync")) {
        }
        ((TextView)buttonRegister).setText(ss);
        
        setupAppUrlLink(this);
        setupDebugMode();
        // Changes the login button's width and the orientation before the first layout pass.
        adjustToScreen(buttonLaunch);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putBoolean("registered", mRegistered);
        outState.putString("registered_user", mRegisteredUser);
        outState.putString("registered_password", mRegisteredPassword);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        String user;
        switch (requestCode) {
             case REQUEST_CODE_LOGIN_SUCEEDED:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        user = data.getStringExtra("user");
                        launchMainScreen(user);
                        break;
    
                    case Activity.RESULT_CANCELED:
                        mRegistered = false;
                        break;
                }
                break;
    
            case REQUEST_CODE_REGISTRATION_SUCEEDED:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mRegistered = true;
                        mRegisteredUser = data.getStringExtra("user");
                        mRegisteredPassword = data.getStringExtra("password");
                        launchMainScreen(mRegisteredUser);
                        break;
    
                    case Activity.RESULT_CANCELED:
                        mRegistered = false;
                        break;
                }
                break;
        }
    }
    
    private void launchRegistrationScreen() {
        final Intent intent = new Intent(this, NewAccountActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REGISTRATION_SUCEEDED);
    }

    private void launchLoginScreen() {
        final Intent intent = new Intent(this, AccountActivity.class);
        // After a registration in this session the login screen gets the new credentials;
        // otherwise it gets only the last saved user name.
        if (mRegistered) {
            intent.putExtra("registered", mRegistered)
                    .putExtra("user", mRegisteredUser)
                    .putExtra("password", mRegisteredPassword);
        } else {
            // Null when no name was ever stored, in which case the extra is null.
            final String previuosUser = PreferenceManager.getDefaultSharedPreferences(this).getString("prev_username",
                    null);
            intent.putExtra("user", previuosUser);
        }
        startActivityForResult(intent, REQUEST_CODE_LOGIN_SUCEEDED);
    }
    
    private void launchMainScreen(String user) {
        Intent intent = new Intent("com.lanvilor.intent.action.MAIN");
        // Restricting the implicit action to this package keeps the intent from resolving to other
        // apps.
        intent.setPackage(getPackageName());

        // mRegisteredUser stays "" unless a registration succeeded, so only the freshly registered
        // user gets the new-account extra.
        if(user.equals(mRegisteredUser)){
            intent.putExtra("com.lanvilor.intent.extra.ACCOUNT_IS_NEW", true);
        }
        startActivity(intent);
        // Finishing removes the welcome screen from the back stack once the main screen starts.
        finish();
    }

    /**
     * A tap on the pager container opens TestingSettings; nothing is attached if the layout lacks
     * that view.
     */
    private void setupDebugMode() {
        final View pagerContainer = findViewById(R.id.viewPagerContainer);
        if (pagerContainer != null) {
            final WelcomeActivity activity = this;
            pagerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, TestingSettings.class));
                }
            });
        }
    }

    /**
     * Large screens keep their orientation, and only when the package name matches do they get the
     * fixed button width. Other screens are always locked to portrait, and the button fills the
     * parent under the same package check.
     */
    private void adjustToScreen(final View buttonLaunch) {
        if (Utils.isScreenSizeLarge()) {
            if (getApplication().getPackageName().equals("com.lanvilor")) {
                buttonLaunch.getLayoutParams().width = WelcomeActivity.LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
            }
        } else {
            if (getApplication().getPackageName().equals("com.lanvilor")) {
                buttonLaunch.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    
    /**
     * Supplies one fragment per page and listens to the same pager to keep the dots in step. The
     * constructor registers it on the pager, so creating it is enough to make the pager work.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final FragmentActivity mActivity;

        private final ViewPager mViewPager;

        public MyPagerAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int index) {
            // simply create new MyPagerFragment with respective index
            Bundle args = new Bundle();
            args.putInt("pager_index", index);
            // Fragment.instantiate with arguments lets the fragment manager rebuild the page with
            // the same index after recreation.
            return Fragment.instantiate(mActivity, MyPagerFragment.class.getName(), args);
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // change active dot
            WelcomeDotsLayout dotsLayout = (WelcomeDotsLayout)mActivity.findViewById(R.id.welcome_dots_layout);
            // The position is the page at the left edge of the screen, so the dot changes as a
            // swipe back begins and as a swipe forward settles; setActiveDot does nothing when the
            // index is unchanged.
            dotsLayout.setActiveDot(position);
        }

        @Override
        public void onPageSelected(int position) {

        }
    }
    
    /**
     * Fragment for view pager page
     */
    public static class MyPagerFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // load arguments
            Bundle args = getArguments();
            // inflate view
            View pagerView = inflater.inflate(R.layout.welcome_page, container, false);
            // Without arguments the page keeps the image and text from the layout.
            if (args != null) {
                // load page image
                int pagerIndex = args.getInt("pager_index");
                ImageView pagerImage = (ImageView)pagerView.findViewById(R.id.imageView1);
                TypedArray welcomeFeatureDrawables = getResources()
                        .obtainTypedArray(R.array.welcome_feature_drawables);
                // Gives -1 when the index is past the end of the array.
                int welcomeFeatureDrawable = welcomeFeatureDrawables.getResourceId(pagerIndex, -1);
                // TypedArray must be recycled after reading; the resource id is already copied
                // out.
                welcomeFeatureDrawables.recycle();
                pagerImage.setImageResource(welcomeFeatureDrawable);

                // change text
                TextView pagerText = (TextView)pagerView.findViewById(R.id.textView1);
                String welcomeFeature = getResources().getStringArray(R.array.welcome_features)[pagerIndex];
                // Feature strings are format patterns whose placeholders are filled with the app
                // name.
                welcomeFeature = String.format(welcomeFeature, getString(R.string.app_name));
                pagerText.setText(welcomeFeature);
            }
            return pagerView;

        }

    }

}
