/*
 * Decides whether the host activity shows an ad and keeps that decision current. AdsHandler
 * follows the lifecycle of its activity. onCreate stores the activity and account, listens for
 * preference changes and, when the network location provider is enabled, for location fixes.
 * onStart listens for connectivity changes and refreshes; onStop and onDestroy undo those
 * registrations. Every refresh goes through updateAd. AdsActivity and AdsListActivity each own one
 * handler and forward their callbacks to it.
 */
package com.pribetro.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.pribetro.Account;
import com.pribetro.Preferences;

/**
 * Acts as its own LocationListener, so the same instance is both registered in onCreate and
 * removed in onDestroy.
 */
public class AdsHandler implements LocationListener {
    
    private PreferenceListener mPreferenceListener;
    private ConnectivityReceiver mConnectivityReceiver;
    private Account mAccount;
    private Activity mActivity;


    public AdsHandler() {
        mConnectivityReceiver = new ConnectivityReceiver();
        mPreferenceListener = new PreferenceListener();
    }
    
    /**
     * Must be called before onStart, onStop, onDestroy or updateAd, because each of them uses
     * mActivity.
     */
    void onCreate(Activity activity) {
        mActivity = activity;
        mAccount = Preferences.getPreferences(mActivity).getAccount();
        Preferences prefs = Preferences.getPreferences(mActivity);
        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceListener);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            boolean networkProviderSupported = false;
            try {
                // isProviderEnabled can throw IllegalArgumentException for a provider the device
                // lacks. That case counts as unsupported, so no location updates are requested.
                networkProviderSupported = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {}
    
            if (networkProviderSupported) {
                // Requests fixes at intervals of at least 1000 ms and 500 m. Each fix is stored in
                // the static sLocation through onLocationChanged.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500.0f, this);
            }
        }
    }
    
    void onStart() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver listens only between onStart and onStop, so changes made while the activity
        // was stopped go unseen. The immediate updateAd catches up on them.
        mActivity.registerReceiver(mConnectivityReceiver, filter);
        updateAd();
    }
    
    void onStop() {
        mActivity.unregisterReceiver(mConnectivityReceiver);
    }

    void onDestroy() {
        if (mPreferenceListener != null) {
            Preferences prefs = Preferences.getPreferences(mActivity);
            prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        }
        // Paired with the request in onCreate.
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(this);
        }
        // With these cleared, any late updateAd call does nothing because of its null check.
        mAccount = null;
        mActivity = null;
    }

    void updateAd() {
        // The flag is true only for a non-premium account on a connected network. For example, a
        // premium account gives false whatever the network, and a free account offline gives false
        // too. sLocation is still null until the first fix arrives.
        if (mActivity != null && mAccount != null) {
            Utils.updateAd(mActivity, sLocation, !mAccount.isPremium()
                    && isNetworkConnected());
        }
    }
    
    /**
     * Returns false when there is no ConnectivityManager or no active network, so an unknown
     * connection state hides the ad.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * SherlockActivity that shows ads unless the account is premium.
     */
    public static class AdsActivity extends SherlockActivity {
        
        AdsHandler mAdsHandler;
        
        public AdsActivity() {
            mAdsHandler = new AdsHandler();
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The handler is built in the constructor but is bound to this activity only here,
            // after super.onCreate.
            mAdsHandler.onCreate(this);
        }
        
        @Override
        protected void onStart() {
            super.onStart();
            mAdsHandler.onStart();
        }
        
        @Override
        protected void onStop() {
            // Teardown runs before super.onStop, the reverse of onStart, where the handler runs
            // after super.
            mAdsHandler.onStop();
            super.onStop();
        }
        
        @Override
        protected void onDestroy() {
            mAdsHandler.onDestroy();
            super.onDestroy();
        }
        
        /**
         * Lets subclasses force a refresh outside the connectivity and preference triggers.
         */
        protected void updateAd() {
            mAdsHandler.updateAd();
        }        
    }
    
    /**
     * SherlockListActivity that shows ads unless the account is premium.
     */
    public static class AdsListActivity extends SherlockListActivity {
        
        AdsHandler mAdsHandler;
        
        public AdsListActivity() {
            mAdsHandler = new AdsHandler();
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdsHandler.onCreate(this);
        }
        
        @Override
        protected void onStart() {
            super.onStart();
            mAdsHandler.onStart();
        }
        
        @Override
        protected void onStop() {
            mAdsHandler.onStop();
            super.onStop();
        }
        
        @Override
        protected void onDestroy() {
            mAdsHandler.onDestroy();
            super.onDestroy();
        }
        
        protected void updateAd() {
            mAdsHandler.updateAd();
        }        
    }
    
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAd();            
        }
    }

	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the account_premium key triggers a refresh. updateAd is posted through
			// runOnUiThread, so it runs on the UI thread whatever thread delivered the change.
			if ("account_premium".equals(key)) {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateAd();
					}
				});
			}
		}
		
	}

    /**
     * Static, so the last fix is shared by every AdsHandler and outlives any one activity.
     */
    private static Location sLocation;
    
    @Override
    public void onLocationChanged(Location location) {
        sLocation = location;
    }
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

}
