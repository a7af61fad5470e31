/*
 * Shows one HTML string resource as a help page: showHelp puts the resource id in the intent under
 * TEXT and starts the activity, and onCreate reads the id back, renders the HTML into the layout's
 * text view and makes its links tappable.
 */
package no.ob.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import no.ob.common.R;

/**
 * Shows one string resource, written in HTML, as a help page.
 */
public class HelpActivity extends Activity {
	private static final String TEXT = "text";

	public static void showHelp(Context context, int stringId) {
		Intent i = new Intent(context, HelpActivity.class);
		i.putExtra(TEXT, stringId);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(Html.fromHtml(getString(getIntent().getIntExtra(TEXT, 0))));
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
