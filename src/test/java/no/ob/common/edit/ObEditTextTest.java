/*
 * Drives ObEditText's find and replace, style and link dialogs under Robolectric, then checks the
 * selection, text, spans or started intent that result. Each test fills a dialog's views and
 * clicks one of its buttons. Before each test, setUp builds a host activity that implements
 * IEditContainer and gives it a fresh editor holding "a one b one" with the caret at 0. findDialog
 * opens the find or replace dialog and fills both of its fields, so a test only has to tick
 * options and click.
 */
package no.ob.common.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.style.URLSpan;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Find, replace all, text style and link insertion through ObEditText's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ObEditTextTest {

	/** The editor's host must be an IEditContainer. */
	public static class Host extends Activity implements IEditContainer {
		/**
		 * An empty body satisfies the interface; none of these tests looks at reference files.
		 */
		public void getRefFile(String filename, int type) {
		}

		public boolean setRefFile(String filename, int type) {
			return true;
		}
	}

	private ObEditText mEdit;

	@Before
	public void setUp() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// The host activity is the editor's context, which linkDialogInsertsLink later casts back
		// to Activity to read the started intent.
		mEdit = new ObEditText(host);
		mEdit.setPlainText("a one b one");
		// The search starts at caret 0, so in "a one b one" the first hit spans 2 to 5 and the
		// next starts at 8.
		mEdit.setSelection(0);
	}

	/**
	 * The replacement field is set even when replace is false; callers pass "" for a plain find.
	 */
	private Dialog findDialog(boolean replace, String find, String replacement) {
		mEdit.findReplaceDialog(replace);
		// getLatestDialog returns the dialog that findReplaceDialog has just shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.findstr)).setText(find);
		((EditText) d.findViewById(R.id.replacestr)).setText(replacement);
		return d;
	}

	@Test
	public void findSelectsEachHit() {
		findDialog(false, "one", "").findViewById(R.id.find).performClick();
		// The selection covers the whole hit: "one" from 2 up to, but not including, 5.
		assertEquals(2, mEdit.getSelectionStart());
		assertEquals(5, mEdit.getSelectionEnd());
		mEdit.findNext();
		assertEquals(8, mEdit.getSelectionStart());
	}

	@Test
	public void replaceAllReplacesEveryHit() {
		findDialog(true, "one", "1").findViewById(R.id.replaceall).performClick();
		assertEquals("a 1 b 1", mEdit.getText().toString());
		assertTrue(mEdit.isChanged());
		// a hit at the start, and a replacement holding what is sought
		mEdit.setPlainText("one ones one");
		mEdit.setSelection(0);
		// Whole word is ticked, so "ones" stays. The expected "one1 ones one1" shows that each
		// search resumes after the inserted "one1" instead of matching the "one" inside it.
		Dialog d = findDialog(true, "one", "one1");
		((android.widget.CheckBox) d.findViewById(R.id.whole)).setChecked(true);
		d.findViewById(R.id.replaceall).performClick();
		assertEquals("one1 ones one1", mEdit.getText().toString());
		// a one-letter hit at the start replaced by itself in capitals: the next search goes on behind it
		mEdit.setPlainText("i am i");
		d = findDialog(true, "i", "I");
		((android.widget.CheckBox) d.findViewById(R.id.nocase)).setChecked(true);
		d.findViewById(R.id.replace).performClick();
		mEdit.findNext();
		assertEquals("I am I", mEdit.getText().toString());
	}

	@Test
	public void styleDialogSetsBoldSizeAndColour() {
		// Offsets 2 to 5 select the first "one".
		mEdit.setSelection(2, 5);
		mEdit.alphaDialog();
		Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) d.findViewById(R.id.bold)).setChecked(true);
		((android.widget.Spinner) d.findViewById(R.id.caption)).setSelection(1);
		((android.widget.Spinner) d.findViewById(R.id.color)).setSelection(1);
		d.findViewById(R.id.ok).performClick();
		android.text.Editable text = mEdit.getText();
		assertEquals(android.graphics.Typeface.BOLD, text.getSpans(2, 5, android.text.style.StyleSpan.class)[0].getStyle());
		assertEquals(1, text.getSpans(2, 5, android.text.style.RelativeSizeSpan.class).length);
		assertEquals(1, text.getSpans(2, 5, android.text.style.ForegroundColorSpan.class).length);
		// The leading "a" at 0 to 1 lies outside the selection and must carry no style.
		assertEquals(0, text.getSpans(0, 1, android.text.style.StyleSpan.class).length);
		// Unticking bold for italics replaces the style; with neither ticked the text is plain
		mEdit.alphaDialog();
		d = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) d.findViewById(R.id.bold)).setChecked(false);
		((android.widget.CheckBox) d.findViewById(R.id.italic)).setChecked(true);
		((android.widget.Spinner) d.findViewById(R.id.caption)).setSelection(2);
		((android.widget.Spinner) d.findViewById(R.id.color)).setSelection(2);
		// The second pass over the same range swaps bold for italics and picks the next size and
		// colour.
		d.findViewById(R.id.ok).performClick();
		assertTrue(mEdit.getHtml().contains("<i>one</i>") && !mEdit.getHtml().contains("<b>"));
		// a new size or colour replaces the old one
		assertEquals(1.4f, text.getSpans(2, 5, android.text.style.RelativeSizeSpan.class)[0].getSizeChange(), 0);
		assertEquals(1, text.getSpans(2, 5, android.text.style.RelativeSizeSpan.class).length);
		assertEquals(1, text.getSpans(2, 5, android.text.style.ForegroundColorSpan.class).length);
		mEdit.alphaDialog();
		d = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) d.findViewById(R.id.italic)).setChecked(false);
		d.findViewById(R.id.ok).performClick();
		// With neither bold nor italic ticked, no StyleSpan is left anywhere in the text.
		assertEquals(0, text.getSpans(0, text.length(), android.text.style.StyleSpan.class).length);
	}

	@Test
	public void linkDialogInsertsLink() {
		// With null arguments the link dialog opens empty and inserts at the caret, which is why
		// the text then starts with the caption.
		mEdit.linkDialog(null, null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.caption)).setText("site");
		((EditText) d.findViewById(R.id.edit)).setText("example.org");
		d.findViewById(R.id.ok).performClick();
		URLSpan[] links = mEdit.getText().getSpans(0, mEdit.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://example.org", links[0].getURL());
		assertTrue(mEdit.getText().toString().startsWith("site"));
		// The view button opens the address typed in the dialog
		mEdit.linkDialog(null, null);
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit)).setText("http://www.matprat.no/kaffe");
		// View starts an activity whose data is the typed address, read back from the host
		// activity's shadow.
		d.findViewById(R.id.view).performClick();
		assertEquals("http://www.matprat.no/kaffe", shadowOf((Activity) mEdit.getContext()).getNextStartedActivity().getDataString());
	}
}
