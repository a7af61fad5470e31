/*
 * Base class for list screens: it shows the listing layout and registers itself as
 * AmailActivity.mActivity on resume, so the tab host forwards menu work to it. It adds a search
 * item to the shared menu. Search opens a dialog that remembers the last text and asks
 * MailAgent.search for the next match in the list's adapter, starting from a stored position.
 */
package no.ob.mail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import no.ob.common.widget.HelpActivity;
import no.ob.mail.mail.MailAgent;

public class ObListActivity extends Activity {
	public ListView mList;
	/**
	 * Adapter position where the next search starts; it moves past each hit, returns to 0 after a
	 * miss, and is not reset when the search text changes.
	 */
	private int mSearchPos = 0;
	protected String mTxt = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listing);
		mList = (ListView) findViewById(android.R.id.list);
		Log.w("MAIL","OnCreate list");
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	AmailActivity.mActivity = this;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	boolean res =  true;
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
			case R.id.search:
				searchDialog();
				break;
			default:
				res = false;
    	}
    	return res;
    }

    private void searchDialog() {
    	final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.searchdlg);
		EditText text = (EditText) dialog.findViewById(R.id.text);
		if (mTxt.length() > 0)
			text.setText(mTxt);
		ImageButton okBtn = (ImageButton) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				EditText text = (EditText) dialog.findViewById(R.id.text);
				mTxt = text.getText().toString();
				// Empty text is ignored; the dialog closes only on a hit, so after a miss it stays
				// open and another OK press searches again from the top.
				if (mTxt.length() > 0)
					if (selectText(mTxt))
						dialog.dismiss();
			}

		});
		dialog.setCancelable(true);
		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
			
		});
		dialog.show();
	}

	protected boolean selectText(String txt) {
		boolean res = false;
		MailAgent mailA = MailAgent.getInstance(this);
		// Example: a hit at row 7 selects that row and sets mSearchPos to 8, so repeating the
		// search finds the next match; a negative result resets the position to 0.
		int n = mailA.search(txt, mSearchPos, mList.getAdapter());
		if (n >= 0) { 
			mList.setSelection(n);
			mSearchPos = n + 1;
			res = true;
		} else
			mSearchPos = 0;
		return res;
	}

}
