/*
 * Wraps the app's default SharedPreferences in a process-wide singleton that reads and writes
 * three long root ids, a first-run flag and an account-configured flag. getPreferences builds the
 * instance on its first call, after renaming an older preferences file. Every later call returns
 * that same instance, whatever context is passed. Setters write through commit, so the values are
 * on disk when they return. clear wipes every key and drops the cached Account, so the next
 * isFirstRun returns true again.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Preferences
{
    public static final String ROOT = "root";
    public static final String MUSIC_ROOT = "musicRoot";
    public static final String PHOTO_ROOT = "photoRoot";
	
    public static final String IS_FIRST_RUN = "isFirstRun";
    
    public static final String ACCOUNT_CONFIGURED = "accountConfigured";
	
	final SharedPreferences mSharedPreferences;
	
	private Account mAccount = null;
	
	private Context mContext;
	
	static Preferences sPreferences;
	
	private Preferences( Context context )
	{
		// Runs before the default preferences are opened, so any renamed file is already in place
		// when they load; it needs no context.
		handleLegacyPrefs();
		
		mContext = context;
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( mContext );
	}
	
	private void handleLegacyPrefs()
	{
		File dataDirectory = Environment.getDataDirectory();
		File newFile = new File( dataDirectory.getAbsolutePath() + "/data/com.lanvilor.music.plus/shared_prefs/" + "4sharedMusicPlus.Main.xml" );
		// renameTo returns false when the old file is absent, and that result is ignored, so a
		// missing file is no error.
		newFile.renameTo( new File( dataDirectory.getAbsolutePath() + "/data/com.lanvilor.music.plus/shared_prefs/" + "General.xml" ) );
	}
	
	public static synchronized Preferences getPreferences(Context context)
	{
		if( sPreferences == null )
			sPreferences = new Preferences( context );
		
		return sPreferences;
	}
	
	Context getContext()
	{
		return mContext;
	}
	
	public SharedPreferences getSharedPreferences()
	{
		return mSharedPreferences;
	}

	public Account getAccount()
	{
		// No Account is built until this flag is true; later calls reuse the one instance and call
		// restore on it instead of building a new one.
		boolean accountConfigured = mSharedPreferences.getBoolean( ACCOUNT_CONFIGURED, false );
		
		if( accountConfigured )
		{
			if( mAccount == null )
			{
				mAccount = new Account( this );
				
				return mAccount;
			}
			else
			{
				mAccount.restore( this );
				
				return mAccount;
			}
		}
		
		return null;
	}
	
	public long getRoot()
	{
		return mSharedPreferences.getLong( ROOT, 0 );
	}
	
	public void setRoot( long root )
	{
		mSharedPreferences.edit().putLong( ROOT, root ).commit();
	}
	
	public long getMusicRoot()
	{
		return mSharedPreferences.getLong( MUSIC_ROOT, 0 );
	}
	
	public void setMusicRoot( long root )
	{
		mSharedPreferences.edit().putLong( MUSIC_ROOT, root ).commit();
	}
	
	public long getPhotoRoot()
	{
		return mSharedPreferences.getLong( PHOTO_ROOT, 0 );
	}
	
	public void setPhotoRoot( long root )
	{
		mSharedPreferences.edit().putLong( PHOTO_ROOT, root ).commit();
	}
	
	public boolean isFirstRun()
	{
		// Reads the flag and then stores false, so only the first call after install or after
		// clear() returns true.
		boolean is_first_run = mSharedPreferences.getBoolean( IS_FIRST_RUN, true );
		
	    mSharedPreferences.edit().putBoolean(IS_FIRST_RUN, false).commit();
	    
	    return is_first_run;
	}
	
	public void clear()
	{
		mSharedPreferences.edit().clear().commit();
		mAccount = null;
	}
}
