/*
 * Shows paged search results for the query carried by the launching intent, plays a chosen result
 * through a bound playback service, and keeps a mini-player progress bar in step with that
 * service. sendNewSearchRequest reads the query extras, resets the shared result list, offset and
 * end flag, and starts a PublicFilesTask. Each task appends a null placeholder row, fetches one
 * page on a background thread, then swaps the placeholder for the page and calls
 * onPublicSearchCompleted, which queues preview loads that run one after another. Scrolling to the
 * last row, or pressing retry on the placeholder row, goes through queueSearch for the next page.
 * Context-menu choices send playlist work to ClientService with a PendingIntent whose broadcast
 * ClientServiceReceiver handles, while a Handler loop running from onStart to onStop redraws the
 * progress bar.
 */
package com.lanvilor.music.plus;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.playback.IMediaPlaybackService;
import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.PublicRemoteFile;
import com.pribetro.core.AdsHandler;
import com.pribetro.core.ReportAbuseActivity;
import com.pribetro.core.SearchRequest;
import com.pribetro.core.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.holoeverywhere.app.AlertDialog;
import org.xml.sax.SAXException;

public class PublicMusicActivity extends AdsHandler.AdsActivity implements AdapterView.OnItemClickListener {

	/**
	 * Stays true until the first page of a search completes; only that page shows the result-count
	 * toast or the empty-results dialog.
	 */
	private boolean mFirstRequest = true;
	private Client mClient;
	private Account mAccount;
	/**
	 * Set when reaching the list end starts a page load, and cleared when that page succeeds or
	 * fails, so onScroll does not fire again while the list rests at its end.
	 */
	private boolean mScrollLock = false;
	/**
	 * Set from the outcome of the last page task; when true the placeholder row shows the error
	 * and retry button, and onScroll stops loading on its own.
	 */
	private boolean mSearchFailed;
	/**
	 * Set on the background thread when a page is empty or missing or the offset reaches the total
	 * count; after that queueSearch starts no more tasks.
	 */
	private boolean mSearchReachedEnd;
	private PublicFilesTask mSearchRequestTask;
	private PublicFilesAdapter mListAdapter;
	private String mSearchName;
	private String mSearchCategory;
	private String mSearchExtension;
	private String mSizeCriteria;
	private String mSizeValue;
	private Integer mSortOrder;
	private Integer mSortType;
	private String mOrigin;
	private boolean mInternalCall;
	private String mVideoPreviewFormat;
	/**
	 * Number of results fetched so far for the current query, sent as the paging offset;
	 * doInBackground advances it off the UI thread while sendNewSearchRequest resets it on the UI
	 * thread.
	 */
	private volatile int mOffset;
	/**
	 * Backs the adapter; a trailing null entry stands for the loading or retry row while a page is
	 * pending or has failed.
	 */
	private ArrayList<PublicRemoteFile> mSearchResult;
	private ListView mListView;
	/**
	 * Preview loads waiting to run; each finished LoadPreviewTask polls the next one, so at most
	 * one chain advances through the queue.
	 */
	private LinkedList<LoadPreviewTask> mPreviewQueue = new LinkedList<LoadPreviewTask>();
	/**
	 * -1 means nothing is selected; otherwise the highlighted row and the index that play, next,
	 * previous and the playlist menu work from.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Passed as the "callback" extra of ClientService requests; it broadcasts the action that
	 * mReceiver is registered for.
	 */
	private static PendingIntent mBroadcastIntent;
	/**
	 * The file that menu actions and playSelection act on; it must be set before those paths read
	 * it.
	 */
	private static PublicRemoteFile mSelectedFile;

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int QUIT = 2;
	private static final int REFRESH = 1;
	
    private static final int CONTEXT_MENU_REPORT_ABUSE_ID = 101;

	/**
	 * Null until the service connection reports connected and again after a disconnect;
	 * refreshNow, updateTrackInfo and the seek listener check it first.
	 */
	private IMediaPlaybackService mService = null;

	private Cursor mTrackCursor;
	private MusicUtils.ServiceToken mToken;
	private boolean paused;
	private boolean showPlaylistMenu = false;

	private ClientServiceReceiver mReceiver = new ClientServiceReceiver();

	private UKProgressBar ukhProgressBar;

	// Dialog keys
	private static final int DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY = 0;

