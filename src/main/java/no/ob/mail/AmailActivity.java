/*
 * Hosts the app's five tabs (mail, calendar, contacts, tasks and notes), each backed by its own
 * activity. It picks the starting screen of the mail or calendar tab from the launching intent's
 * viewtab and view extras. The options menu is rebuilt per tab each time it is prepared. Menu
 * creation and unhandled items are forwarded to whichever child activity last stored itself in the
 * static mActivity. Creation also registers a screen-on receiver, asks for runtime permissions on
 * API 23 and up, and starts MailService. onStart clears notifications and warns when no mail
 * account exists, and onDestroy unregisters the receiver and deletes cached mail pictures in the
 * background.
 */
package no.ob.mail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;

import no.ob.common.widget.HelpActivity;
import no.ob.mail.calendar.CalendarDay;
import no.ob.mail.calendar.CalendarMonth;
import no.ob.mail.calendar.EventList;
import no.ob.mail.contacts.ContactList;
import no.ob.mail.mail.ArchiveActivity;
import no.ob.mail.mail.DraftActivity;
import no.ob.mail.mail.InboxActivity;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.mail.OutboxActivity;
import no.ob.mail.mail.SentActivity;
import no.ob.mail.mail.TrashActivity;
import no.ob.mail.service.MailService;
import no.ob.mail.service.ScreenReceiver;
import no.ob.mail.task.NotesList;
import no.ob.mail.task.TasksList;

/**
 * Implements ObControl so DEVELOPER_ID and APP_ID can be used unqualified in onCreate.
 */
public class AmailActivity extends TabActivity implements ObControl {
	public static final String VAR = "var";
	/**
	 * These values index sView and are also tab positions: MAIL is tab 0 and CALENDAR is tab 1,
	 * the same numbers the viewtab extra carries.
	 */
	public static final int MAIL = 0;
	public static final int CALENDAR = 1;
	public static final String VIEWTAB = "viewtab";
	public static final String VIEW = "view";
	public static final String TYPE = "type";
	public static final String TIME = "time";
	//MAIL 
	public static final int INBOX = 0;
	public static final int OUTBOX = 1;
	public static final int SENT = 2;
	public static final int PENDING = 3;
	public static final int DRAFT = 3;
	public static final int TRASH = 4;
	public static final int REPLY = 4;
	public static final int ARCHIVE = 5;
	//CALENDAR
	public static final int MONTH = 0;
	public static final int DAY = 1;
	public static final int WEEK = 2;
	
	/**
	 * Set by ObActivity on pause and resume and by ObListActivity on resume, so it holds the last
	 * child screen to run one of those callbacks; while null, menu calls fall back to this
	 * activity's own handling.
	 */
	public static Activity mActivity = null;
    private TabHost mTabHost;
    private ScreenReceiver mScreenReceiver;
    
