/*
 * Base class for the app's detail screens, supplying the shared options menu and printing. On
 * pause and on resume each instance stores itself in AmailActivity.mActivity, so the tab host
 * forwards menu work to it. Subclasses override print() and pass a subject and a styled body to
 * print(subject, body). On API 19 and up that renders HTML in a WebView and starts a system print
 * job once the page has loaded; below that it writes a text file and offers it through a chooser.
 * onStop deletes the plain files in the shared mail picture directory.
 */
package no.ob.mail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import no.ob.common.util.FileUtils;
import no.ob.common.widget.HelpActivity;

@TargetApi(19)
public class ObActivity extends Activity {
	protected static final String NL = "\r\n";
	/**
	 * Lets subclasses show timestamps as day.month.year with 24-hour hours and minutes.
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	// Held so that the print WebView lives until its page has loaded and the job has started.
	private WebView mWebView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before super.onCreate and before any setContentView in
		// a subclass, or Android rejects it.
		if (Build.VERSION.SDK_INT >= 11)
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		Log.w("MAIL","OnCreate");
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Stored on pause as well as on resume, so whichever screen did either last is the one the
    	// tab host delegates to.
    	AmailActivity.mActivity = this;
    }
	
	@Override
    protected void onResume() {
    	super.onResume();
    	AmailActivity.mActivity = this;
    }
	
	public void onStop() {
		super.onStop();
		File dir = Agents.getMailPictureDir();
		File[] lst = dir.listFiles();
		// Only regular files are removed; subdirectories stay in place.
		for (File pic : lst) {
			if (pic.isFile()) 
				pic.delete();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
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
			// The base print() only shows a toast; an IOException from a subclass is printed to
			// the log, and the item still counts as handled.
			case R.id.print:
				try {
					print();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				res = false;
    	}
    	return res;
		
	}
	
	protected void print() throws IOException {
		Toast.makeText(this,"Nothing to print",Toast.LENGTH_LONG).show();	
	}
	
	protected void print(String subject, Spanned body) throws IOException {
		if (Build.VERSION.SDK_INT >= 19) {
			printNew(subject,body);
		} else {
			printOld(subject,body.toString());
		}
		
	}
	
	protected void printNew(String subject, Spanned body) throws IOException {
		WebView webView = mWebView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            // Returning false makes the WebView load any navigated URL itself instead of handing
            // it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;

            }

            // The print job starts only here, after the HTML has finished loading into the view.
            public void onPageFinished(WebView view, String url) {
                Log.i("TAG", "page finished loading " + url);
                createWebPrintJob(view);
            }
        });
        // The subject is inserted as given, followed by the body turned back into HTML by
        // Html.toHtml.
        String s = "<html><body>Subject: " + subject + "</br>" + Html.toHtml(body) + "</body></html>";
		webView.loadDataWithBaseURL(null, s, "text/HTML", "UTF-8", null);
		
	}

	@TargetApi(19)
    private void createWebPrintJob(WebView webView) {

		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter;
        // From Lollipop the adapter takes the document name; API 19 and 20 use the form with no
        // arguments.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            printAdapter =
                    webView.createPrintDocumentAdapter(
                            getString(R.string.app_name));
        } else {
            printAdapter =
                    webView.createPrintDocumentAdapter();
        }

        String jobName = getString(R.string.app_name) + " Document";

        // Default PrintAttributes leave paper size and other settings to the print dialog.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
	}
	
	protected void printOld(String subject, String body) throws IOException {
		File dir = FileUtils.externalPath("ob/tmp");
		dir.mkdirs();
		// Each call creates a new file under ob/tmp with prefix mail and suffix txt, holding the
		// subject, CRLF, then the body; nothing here deletes it.
		File file = File.createTempFile("mail","txt",dir);
		FileUtils.makeTextFile(file,subject + NL +  body);
		// The file Uri, plain-text type and subject go out in a PRINT intent through a chooser, so
		// any app that handles that action can take it.
		Intent intent = new Intent("android.intent.action.PRINT");       
		Uri fdata = Uri.fromFile(file);
		intent.putExtra(Intent.EXTRA_DATA_REMOVED,true);
        intent.setDataAndType(fdata, "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(Intent.createChooser(intent, "Share using"));
	
	}
}