	// Intent actions
	public static final String ACTION_PLAYLIST_SELECTED = "com.lanvilor.playlist_selected";
	public static final String ACTION_PUBLIC_SEARCH_SIMPLE = "com.lanvilor.search.action_public_search_simple";
	public static final String ACTION_PUBLIC_SEARCH_ADVANCED = "com.lanvilor.search.action_public_search_advanced";

	private long mDuration;
	/**
	 * -1 means the bar follows the service position; while the user drags, it holds the position
	 * computed from the seek bar.
	 */
	private long mPosOverride = -1;
	private boolean mFromTouch = false;
	/**
	 * Time of the last seek sent, used to space seeks at least 250 ms apart.
	 */
	private long mLastSeekEventTime;

	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		// store the selected item so it survives a configuration change
		outcicle.putInt("selectedtrack", mSelectedPosition);
		super.onSaveInstanceState(outcicle);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Bundle.getInt returns 0 when the key is absent, so a bundle without it selects the first
		// row.
		mSelectedPosition = savedInstanceState.getInt("selectedtrack");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so every view inflated afterwards uses it.
		setTheme(R.style.Theme_actionbar);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why both requests come
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("withtabs", false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_search_results);
		mListView = (ListView) findViewById(R.id.search_results_listview);
		Utils.setEmptyView(this,mListView, 3);
		mListView.setFocusable(true);
		if(savedInstanceState != null)
			mSelectedPosition = savedInstanceState.getInt("selectedtrack");