    /**
     * Requested screen per tab, indexed by MAIL or CALENDAR; only the entry for the launching tab
     * is filled, so the other stays 0 and its tab opens the default screen.
     */
    private int sView[] = new int[5];
    /**
     * Request code that links checkPermissions to onRequestPermissionsResult.
     */
    private static final int PERMISSIONS = 77;
    
  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this,DEVELOPER_ID, APP_ID, false);
        // requestWindowFeature must run before setContentView or Android throws; the action bar
        // feature exists only from API 11.
        if (Build.VERSION.SDK_INT >= 11)
        	requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.main);
        Intent intent = getIntent();
        // viewtab must be 0 to 4, since it indexes sView and is passed to setCurrentTab. Example:
        // viewtab 1 with view 1 stores sView[1] = 1, so the calendar tab opens CalendarDay while
        // the mail tab, with sView[0] still 0, opens InboxActivity.
        int viewtab = intent.getIntExtra(VIEWTAB,MAIL);
        sView[viewtab] = intent.getIntExtra(VIEW, MAIL);
        String var = intent.getStringExtra(VAR);
        
        Resources res = getResources(); // Resource object to get Drawables
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);  // The activity TabHost
        mTabHost.setup();
        // Create an Intent to launch an Activity for the tab (to be reused)
        switch(sView[MAIL]) {
	        case OUTBOX:
	        	intent = new Intent().setClass(this,OutboxActivity.class);
	        	break;
	        case SENT:
	        	intent = new Intent().setClass(this,SentActivity.class);
	        	break;
	        case DRAFT:
	        	intent = new Intent().setClass(this,DraftActivity.class);
	        	break;
	        case TRASH:
	        	intent = new Intent().setClass(this,TrashActivity.class);
	        	break;
	        case ARCHIVE:
	        	intent = new Intent().setClass(this,ArchiveActivity.class);
	        	break;
	        default:
	        	
	        	intent = new Intent().setClass(this,InboxActivity.class);
        }

 
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        TabHost.TabSpec spec = mTabHost.newTabSpec("mail").setIndicator(null,res.getDrawable(R.drawable.mail3)).setContent(intent);
        mTabHost.addTab(spec);

        // Do the same kind of thing for calendar
        switch(sView[CALENDAR]) {
        case DAY:
        	intent = new Intent().setClass(this, CalendarDay.class);
        	break;
        case 3:
        	intent = new Intent().setClass(this, EventList.class);
        	break;
        case 4:
        	intent = new Intent().setClass(this, EventList.class);
        	break;
        default:
        	intent = new Intent().setClass(this,CalendarMonth.class);
        	break;
         }

        // The calendar activity gets the var string and its view code as type, so codes 3 and 4,
        // which open the same EventList, still reach it with different type values.
        intent.putExtra("var",var);
        intent.putExtra("type",sView[CALENDAR]);
        spec = mTabHost.newTabSpec("calendar").setIndicator(null,res.getDrawable(R.drawable.calendar3)).setContent(intent);
        mTabHost.addTab(spec);

        intent = new Intent().setClass(this, ContactList.class);
        spec = mTabHost.newTabSpec("contacts").setIndicator(null,res.getDrawable(R.drawable.person)).setContent(intent);
        mTabHost.addTab(spec);

        intent = new Intent().setClass(this, TasksList.class);
        spec = mTabHost.newTabSpec("tasks").setIndicator(null,res.getDrawable(R.drawable.task3)).setContent(intent);
        mTabHost.addTab(spec);
        
        intent = new Intent().setClass(this, NotesList.class);
        spec = mTabHost.newTabSpec("notes").setIndicator(null,res.getDrawable(R.drawable.note3)).setContent(intent);
        mTabHost.addTab(spec);
        
        mTabHost.setCurrentTab(viewtab);
        // The listener is attached after setCurrentTab, so the initial selection does not fire it;
        // later tab switches invalidate the menu so onPrepareOptionsMenu rebuilds it for the new
        // tab.
        if (Build.VERSION.SDK_INT >= 11) {
	        mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
	        	@SuppressLint("NewApi")
	            public void onTabChanged(String tabId) {
                   invalidateOptionsMenu();
	            }
	        });
        		
        }
        // The instance is kept in a field so onDestroy can unregister the same object.
        registerReceiver(mScreenReceiver = new ScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        if (Build.VERSION.SDK_INT >= 23) {
        	checkPermissions();
        }
        // Runs on every creation of this activity; startService on a service that is already
        // running only delivers another start request.
        startService(new Intent(this,MailService.class));
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
    	// Cancel all notifications
    	mNotificationManager.cancelAll();
    	accountWarning();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(mScreenReceiver);
		// The Agents instance is obtained with this context before its picture directory is read.
		Agents.getInstance(this);
		// Deletion runs on a background thread, so it can finish after the activity is gone.
		removePictures(Agents.getMailPictureDir());
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      // Clearing first matters because this runs on every menu preparation; without it each tab
      // switch would append another copy of the items.
      menu.clear();
      // Cases follow the tab order from onCreate: 2 contacts, 3 tasks, 4 notes; any other index
      // gets the generic main menu.
      switch (mTabHost.getCurrentTab()) {
        case MAIL:
        	menuInflater.inflate(R.menu.mail_mnu, menu);
        	break;
        case CALENDAR:
        	menuInflater.inflate(R.menu.calendar_mnu, menu);
        	break;
        case 2:
        	menuInflater.inflate(R.menu.contacts_mnu, menu);
        	break;
        case 3:
        	menuInflater.inflate(R.menu.task_mnu, menu);
        	break;
        case 4:
        	menuInflater.inflate(R.menu.note_mnu, menu);
        	break;
        default:
        	menuInflater.inflate(R.menu.main, menu);
          	break;
      }
      return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Creation is delegated to the registered child activity, and onPrepareOptionsMenu then
    	// replaces the items per tab.
    	if (mActivity != null)
			return mActivity.onCreateOptionsMenu(menu); 
    	else
    		return super.onCreateOptionsMenu(menu);
    }
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	boolean res = true;
    	// Quit, help, security and about are handled here; other items go to the registered child
    	// activity and are reported unhandled when there is none.
    	switch (item.getItemId()) {
	    	case R.id.quit:
				finish();
				break;
			case R.id.help:
				HelpActivity.showHelp(this,R.string.HelpPg);
				break;
			case R.id.security:
				intent = new Intent().setClass(this, SecurityActivity.class);
				startActivity(intent);
				break;
			case R.id.about:
				HelpActivity.showHelp(this,R.string.AboutPg);
				break;
			default:
				if (mActivity != null)
					res = mActivity.onOptionsItemSelected(item); 
				else
					res = false;
    	}
    	return res;
    }

	private void accountWarning(){
		MailAgent mailA = MailAgent.getInstance(this);
		// An empty cursor from getAccount means no account is set up; the cursor is closed whether
		// or not the toast appears.
		Cursor cursor = mailA.getAccount();
		if (!cursor.moveToFirst()) {
			Toast.makeText(this, R.string.NoAccount, Toast.LENGTH_LONG).show(); 
		}
		cursor.close();
	}
	
	private void removePictures(final File mailPictureDir) {
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				// listFiles returns null when the directory is missing or unreadable, and then
				// nothing is deleted; only direct entries are removed, and failed deletes are
				// ignored.
				File[] lst = mailPictureDir.listFiles();
				if (lst != null)
					for (File pic : lst) 
						pic.delete();
			}
		}).start();
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	@TargetApi(23)
	private void checkPermissions() {
		String[] permission = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS, 
			Manifest.permission.INTERNET
		};
		// ask becomes true if any one of the four permissions is missing, and then all four are
		// requested together, including those already granted.
		boolean ask = false;
		ask |= checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	    ask |= checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	    ask |= checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
	    ask |= checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED;
	    if (ask) {
	    	requestPermissions(permission, PERMISSIONS);
	    		
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results for other request codes are ignored; one toast is shown if any permission was
		// denied, and an empty result array, as when the request is interrupted, shows none.
		if (requestCode == PERMISSIONS) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Not all functions available", Toast.LENGTH_LONG).show();
					break;					
				}
			}
		}
	}
}
