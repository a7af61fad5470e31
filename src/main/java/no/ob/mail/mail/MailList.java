/*
 * Shows the messages of the current mailbox as a list and routes user actions on them either to
 * MailAgent or to other activities. A tap opens a small edit/delete/cancel dialog, and a long
 * press opens a context menu. Both pass the row position to MailView, MailCompose, or the agent's
 * trash and archive calls, then rebuild the adapter from the agent. Sort choices and scroll
 * position are written to default shared preferences in onPause and read back in onResume, along
 * with the agent's own state. Switching mailbox sets the static MailAgent.mBox and starts
 * AmailActivity.
 */
package no.ob.mail.mail;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import no.ob.mail.AmailActivity;
import no.ob.mail.ObListActivity;
import no.ob.mail.R;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ImgText;

public class MailList extends ObListActivity implements AdapterView.OnItemClickListener {

  public static final String ACTION = "action";
  public static final String SELECTED = "selected";
  public static final String SUBJECT = "subject";
  public static final String VCARD = "vcard";

  private static final String POSITION = "pos";
  private static final String SORTING = "sorting";
  private static final String SORTEDBY = "sortby";

  private static final int SORT_MNU = 2;
  protected static final String[] VIEWS = {"Inbox", "Outbox", "Sent", "Draft"};
  protected static final String[] SORTBY = {"Name", "Size", "Date"};

  protected static final int NAME = 1;
  protected static final int SIZE = 2;
  protected static final int DATE = 3;

  protected static final int EMPTY_TRASH = 1001;
  protected static final int DELETE_ALL = 1002;

  protected MailAgent mAgent;
  protected boolean mSorting = false;
  protected int mSortBy = DATE;

  public static Handler mHandler = new Handler();
  /**
   * Holds the most recently created list. It is set in onCreate and never cleared here, so
   * getInstance returns null only before the first onCreate.
   */
  private static MailList mInstance = null;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    mInstance = this;
    // mAgent is shared by every handler below, including onPause, so it must be set here before
    // any click, menu or lifecycle callback can run.
    mAgent = MailAgent.getInstance(this);

    // Add context menu functionality for the list
    registerForContextMenu(mList);
    
    // Plain taps go to this class's onItemClick, while long presses go through the context menu
    // registered above.
    mList.setOnItemClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();

    NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Clears every notification this app has posted each time the list becomes visible.
    mNM.cancelAll();
  }

  public void onItemClick(AdapterView<?> av, final View v, final int position, final long id) {
    choiseDialog(position);
  }
  
  /**
   * Builds a three-button dialog from the editdelete layout for one row. The listeners capture the
   * position, so it refers to the row order of the adapter that was showing when the dialog
   * opened.
   */
  private void choiseDialog(final int position) {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.editdelete);
    dialog.setTitle(R.string.Mail);
    dialog.setCancelable(true);

    ImageButton editButt = (ImageButton) dialog.findViewById(R.id.edit);
    editButt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent().setClass(MailList.this, MailView.class);
        intent.putExtra(SELECTED, position);
        startActivity(intent);

        dialog.dismiss();
      }
    });

    ImageButton deleteButt = (ImageButton) dialog.findViewById(R.id.delete);
    deleteButt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          mAgent.trash(position);
          // After trashing, the adapter is rebuilt from the agent and set again, so the displayed
          // rows and their positions match the agent's current contents.
          ArrayImgAdapter<ImgText> adapter = mAgent.fillAdapter(true);
          mList.setAdapter(adapter);

        dialog.dismiss();
      }
    });

    ImageButton cancelButt = (ImageButton) dialog.findViewById(R.id.cancel);
    cancelButt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }
  
  @Override
  protected void onPause() {
    super.onPause();

    // Sorting flags and scroll position are stored here and read back in onResume. Defaults are
    // ascending, DATE, and row 0.
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
    edit.putBoolean(SORTING, mSorting);
    edit.putInt(SORTEDBY, mSortBy);
    // Store the last list position
    if (mList != null)
      edit.putInt(POSITION, mList.getFirstVisiblePosition());
    // The agent adds its own values to the same editor before the single commit, so both sets are
    // written together.
    mAgent.save(edit);
    edit.commit();
  }

  @Override
  protected void onResume() {
    super.onResume();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // When nothing was stored yet, mSorting becomes true here rather than keeping the field's
    // initial false.
    mSorting = prefs.getBoolean(SORTING, true);
    mSortBy = prefs.getInt(SORTEDBY, DATE);
    // Restore the last list position
    if (mList != null)
      mList.setSelectionFromTop(prefs.getInt(POSITION, 0), 0);

    // The agent reads back whatever it added to the editor in onPause.
    mAgent.restore(prefs);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.mail_mnu, menu);

    // The lookup is by index: the third top-level item of mail_mnu must be the sort submenu, and
    // its fourth entry must be the sort-order toggle. Reordering the menu XML moves the checkmark
    // to another item or throws.
    menu.getItem(SORT_MNU).getSubMenu().getItem(3).setChecked(mSorting);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.compose:
        intent = new Intent().setClass(this, MailCompose.class);
        startActivity(intent);
        break;
      case R.id.sortname:
        // Each sort option hands an ORDER BY fragment to the agent and then rebuilds the adapter,
        // so the list appears in the new order.
        mAgent.setSortby(" ORDER BY eMail");
        ArrayAdapter<ImgText> adapter = mAgent.fillAdapter(true);
        mList.setAdapter(adapter);
        break;
      case R.id.sorting:
          // The toggle flips the flag, passes it to the agent, reloads the list and updates the
          // checkmark. For example, false becomes true and the item is shown checked.
          mSorting = !mSorting;
        	mAgent.setSorting(mSorting);
          adapter = mAgent.fillAdapter(true);
          mList.setAdapter(adapter);
          item.setChecked(mSorting);
        break;
      case R.id.account:
        intent = new Intent().setClass(this, AccountActivity.class);
        startActivity(intent);
        break;

      case R.id.inbox:
      	// Each box item pairs an AmailActivity tab constant with a MailAgent box constant. Archive
      	// maps to MailAgent.ARCHIVED.
      	showBox(AmailActivity.INBOX, MailAgent.INBOX);
        break;
      case R.id.outbox:
        showBox(AmailActivity.OUTBOX, MailAgent.OUTBOX);
        break;
      case R.id.sent:
      	showBox(AmailActivity.SENT, MailAgent.SENT);
        break;
      case R.id.draft:
      	showBox(AmailActivity.DRAFT, MailAgent.DRAFT);
        break;
      case R.id.archive:
      	showBox(AmailActivity.ARCHIVE, MailAgent.ARCHIVED);
        break;
      case R.id.trash:
      	showBox(AmailActivity.TRASH, MailAgent.TRASH);
        break;

      case R.id.sortday:
        mAgent.setSortby(" ORDER BY Date");
        adapter = mAgent.fillAdapter(true);
        mList.setAdapter(adapter);
        break;
      case R.id.sortcategory:
          mAgent.setSortby(" ORDER BY Subject");
          adapter = mAgent.fillAdapter(true);
          mList.setAdapter(adapter);
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
  try {
    // The cast relies on the menu coming from the list registered in onCreate. Any exception in
    // this block, including a failed cast or agent call, ends in a toast with its message and a
    // false return.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.open:
        Intent intent = new Intent().setClass(this, MailView.class);
        intent.putExtra(SELECTED, info.position);
        startActivity(intent);
        // Open returns false even after starting MailView, which lets the framework continue
        // normal processing of the item.
        handled = false;
        break;

      case R.id.reply:
        compose(info.position, R.id.reply);
        break;
      case R.id.replyall:
        compose(info.position, R.id.replyall);
        break;
      case R.id.forward:
        compose(info.position, R.id.forward);
        break;
      case R.id.archive:
        mAgent.archive(info.position);
        ArrayImgAdapter<ImgText> adapter = mAgent.fillAdapter(true);
        mList.setAdapter(adapter);
        break;
      case R.id.delete:
        mAgent.trash(info.position);
        adapter = mAgent.fillAdapter(true);
        mList.setAdapter(adapter);
        break;
      case R.id.cancel:
        // Cancel finishes this whole activity, not just the menu.
        finish();
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  } catch(Exception e) {
    Toast.makeText(this, getResources().getString(R.string.Failed, e.getMessage()),
        Toast.LENGTH_LONG).show();
  }
    return false;
  }

  private void showBox(int tab, int box) {
    // MailAgent.mBox is static and is set before AmailActivity starts. The extras pass the tab
    // constant as view and 0 as viewtab.
    MailAgent.mBox = box;
    Intent intent = new Intent().setClass(this, AmailActivity.class);
    intent.putExtra("view", tab);
    intent.putExtra("viewtab", 0);
    startActivity(intent);
		// Finishing removes this list, so Back from the new screen does not return to the old box.
		finish();
  }

  private void compose(int selected, int action) {
        // The action extra carries the menu id itself (reply, replyall or forward), so the
        // receiver gets the mode from it.
        Intent intent = new Intent().setClass(this, MailCompose.class);
        intent.putExtra(SELECTED, selected);
        intent.putExtra(ACTION, action);
        startActivity(intent);
  }

  /**
   * Returns the last MailList created, or null if none has been created yet. The returned instance
   * may already be finished.
   */
  public static MailList getInstance() {
    return mInstance;
  }
}
