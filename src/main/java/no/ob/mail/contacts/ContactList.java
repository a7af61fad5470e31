package no.ob.mail.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import no.ob.mail.ObListActivity;
import no.ob.mail.R;

/**
 * The contacts tab. Started with "action" = R.id.send it picks a contact: a row returns its
 * "email" and "contact" (Id) and finishes. Otherwise a row opens ContactCompose.
 */
public class ContactList extends ObListActivity implements AdapterView.OnItemClickListener {
	public static final String SELECTED = "selected";
	protected boolean mSorting = false;
	private int mAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAction = getIntent().getIntExtra("action", 0);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		ContactsAgent.getInstance(this).setSortby(" ORDER BY GivenName");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilled on every resume so changes made in ContactCompose show on return.
		ArrayAdapter<ImgText> adapter = ContactsAgent.getInstance(this).fillAdapter();
		mList.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactsAgent agent = ContactsAgent.getInstance(this);
		int contact = agent.getId(position);
		if (mAction == R.id.send) {
			Intent data = new Intent();
			Cursor rs = agent.getSelected(contact);
			if (rs.moveToFirst())
				data.putExtra("email", rs.getString(ContactsAgent.EMAIL));
			rs.close();
			data.putExtra("contact", contact);
			setResult(RESULT_OK, data);
			finish();
		} else {
			Intent intent = new Intent().setClass(this, ContactCompose.class);
			intent.putExtra(SELECTED, contact);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		ContactsAgent agent = ContactsAgent.getInstance(this);
		switch (item.getItemId()) {
		case R.id.sorting:
			// The check mark follows the flag.
			mSorting = !mSorting;
			agent.setSorting(mSorting);
			mList.setAdapter(agent.fillAdapter());
			item.setChecked(mSorting);
			break;
		case R.id.sortname:
			agent.setSortby(" ORDER BY GivenName");
			mList.setAdapter(agent.fillAdapter());
			break;
		case R.id.sortcompany:
			agent.setSortby(" ORDER BY Organization");
			mList.setAdapter(agent.fillAdapter());
			break;
		case R.id.sortjob:
			agent.setSortby(" ORDER BY Title");
			mList.setAdapter(agent.fillAdapter());
			break;
		case R.id.contactnew:
			// No "selected" extra, so ContactCompose reads -1 and saves a new contact.
			startActivity(new Intent().setClass(this, ContactCompose.class));
			break;
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
}