		// Without a stored account the screen closes before any setup that reads the account.
		mAccount = Preferences.getPreferences(this).getAccount();
		if (mAccount == null) {
			finish();
			return;
		}
		// check premium
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics());
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
		if (mAccount.isPremium()) {
			mlp.setMargins(0, 0, 0, px);
		}
		registerForContextMenu(mListView);

		// The client is built from the account's credentials; the app id is passed only when the
		// encode_password resource flag is true.
		mClient = Client.getClient(
                mAccount.getConnectionUrl(),
                mAccount.getLogin(),
                mAccount.getPassword(),
                getResources().getBoolean(R.bool.encode_password) ? Account.getAppId(this) : null);

		
		
		// Only a search or advanced-search action starts a request here; any other action leaves
		// the list empty until onNewIntent.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			sendNewSearchRequest();
		} else if (getIntent().getAction().equals(ACTION_PUBLIC_SEARCH_ADVANCED)) {
			sendNewSearchRequest();
		}

		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// A page is requested only when no request is locked in, the last one did not
				// fail, the list has rows and more results remain.
				if (!mScrollLock && !mSearchFailed && totalItemCount > 0 && !mSearchReachedEnd) {
					// True when the last row is on screen: for example first visible 12 plus 8
					// visible equals 20 rows in total.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						setProgressBarIndeterminateVisibility(true);
						queueSearch();
						mListAdapter.notifyDataSetChanged();
						setListViewSelection(mListView, mSelectedPosition);
						// Locked after starting the load; onPublicSearchCompleted or
						// onPublicSearchFailed unlocks it.
						mScrollLock = true;
					}
				}

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});

		mListView.setSelector(R.drawable.playlist_tile);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// bind to the playback service
		mToken = MusicUtils.bindToService(this, new ServiceConnection() {
			public void onServiceConnected(ComponentName classname, IBinder obj) {
				mService = IMediaPlaybackService.Stub.asInterface(obj);
				MusicUtils.updatePlayer(PublicMusicActivity.this);
			}

			public void onServiceDisconnected(ComponentName classname) {
				mService = null;
			}
		});
		// A null token means binding failed, and the QUIT message closes the screen through
		// mHandler.
		if (mToken == null) {
			mHandler.sendEmptyMessage(QUIT);
		}

		ukhProgressBar = (UKProgressBar) findViewById(R.id.player_progressbar);
		if (ukhProgressBar instanceof ProgressBar) {
			ukhProgressBar.setOnSeekBarChangeListener(mSeekListener);
		}
		// A maximum of 1000 makes the progress values set in refreshNow thousandths of the track
		// duration.
		ukhProgressBar.setMax(1000);

		// Register client service broadcast processor
		mBroadcastIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
				"com.pribetro.ACTION_CLIENT_RESULT"), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pribetro.ACTION_CLIENT_RESULT");
		registerReceiver(mReceiver, filter);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTrackInfo();
		IntentFilter f = new IntentFilter();
		f.addAction("com.android.music.metachanged");
		f.addAction("com.android.music.queuechanged");
		// Registered here and unregistered in onPause; the direct onReceive call forces one player
		// update now, which works because onReceive ignores both arguments.
		registerReceiver(mTrackListListener, f);
		mTrackListListener.onReceive(null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiverSafe(mTrackListListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying the queue stops preview chains, since a finished task then finds nothing to
		// start.
		mPreviewQueue.clear();
		cancelSearch();
		if (mListView != null) {
			mListView.setOnScrollListener(null);
		}
		MusicUtils.unbindFromService(mToken);
		// unregister client service broadcast processor
		if (mReceiver != null) {
			unregisterReceiverSafe(mReceiver);
		}
	}

	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicUtils.updatePlayer(PublicMusicActivity.this);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		paused = false;

		IntentFilter f = new IntentFilter();
		f.addAction("com.android.music.playstatechanged");
		f.addAction("com.android.music.metachanged");
		// Registered in onStart and unregistered in onStop, matching the refresh loop's lifetime.
		registerReceiver(mStatusListener, new IntentFilter(f));
		updateTrackInfo();
		// The first refresh runs at once and its returned delay schedules the next, starting the
		// loop that mHandler keeps going.
		long next = refreshNow();
		queueNextRefresh(next);
	}

	@Override
	protected void onStop() {
		paused = true;
		// Setting paused first and removing pending REFRESH messages ends the loop, because
		// queueNextRefresh posts nothing while paused.
		mHandler.removeMessages(REFRESH);
		unregisterReceiverSafe(mStatusListener);
		super.onStop();
	}

	// Periodically refreshes the progress bar
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;
			case QUIT:
				// Without the playback service the screen cannot play anything.
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Schedules a call to refreshNow()
	 * 
	 * @param delay
	 */
	private void queueNextRefresh(long delay) {
		// Pending REFRESH messages are removed before posting, so only one refresh is ever queued.
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Updates the progress bar and returns the delay until the next refresh
	 */
	private long refreshNow() {
		if (mService == null)
			return 500;
		try {
			long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
			// Delay until the position reaches the next multiple of 1000: position 12,345 gives
			// 655.
			long remaining = 1000 - (pos % 1000);
			// The bar is filled only for a non-negative position and a duration above 0 and below
			// 10,000,000; otherwise it is cleared.
			if ((pos >= 0) && (mDuration > 0) && (mDuration < 10000000)) {
				ukhProgressBar.setTrackName(MusicUtils.sService.getTrackName());
				ukhProgressBar.setTrackTime(MusicUtils.makeTimeString(this, mDuration / 1000));
				// Progress in thousandths: position 30,000 of duration 120,000 gives 250.
				ukhProgressBar.setProgress((int) (1000 * pos / mDuration));
				// buffering() is multiplied by 10 to fit the 0–1000 scale; the seek listener
				// likewise treats it as hundredths of the duration.
				ukhProgressBar.setSecondaryProgress(mService.buffering() * 10);
			} else {
				ukhProgressBar.setTrackName("");
				ukhProgressBar.setTrackTime("");
				ukhProgressBar.setProgress(0);
				ukhProgressBar.setSecondaryProgress(0);
			}
			return remaining;
		} catch (RemoteException ex) {
		}
		// A RemoteException falls through to a 500 ms retry, the same delay used while no service
		// is bound.
		return 500;
	}

	/**
	 * Used to unregister broadcast receiver safely
	 * 
	 * @param r
	 *            - broadcast receiver
	 */
	private void unregisterReceiverSafe(BroadcastReceiver r) {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which this swallows.
			unregisterReceiver(r);
		} catch (IllegalArgumentException e) {
			// Ignore. May happen.
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first because sendNewSearchRequest reads its extras from getIntent().
		setIntent(intent);
		sendNewSearchRequest();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button returns to PlaylistBrowserActivity, with CLEAR_TOP removing activities
			// stacked above it.
			Intent intent = new Intent(this, PlaylistBrowserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.search:
			onSearchRequested();
			break;
		case R.id.settings:
			startActivity(new Intent(this, MusicSettings.class));
			break;

		case R.id.clear:
			// showDialog builds the dialog through onCreateDialog.
			showDialog(DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search_browser_option, menu);

        super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// showPlaylistMenu is true only inside showMenuDialog, which shows the playlist choices
		// for the current selection instead of the per-item menu.
		if (showPlaylistMenu) {

			if (mSelectedPosition == -1) {
				return;
			}
			// A null entry is the placeholder row, which gets no menu.
			if (mSearchResult.get(mSelectedPosition) == null)
				return;
			menu.setHeaderTitle(mSearchResult.get(mSelectedPosition).getName());
			MusicUtils.makePlaylistsMenu(this, menu, false);

			mSelectedFile = mSearchResult.get(mSelectedPosition);
		} else {

			// Long-press path: the pressed row's position becomes the selection.
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;

			mSelectedPosition = mi.position;
			if (mSearchResult.get(mi.position) == null)
				return;
			menu.setHeaderTitle(mSearchResult.get(mi.position).getName());
			menu.add(0, 5, 0, R.string.play_selection);
			SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
			MusicUtils.makePlaylistMenu(this, sub, false);
            menu.add(0, CONTEXT_MENU_REPORT_ABUSE_ID, 0, R.string.search_results_context_menu_report_abuse);

			mSelectedFile = mSearchResult.get(mi.position);
		}

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 5 and CONTEXT_MENU_REPORT_ABUSE_ID are added in onCreateContextMenu; ids 3 and 4 are
		// not added in this class.
		switch (item.getItemId()) {

		case 3: {
			// an existing playlist was chosen
			long id = item.getIntent().getLongExtra("playlist", 0);
			setProgressBarIndeterminateVisibility(true);
			// The result comes back as a broadcast through mBroadcastIntent to
			// ClientServiceReceiver, which turns the spinner off when the service is idle.
			startService(new Intent(this, ClientService.class).putExtra("callback", mBroadcastIntent)
					.putExtra("proc", 11).putExtra("playlist_id", id)
					.putExtra("track_url", mSelectedFile.getUrl()));
			MusicUtils.updatePlayer(this);
			break;
		}
		case 5: {
			// play selection
			mListView.invalidateViews();
			playSelection();
			break;
		}
		case 4:
			// create a new playlist
			Intent intent = new Intent();
			intent.setClass(this, CreatePlaylist.class);
			// Request code 4 is handled in onActivityResult, which sends the new playlist's name
			// with the selected track.
			startActivityForResult(intent, 4);

			break;
            case CONTEXT_MENU_REPORT_ABUSE_ID:
                startActivity(new Intent(this, ReportAbuseActivity.class)
                        .putExtra("ABUSE_URL", mSelectedFile.getUrl())
                        .putExtra("ABUSE_FILENAME", mSelectedFile.getName())
                );
                break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.search_clear_history_confirm).setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The authority and mode 1 match those used to save queries in
							// sendNewSearchRequest, so this clears the same history.
							SearchRecentSuggestions suggestions = new SearchRecentSuggestions(PublicMusicActivity.this,
									"com.lanvilor.music.MySuggestionProvider", 1);
							suggestions.clearHistory();
						}
					}).setNegativeButton(R.string.button_cancel, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A track change reloads the duration and brings the next refresh forward to 1 ms.
			if (action.equals("com.android.music.metachanged")) {
				updateTrackInfo();
				queueNextRefresh(1);
			} else if (action.equals("com.android.music.playstatechanged")) {
				// Do nothing
			}
		}
	};

	private void setListViewSelection(final ListView list, final int pos) {
		// Posted so it runs after the list has laid out the rows from notifyDataSetChanged;
		// getChildAt returns null for -1 or for an off-screen row, so nothing is focused then.
		list.post(new Runnable() {
			@Override
			public void run() {
				// Children are only the visible rows, so the adapter position is made relative to
				// the first of them.
				View v = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (v != null) {
					v.requestFocus();
				}
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mSelectedPosition = position;
		// invalidateViews redraws the rows so getView moves the highlight to the new position.
		mListView.invalidateViews();
		mSelectedFile = mSearchResult.get(mSelectedPosition);
		playSelection();
	}

	private class ClientServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without the proc extra is rejected with an exception.
			int proc = intent.getIntExtra("proc", -1);
			if (proc == -1)
				throw new IllegalArgumentException("Unknown proc from client service");

			setProgressBarIndeterminateVisibility(ClientService.inProgress());

			int result = intent.getIntExtra("result", -1);
			// -3 closes the screen; a 0 result for proc 0 refreshes the ad; all other values only
			// update the spinner.
			if (result == -3) {
				finish();
			} else if (result == 0) {

				switch (proc) {
				case 0:
					updateAd();
					break;
				}
			}

		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 4:
			if (resultCode != RESULT_OK) {
				break;
			}
			// The playlist name from CreatePlaylist is sent together with the URL of
			// mSelectedFile.
			String name = intent.getStringExtra("playlist");
			setProgressBarIndeterminateVisibility(true);
			startService(new Intent(this, ClientService.class).putExtra("callback", mBroadcastIntent)
					.putExtra("proc", 13).putExtra("playlist", name)
					.putExtra("track_url", mSelectedFile.getUrl()));
			break;
		}
	}

	public void showMenuDialog(Context context, Activity parent) {
		// The flag is true only while showContextMenu runs, so onCreateContextMenu takes the
		// playlist branch just for menus opened here.
		this.showPlaylistMenu = true;

		mListView.showContextMenu();
		this.showPlaylistMenu = false;
	}

	private void playSelection() {

		// Playback is paused first; with no selected file the call only pauses and updates the
		// player.
		MusicUtils.pause();
		if (mSelectedFile != null) {
			Bundle bb = new Bundle();
			bb.putString("item_name", mSelectedFile.getName());
			bb.putString("item_stream_uri", mSelectedFile.getFlashPreviewUrl());
			bb.putString("item_uri", mSelectedFile.getUrl());
			bb.putString("item_user", mSelectedFile.getUser());
			MusicUtils.playSearch(this, bb);
		}
		MusicUtils.updatePlayer(this);
	}

	public void playNext() {
		// Stops at the last index, so at the end of the list the last item plays again: size 5 at
		// position 4 stays at 4.
		if (mSelectedPosition < mSearchResult.size() - 1)
			mSelectedPosition++;
		mListView.invalidateViews();
		// An empty list leaves no selection (-1), and playSelection then only pauses.
		mSelectedFile = mSelectedPosition < 0 ? null : mSearchResult.get(mSelectedPosition);
		playSelection();
	}

	public void playPrev() {
		// Stops at index 0, so on the first row that row plays again.
		if (mSelectedPosition > 0)
			mSelectedPosition--;
		mListView.invalidateViews();
		// With no selection (-1) nothing is read, and playSelection then only pauses.
		mSelectedFile = mSelectedPosition < 0 ? null : mSearchResult.get(mSelectedPosition);
		playSelection();
	}

	private void streamPreviewFile(String srcPath, String filename) {
		Uri fileUri = Uri.parse(srcPath);
		// The MIME type comes from the lowercased URL; if no activity handles the view intent, a
		// dialog names the file.
		String fileMIMEType = getFileMimeType(fileUri.toString().toLowerCase());

		// Open the file in a viewer
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri, fileMIMEType);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(filename)
					.setMessage("Failed to render file: " + filename)
					.setPositiveButton(R.string.button_close, null).show();
			
		}

	}

	private String getFileMimeType(String uriString) {
		String fileMIMEType = null;
		int lastIndexOfDot = uriString.lastIndexOf('.');
		// An extension is read only when a dot exists and is not the last character: "song.mp3"
		// looks up "mp3", while "track." falls back to text/plain.
		if (lastIndexOfDot != -1 && lastIndexOfDot < uriString.length() - 1) {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uriString);
			// flv is mapped explicitly; anything MimeTypeMap cannot resolve becomes text/plain
			// below.
			if (fileExtension.equalsIgnoreCase("flv")) {
				fileMIMEType = "video/x-flv";
			} else {
				fileMIMEType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			}
		}
		if (fileMIMEType == null) {
			fileMIMEType = "text/plain";
		}
		return fileMIMEType;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Private classes
	// ////////////////////////////////////////////////////////////////////////////////

	private class PublicFilesAdapter extends ArrayAdapter<PublicRemoteFile> {

		/**
		 * The same list as mSearchResult, so entries added there show after notifyDataSetChanged.
		 */
		private ArrayList<PublicRemoteFile> items;

		private LayoutInflater mInflater;

		public PublicFilesAdapter(Context context, int textViewResourceId, ArrayList<PublicRemoteFile> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// A trailing null entry is type 1 (loading row) and every other row type 0, so
			// recycled views are never reused across the two layouts.
			if (position == items.size() - 1 && items.get(position) == null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View v;
			final PublicRemoteFile fi = items.get(position);
			// Real files get the file layout with name and user; a null entry gets the loading
			// layout.
			if (fi != null) {
				if (convertView == null) {
					v = mInflater.inflate(R.layout.list_item_file, parent, false);
				} else {
					v = convertView;
				}
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				TextView tt = (TextView) v.findViewById(R.id.firstLine);
				tt.setText(fi.getName());
				TextView bt = (TextView) v.findViewById(R.id.secondLine);

				bt.setText(fi.getUser());
				iv.setImageResource(R.drawable.track);
			} else {
				if (convertView == null) {
					v = mInflater.inflate(R.layout.list_item_next, parent, false);
				} else {
					v = convertView;
				}
				final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar01);
				final TextView textViewLoading = (TextView) v.findViewById(R.id.TextView01);
				final Button buttonRetry = (Button) v.findViewById(R.id.Button01);
				final ImageView alertImage = (ImageView) v.findViewById(R.id.Image01);
				// Retry puts the row back into its loading look and asks queueSearch for the same
				// page again.
				buttonRetry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						alertImage.setVisibility(ImageView.GONE);
						progressBar.setVisibility(ProgressBar.VISIBLE);
						buttonRetry.setVisibility(Button.INVISIBLE);
						textViewLoading.setText(R.string.search_results_loading);
						setProgressBarIndeterminateVisibility(true);
						queueSearch();
					}
				});
				// mSearchFailed decides between the error look with retry and the loading look.
				if (mSearchFailed) {
					alertImage.setVisibility(ImageView.VISIBLE);
					progressBar.setVisibility(ProgressBar.GONE);
					buttonRetry.setVisibility(Button.VISIBLE);
					textViewLoading.setText(R.string.network_error);
				} else {
					alertImage.setVisibility(ImageView.GONE);
					progressBar.setVisibility(ProgressBar.VISIBLE);
					buttonRetry.setVisibility(Button.INVISIBLE);
					textViewLoading.setText(R.string.search_results_loading);
				}
				textViewLoading.setTextSize(15);
			}

			// Runs for both layouts, so the placeholder row can also show as selected.
			if (position == mSelectedPosition)
				v.setBackgroundResource(R.drawable.table_cell_active);
			else
				v.setBackgroundResource(R.drawable.table_cell);

			return v;
		}

	};

	// ////////////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////////////

	private void onPublicSearchCompleted(int count, int totalCount) {
		// Hides the spinner, redraws rows and refocuses the selected row after each page.
		setProgressBarIndeterminateVisibility(false);
		mListAdapter.notifyDataSetChanged();
		setListViewSelection(mListView, mSelectedPosition);

		// Only for the first page: zero total opens a dialog whose close button reopens search;
		// otherwise a toast shows the total.
		if (mFirstRequest) {
			if (totalCount == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.search_results_empty).setPositiveButton(R.string.button_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onSearchRequested();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.search_results_count, totalCount),
						Toast.LENGTH_SHORT).show();
			}
			mFirstRequest = false;
		}
		mScrollLock = false;

		// Every file with a preview URL but no loaded preview is queued, including files from
		// earlier pages whose preview is still missing.
		for (PublicRemoteFile file : mSearchResult) {
			if (!TextUtils.isEmpty(file.getPreviewUrl()) && file.preview == null) {
				mPreviewQueue.addLast(new LoadPreviewTask(file));
			}
		}

		// Starts one task; LoadPreviewTask.onPostExecute starts each next one.
		LoadPreviewTask task = mPreviewQueue.poll();
		if (task != null) {
			task.execute();
		}
	}

	private void onPublicSearchFailed(Client.ClientException e) {
		// Only XML parse failures get a toast; mSearchFailed is already set, so the redraw turns
		// the placeholder row into the retry row.
		if (e.getCause() instanceof SAXException) {
			Toast.makeText(this, R.string.error_xml_pull_parser, Toast.LENGTH_SHORT).show();
		}
		setProgressBarIndeterminateVisibility(false);
		mListAdapter.notifyDataSetChanged();
		setListViewSelection(mListView, mSelectedPosition);
		mScrollLock = false;
	}

	private void sendNewSearchRequest() {
		Intent intent = getIntent();
		mSearchName = intent.getStringExtra(SearchManager.QUERY);
		this.setTitle(getString(R.string.search_results_title, mSearchName));
		mSearchCategory = intent.getStringExtra("searchCategory");
		// The extension is always mp3, whatever the intent carries.
		mSearchExtension = "mp3";
		mSizeCriteria = intent.getStringExtra("sizeCriteria");
		mSizeValue = intent.getStringExtra("sizeValue");
		// Sort order and type default to 1 when the intent lacks them.
		mSortOrder = intent.getIntExtra("sortOrder", 1);
		mSortType = intent.getIntExtra("sortType", 1);
		mVideoPreviewFormat = SearchRequest.VIDEO_PREVIEW_FORMAT_MP4;
		mInternalCall = true;

		mOrigin = Account.getAppId(this);

		// Save recent query
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.lanvilor.music.MySuggestionProvider",
				1);
		suggestions.saveRecentQuery(mSearchName, null);

		// A request still running for the previous query is cancelled, so its page does not land
		// in the new list and a new request can start.
		cancelSearch();
		// A new list and adapter replace the old ones, so the placeholder and rows of any
		// cancelled task stay in the discarded list.
		mSearchResult = new ArrayList<PublicRemoteFile>();
		mSearchFailed = false;
		mSearchReachedEnd = false;
		mOffset = 0;
		mListAdapter = new PublicFilesAdapter(this, R.layout.list_item_file, mSearchResult);
		mListView.setAdapter(mListAdapter);
		setProgressBarIndeterminateVisibility(true);
		mFirstRequest = true;
		queueSearch();
		// Cleared after the request starts, so no row of the new list is selected.
		mSelectedPosition = -1;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Tasks section
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return {@code true} if new task was created, {@code false} otherwise.
	 */
	private boolean queueSearch() {
		// A task starts only if the end is not reached and no task is active: none yet, cancelled
		// or finished. A cancelled task counts as free, so a new search can begin right after
		// cancelSearch.
		boolean searched = false;
		if ((!mSearchReachedEnd)
				&& ((mSearchRequestTask == null) || mSearchRequestTask.isCancelled()
						|| (mSearchRequestTask.getStatus() == AsyncTask.Status.FINISHED))) {
			mSearchRequestTask = new PublicFilesTask();
			mSearchRequestTask.execute();
			searched = true;
		}
		return searched;
	}

	private void cancelSearch() {
		if (mSearchRequestTask != null) {
			// cancel(true) may interrupt the background thread; a cancelled task runs onCancelled
			// instead of onPostExecute.
			mSearchRequestTask.cancel(true);
		}
	}

	private class PublicFilesTask extends AsyncTask<Object, Integer, PublicRemoteFile[]> {

		private Client.ClientException mException;
		private volatile int mTotalFilesCount;

		@Override
		protected void onPreExecute() {
			// A placeholder is added only if the list does not already end with one, so a retry
			// after failure ([a, b, null]) keeps a single loading row.
			if (mSearchResult.size() == 0 || (mSearchResult.size() > 0 && mSearchResult.get(mSearchResult.size() - 1) != null)) {
				mSearchResult.add(null);
			}
			// Missing text fields become empty strings and size criteria defaults to "atleast", so
			// the search call below always gets values.
			if (TextUtils.isEmpty(mSearchName)) {
				mSearchName = "";
			}
			if (TextUtils.isEmpty(mSearchCategory)) {
				mSearchCategory = "";
			}
			if (TextUtils.isEmpty(mSearchExtension)) {
				mSearchExtension = "";
			}
			if (TextUtils.isEmpty(mSizeCriteria)) {
				mSizeCriteria = "atleast";
			}
			if (TextUtils.isEmpty(mSizeValue)) {
				mSizeValue = "";
			}
			if (mSortOrder == null) {
				mSortOrder = 1;
			}
			if (mSortType == null) {
				mSortType = 1;
			}
		}

		@Override
		protected PublicRemoteFile[] doInBackground(Object... urls) {
			// Starts as a fresh SearchResult so the return below has an object even when search
			// throws.
			Client.SearchResult result = new Client.SearchResult();
			try {
				result = mClient.search(getString(R.string.app_search_url), mOffset, mSortType, mSortOrder, mSearchName,
						mSearchCategory, mSearchExtension, mSizeCriteria, mSizeValue, mOrigin, mVideoPreviewFormat,
						mInternalCall);
				if (isCancelled()) {
					// A new search has reset the paging fields below; this page is the old query's.
					return null;
				}
				if (result.items != null) {
					// The offset grows by the page length: offset 0 with a page of 20 becomes 20.
					mOffset += result.items.length;
				}
				// The end is reached on a missing or empty page, or when the offset equals the
				// total: with 20 fetched and totalCount 20, no more pages are requested.
				if (result.items == null || result.items.length == 0 || mOffset == result.totalCount) {
					mSearchReachedEnd = true;
				}
				mTotalFilesCount = result.totalCount;
			} catch (Client.ClientException e) {
				mException = e;
			}
			return result.items;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so its loading row is removed here
			// instead; a task replaced by a new search leaves the new list's row alone.
			if (this == mSearchRequestTask && mSearchResult.size() != 0 && mSearchResult.get(mSearchResult.size() - 1) == null) {
				mSearchResult.remove(mSearchResult.size() - 1);
			}
		}

		@Override
		protected void onPostExecute(PublicRemoteFile[] results) {
			// On failure the placeholder stays in the list and the adapter redraws it as the retry
			// row.
			if (mException != null) {
				mSearchFailed = true;
				onPublicSearchFailed(mException);
			} else {
				mSearchFailed = false;
				if (!isCancelled()) {
					int count = 0;
					if (mSearchResult.size() > 0) {
						// The trailing entry removed here is the placeholder added in
						// onPreExecute.
						mSearchResult.remove(mSearchResult.size() - 1);
					}
					if (results != null) {
						mSearchResult.addAll(Arrays.asList(results));
					}
					// count stays 0 and is only passed when results is null.
					onPublicSearchCompleted(results != null ? results.length : count, mTotalFilesCount);
				}
			}
		}
	};

	private class LoadPreviewTask extends AsyncTask<Object, Object, Object> {

		private PublicRemoteFile mSharedFile;

		public LoadPreviewTask(PublicRemoteFile file) {
			mSharedFile = file;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the UI thread; the loaded preview is stored on the file only in
			// onPostExecute.
			return Utils.loadPreview(mSharedFile.getPreviewUrl());
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result leaves preview null, so the file is queued again after the next
			// completed page.
			if (result != null) {
				mSharedFile.preview = result;
				mListAdapter.notifyDataSetChanged();
				setListViewSelection(mListView, mSelectedPosition);
			}
			LoadPreviewTask task = mPreviewQueue.poll();
			if (task != null) {
				task.execute();
			}
		}

	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
			mFromTouch = true;
			ukhProgressBar.setPinVisibility(true);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Only user changes seek; progress set by refreshNow is ignored.
			if (!fromuser || (mService == null))
				return;
			int bufpos = 0;
			try {
				bufpos = mService.buffering();
			} catch (RemoteException ex) {
			}

			long now = SystemClock.elapsedRealtime();
			// Seeks are spaced at least 250 ms apart; onStartTrackingTouch resets the time so the
			// first drag step always goes through.
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				// Target position from the bar: duration 200,000 at progress 400 gives 80,000.
				mPosOverride = mDuration * progress / 1000;
				// Seeks only within the buffered part: buffering 50 allows up to 100,000, so
				// 80,000 seeks.
				if (mPosOverride < (mDuration * bufpos / 100)) {
					try {
						mService.seek(mPosOverride);
					} catch (RemoteException ex) {
					}
					// Changes not made by touch refresh at once and drop the override; during a
					// touch the override lasts until onStopTrackingTouch.
					if (!mFromTouch) {
						refreshNow();
						mPosOverride = -1;
					}
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Clearing the override hands the bar back to the service position on the next
			// refresh.
			mPosOverride = -1;
			mFromTouch = false;
			ukhProgressBar.setPinVisibility(false);
		}
	};

	private void updateTrackInfo() {
		if (mService == null) {
			return;
		}
		try {
			// The cached duration is what refreshNow scales progress and the seek listener scales
			// targets by; a RemoteException closes the screen.
			mDuration = mService.duration();
			if (mDuration != -1) {
				mService.position();
			}
		} catch (RemoteException ex) {
			finish();
		}
	}

}
