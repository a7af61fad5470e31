/*
 * Extends EditText into a rich-text editor that works in one of two modes, plain text or HTML, and
 * tracks whether the text has changed since it was last loaded. A contextual selection callback
 * adds a style menu in HTML mode, and the Font dialog reads the spans over the selection and then
 * adds, replaces or removes color, size, style and underline spans. The find/replace dialog stores
 * the search string, options and start position in fields. findNext reads those fields on every
 * call and advances the position, so repeated calls walk forward through the text. Inserted images
 * and links are written as HTML tags, and other referenced files are kept in an attachment list.
 */
package no.ob.common.edit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ObEditText extends EditText {

	private static final String TAG = ObEditText.class.getName() ;
	/**
	 * Text modes for setText(String, int) and mType. NONE means the mode is detected from the text
	 * itself.
	 */
	public static final int NONE = 0;
	public static final int PLAIN = 1;
	public static final int HTML = 2;
	
	protected static final String[] COLORS = { "red", "yellow", "green", "magneta",
			"cyan", "blue", "lt gray", "gray", "dk gray" };

	protected static final String[] COLORSV = { "#ff0000", "#ffff00", "#00ff00",
		"#ff00ff", "#00ffff", "#0000ff", "#c0c0c0", "#808080", "#404040" };
	
	/**
	 * Relative sizes in descending order. Caption spinner position p > 0 maps to CAPTIONS[p-1],
	 * and position 0 means no size span.
	 */
	protected static final float[] CAPTIONS = { 1.5f, 1.4f, 1.3f, 1.25f, 1.2f, 0.8f };
	
	protected String mFind = null;
	protected String mReplace = null;
	/**
	 * Index where the next findNext search starts. It becomes -1 once a search finds nothing,
	 * which ends the replace-all loop.
	 */
	private int mFindPos = 0;
	/**
	 * When true, findNext replaces the hit with mReplace instead of selecting it.
	 */
	private boolean mFindAction;
	/**
	 * Search options kept between dialogs so that they are pre-ticked the next time.
	 */
	protected boolean mWhole, mNocase;
	private ArrayList<String> mAttachments = new ArrayList<String>();
	private boolean mDirty = false;
	/**
	 * Decides whether getString returns HTML and whether the selection menu shows the style items.
	 */
	private int mType = PLAIN;

	/**
	 * Spans of each kind found over the selection when alphaDialog opened. Its OK handler compares
	 * against them and removes them.
	 */
	private RelativeSizeSpan mSizeSpan;

	private ForegroundColorSpan mColorSpan;

	private StyleSpan mStyleSpan;

	private UnderlineSpan mUnderlineSpan;

	/**
	 * Palette whose indexes match the color spinner positions, because SpinnerAdapter reads the
	 * same array.
	 */
	private int[] mTextColors;
	
	public ObEditText(Context context) {
		super(context);
		init(context);
	}

	public ObEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Below Honeycomb only a toast is shown, so no selection callback is installed and mTextColors
	 * stays null.
	 */
	private void init(Context context) {
		mDirty = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setCustomSelectionActionModeCallback(new StyleCallback());
			Resources res = context.getResources();
			mTextColors = res.getIntArray(R.array.textcolor);
		}
		else
			Toast.makeText(context, R.string.OldVersion, Toast.LENGTH_LONG).show();
	}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {
    	super.onTextChanged(text, start, before, after);
    	// Any edit, including programmatic setText, marks the text as changed.
    	mDirty = true;
    }

    public boolean isChanged() {
    	return mDirty;
    }
    
	public void setChanged(boolean dirty) {
		mDirty =  dirty;
	}
    
    /**
     * Collapses the selection to a cursor at its end.
     */
    public void selectNone() {
		int epos = getSelectionEnd();
		setSelection(epos, epos);
	}

	/**
	 * With url null, OK inserts a new anchor that wraps the caption. Otherwise, OK puts a URLSpan
	 * for the edited address over the current selection.
	 */
	public void linkDialog(String cpt, final String url) {
		final Dialog dialog = new Dialog(this.getContext());
		dialog.setContentView(R.layout.linkdlg);
		dialog.setTitle(R.string.SetLinkAddress);
		EditText caption = (EditText) dialog.findViewById(R.id.caption);
		if (cpt != null)
			caption.setText(cpt);
		final EditText edit = (EditText) dialog.findViewById(R.id.edit);
		if (url != null)
			edit.setText(url);
		dialog.setCancelable(false);

		ImageButton okBtn = (ImageButton) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText edit = (EditText) dialog.findViewById(R.id.edit);
				EditText caption = (EditText) dialog.findViewById(R.id.caption);
				String newUrl = edit.getText().toString();
				// A URL without an http: or https: prefix gets "http://" prepended, so "host/page"
				// becomes "http://host/page".
				if (!newUrl.startsWith("http:") && !newUrl.startsWith("https:"))
					newUrl = "http://" + newUrl;
				// no existing link: insert a new anchor, otherwise relink the selection
				if (url == null)
					insert("<a href='" + newUrl + "'>", caption.getText() + "</a>");
				else {
					// These ends are read when OK is pressed, not when the dialog opened.
					int start = getSelectionStart();
					int end = getSelectionEnd();
					URLSpan urlSpan = new URLSpan(newUrl);
					getText().setSpan(urlSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				dialog.dismiss();
			}
		});

		ImageButton viewBtn = (ImageButton) dialog.findViewById(R.id.view);
		viewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(edit.getText().toString()));
				getContext().startActivity(myIntent);
				dialog.dismiss();
			}
		});
		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}

	
	private CharSequence getSelectedText() {
		int xspos = getSelectionStart();
		int xepos = getSelectionEnd();
		// A selection made backwards has its start after its end, so the two ends are ordered
		// before subSequence is called.
		int spos = Math.min(xspos, xepos);
		int epos = Math.max(xspos, xepos);
		Editable text = getEditableText();
		return text.subSequence(spos, epos);
	}

	/**
	 * Opens the Font dialog over the current selection. The dialog is pre-filled from the existing
	 * spans, and OK changes only what differs from them.
	 */
	public void alphaDialog() {
		final Dialog dialog = new Dialog(this.getContext());
		dialog.setContentView(R.layout.alphadlg);
		dialog.setCancelable(false);
		dialog.setTitle("Font");
		// The range is captured when the dialog opens, and OK applies to it even if the selection
		// moves. Unlike getSelectedText, the ends are not ordered.
		final int start = getSelectionStart();
		final int   end = getSelectionEnd();
		final Editable txt = getText();

		mColorSpan = null;
		mStyleSpan = null;
		mUnderlineSpan = null;
		mSizeSpan = null;

		// If several spans of one kind overlap the range, the last one returned is the one kept
		// for that kind.
		CharacterStyle[] cs = txt.getSpans(start, end, CharacterStyle.class);
		for (CharacterStyle span : cs) {
			if (span instanceof ForegroundColorSpan) {
				mColorSpan = (ForegroundColorSpan) span;
			} else if (span instanceof StyleSpan) {
				mStyleSpan = (StyleSpan) span;
			} else if (span instanceof UnderlineSpan) {
				mUnderlineSpan = (UnderlineSpan) span;
			} else if (span instanceof RelativeSizeSpan) {
				mSizeSpan = (RelativeSizeSpan) span;
			}
		}
		
		// adjust the caption selection
		Spinner captionSpinner = (Spinner) dialog.findViewById(R.id.caption);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(),
				R.array.caption, 
				android.R.layout.simple_spinner_item );
		captionSpinner.setAdapter(adapter);
		// Example: a span of 1.35 fails 1.5 and 1.4, then matches 1.3 at index 2, so the spinner
		// shows position 3.
		captionSpinner.setSelection(classifySize(mSizeSpan));
		
		// adjust the color selection
		Spinner colorSpinner = (Spinner) dialog.findViewById(R.id.color);
		colorSpinner.setAdapter ( new SpinnerAdapter(getContext()));
		// Without a color span, the spinner stays at its default position.
		if (mColorSpan != null)
			colorSpinner.setSelection(classifyColor(mColorSpan));
		
		// adjust the style selection
		int style = 0;
		if (mStyleSpan != null)
			style = mStyleSpan.getStyle();
		CheckBox boldCheckBox = (CheckBox) dialog.findViewById(R.id.bold);
		boldCheckBox.setChecked((style & Typeface.BOLD) != 0);
		CheckBox italicsCheckBox = (CheckBox) dialog.findViewById(R.id.italic);
		italicsCheckBox.setChecked((style & Typeface.ITALIC) != 0);
		CheckBox underlineCheckBox = (CheckBox) dialog.findViewById(R.id.underline);
		underlineCheckBox.setChecked(mUnderlineSpan != null);

		ImageButton okBtn = (ImageButton) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// request a change in the caption
				Spinner captionSpinner = (Spinner) dialog.findViewById(R.id.caption);
				int caption = captionSpinner.getSelectedItemPosition();
				float ref = 0;
				// Example: position 2 gives CAPTIONS[1] = 1.4, and position 0 leaves ref at 0,
				// meaning no size.
				if (caption > 0)
					ref = CAPTIONS[caption-1];
				if (mSizeSpan != null) {
					if (ref == 0)
						txt.removeSpan(mSizeSpan);
					else if (ref != mSizeSpan.getSizeChange()) {
						// A changed size gets a new span over the range before the old span is
						// removed. The new span always uses INCLUSIVE_EXCLUSIVE, unlike the color
						// span below.
						RelativeSizeSpan captionSpan = new RelativeSizeSpan(ref);
						txt.setSpan(captionSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						txt.removeSpan(mSizeSpan);
					}
				} else if (ref != 0) {
					RelativeSizeSpan captionSpan = new RelativeSizeSpan(ref);
					txt.setSpan(captionSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				
				// request a change in the selected color
				Spinner colorSpinner = (Spinner) dialog
						.findViewById(R.id.color);
				int selColor = colorSpinner.getSelectedItemPosition();
				int color = 0;
				// A position past the palette leaves color at 0.
				if (selColor < mTextColors.length)
					color = mTextColors[selColor];
				// Choosing black removes an existing color span instead of adding a black one.
				if ((color == Color.BLACK) && (mColorSpan != null))
					txt.removeSpan(mColorSpan);
				else if ((mColorSpan == null)
						|| (color != mColorSpan.getForegroundColor())) {
					ForegroundColorSpan span = new ForegroundColorSpan(color);
					// The new span copies the old span's flags, so it grows at its edges the same
					// way, and replaces it.
					if (mColorSpan != null) {
						txt.setSpan(span, start, end, txt.getSpanFlags(mColorSpan));
						txt.removeSpan(mColorSpan);
					} else
						txt.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				
				// request a change in the text style
				int style = 0;
				CheckBox boldCheckBox = (CheckBox) dialog.findViewById(R.id.bold);
				if (boldCheckBox.isChecked())
					style |= Typeface.BOLD;
				CheckBox italicsCheckBox = (CheckBox) dialog.findViewById(R.id.italic);
				if (italicsCheckBox.isChecked())
					style |= Typeface.ITALIC;
				// The StyleSpan that covered the range when the dialog opened (none counts as no style)
				// is replaced when the chosen style differs; with neither box ticked it is only removed.
				if (mStyleSpan != null || style != 0) {
					if (style != 0 && (mStyleSpan == null || mStyleSpan.getStyle() != style)) {
						StyleSpan span = new StyleSpan(style);
						if (mStyleSpan != null)
							txt.setSpan(span, start, end, txt.getSpanFlags(mStyleSpan));
						else
							txt.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					if (mStyleSpan != null && mStyleSpan.getStyle() != style)
						txt.removeSpan(mStyleSpan);
				}

				// request a change in underline
				CheckBox underlineCheckBox = (CheckBox) dialog.findViewById(R.id.underline);
				boolean existsUnderline = (mUnderlineSpan != null);
				// The underline is added or removed only when the checkbox disagrees with the
				// state found on opening.
				if (underlineCheckBox.isChecked() != existsUnderline) {
					if (!existsUnderline) {
						UnderlineSpan underline = new UnderlineSpan();
						txt.setSpan(underline, start, end, 1);
					} else
						txt.removeSpan(mUnderlineSpan);
				}
				update();
				dialog.dismiss();
			}
		});
		
		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}

	protected void update() {
		invalidate();
	}


    /**
     * Returns the palette index nearest to the span's color, measured by the sum of absolute red,
     * green and blue differences. Example: 0xfa0000 against 0xff0000 gives 5 + 0 + 0 = 5. An empty
     * palette returns -1.
     */
    private int classifyColor(ForegroundColorSpan span) {
    	int color = span.getForegroundColor();
    	int red = Color.red(color);
    	int green = Color.green(color);
    	int blue = Color.blue(color);
    	int adif = Integer.MAX_VALUE;
    	int best = -1;
    	for (int i = 0; i < mTextColors.length; i++) {
    		int c = mTextColors[i];
    		int   rdif = Math.abs(red - Color.red(c));
    		int gdif = Math.abs(green - Color.green(c));
    		int   bdif = Math.abs(blue - Color.blue(c));
    		int dif = rdif + gdif + bdif;
    		// The strict comparison lets the first entry win a tie.
    		if (dif < adif) {
    			best = i;
    			adif = dif;
    		}
    	}
    	return best;
	}

	/**
	 * Maps a size span to a caption spinner position. A null span, or a size below every entry
	 * such as 0.5, gives 0.
	 */
	private int classifySize(RelativeSizeSpan span) {
		if (span != null) {
			Log.i("CLAS", "span " + span.getSizeChange());
	    	float change = span.getSizeChange();
	    	for (int i = 0; i < CAPTIONS.length; i++) 
	    		if (change >= CAPTIONS[i])
	    			return i+1;
		}
		Log.i("CLAS", "nospan ");
    	return 0;
	}

	/**
	 * The search starts at the cursor when the dialog opens and does not wrap around to the
	 * beginning. In find mode, the replace field and both replace buttons are hidden.
	 */
	public void findReplaceDialog(boolean replace) {
		mFindAction = replace;
		mFindPos = getSelectionStart();
		final Dialog dialog = new Dialog(this.getContext());
		dialog.setContentView(R.layout.findreplacedlg);
		dialog.setCancelable(false);

		if ((mFind != null) && (mFind.length() > 0)) {
			EditText findstr = (EditText) dialog.findViewById(R.id.findstr);
			findstr.setText(mFind);
		}
		if ((mReplace != null) && (mReplace.length() > 0)) {
			EditText replacestr = (EditText) dialog.findViewById(R.id.replacestr);
			replacestr.setText(mReplace);
		}
		CheckBox wholeCheckBox = (CheckBox) dialog.findViewById(R.id.whole);
		wholeCheckBox.setChecked(mWhole);
		CheckBox nocaseCheckBox = (CheckBox) dialog.findViewById(R.id.nocase);
		nocaseCheckBox.setChecked(mNocase);

		ImageButton findBtn = (ImageButton) dialog.findViewById(R.id.find);
		findBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText findstr = (EditText) dialog.findViewById(R.id.findstr);
				mFind = findstr.getText().toString();
				EditText replacestr = (EditText) dialog.findViewById(R.id.replacestr);
				mReplace = replacestr.getText().toString();
				mFindAction = false;
				CheckBox wholeCheckBox = (CheckBox) dialog.findViewById(R.id.whole);
				mWhole = wholeCheckBox.isChecked();
				CheckBox nocaseCheckBox = (CheckBox) dialog.findViewById(R.id.nocase);
				mNocase = nocaseCheckBox.isChecked();
				findNext();
				dialog.dismiss();
			}
		});

		ImageButton replaceBtn = (ImageButton) dialog.findViewById(R.id.replace);
		replaceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText findstr = (EditText) dialog.findViewById(R.id.findstr);
				mFind = findstr.getText().toString();
				EditText replacestr = (EditText) dialog.findViewById(R.id.replacestr);
				mReplace = replacestr.getText().toString();
				// Replace acts on the next hit from mFindPos rather than on the hit currently
				// selected.
				mFindAction = true;
				CheckBox wholeCheckBox = (CheckBox) dialog.findViewById(R.id.whole);
				mWhole = wholeCheckBox.isChecked();
				CheckBox nocaseCheckBox = (CheckBox) dialog.findViewById(R.id.nocase);
				mNocase = nocaseCheckBox.isChecked();
				findNext();
				dialog.dismiss();
			}
		});

		ImageButton replaceallBtn = (ImageButton) dialog.findViewById(R.id.replaceall);
		replaceallBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText findstr = (EditText) dialog.findViewById(R.id.findstr);
				mFind = findstr.getText().toString();
				EditText replacestr = (EditText) dialog.findViewById(R.id.replacestr);
				mReplace = replacestr.getText().toString();
				mFindAction = true;
				CheckBox wholeCheckBox = (CheckBox) dialog.findViewById(R.id.whole);
				mWhole = wholeCheckBox.isChecked();
				CheckBox nocaseCheckBox = (CheckBox) dialog.findViewById(R.id.nocase);
				mNocase = nocaseCheckBox.isChecked();
				// findNext replaces one hit per call and moves mFindPos behind it, until a search
				// leaves mFindPos negative.
				while (mFindPos >= 0)
					findNext();
				dialog.dismiss();
			}
		});

		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		if (replace)
			dialog.setTitle(R.string.Replace);
		else {
			dialog.setTitle(R.string.Find);
			EditText replacestr = (EditText) dialog.findViewById(R.id.replacestr);
			replacestr.setVisibility(View.GONE);
			replaceBtn.setVisibility(View.GONE);
			replaceallBtn.setVisibility(View.GONE);
		}

		dialog.show();

	} 
	
	/**
	 * Searches from mFindPos, lowering both strings when mNocase is set. A hit is either selected
	 * or replaced in place, and then the replacement is selected. Exceptions are logged and
	 * swallowed, leaving mFindPos as it was when the exception was thrown.
	 */
	public void findNext() {
		Editable text = getEditableText();
		String search = text.toString();
		// After a hit the search goes on from the character behind its start.
		if (mFindPos > 0 || getSelectionEnd() > getSelectionStart())
			mFindPos = mFindPos + 1;
		String find = mFind;
		if (find != null) {
			if (mNocase) {
				search = search.toLowerCase();
				find = find.toLowerCase();
			}
			int length = find.length();
			try {
				// indexOf returns -1 when there is no hit, which the checks below rely on.
				mFindPos = search.indexOf(find, mFindPos);
				do {
					// Because && binds tighter than ||, this reads as "not whole-word, or bounded
					// on both sides". A boundary is the text edge or a Unicode space character; a
					// newline or punctuation is not. Example: "cat" in "a cat." fails because '.'
					// follows it.
					if (!mWhole
							|| (mFindPos == 0 || Character.isSpaceChar(search.charAt(mFindPos - 1)))
							&& (mFindPos + length == search.length() || Character.isSpaceChar(search.charAt(mFindPos + length))))
						break;
					mFindPos = search.indexOf(find, mFindPos + 1);
					if (mFindPos < 0)
						break;
				} while (true);
				if (mFindPos >= 0) {
					if (mFindAction) {
						// The hit is replaced in the Editable, then the whole text is set again.
						setText(text.replace(mFindPos, mFindPos + mFind.length(),
								mReplace));
						// The replacement is selected like a hit, and the next search starts behind it.
						setSelection(mFindPos, mFindPos + mReplace.length());
						// Example: a hit at 10 replaced by "dog" leaves mFindPos at 12. The next
						// call adds 1, so the search resumes at 13, just past the replacement.
						mFindPos = Math.max(0, mFindPos + mReplace.length() - 1);
					} else {
						setSelection(mFindPos, mFindPos + mFind.length());
					}
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(), mFindPos + "<" + length + ">"
						+ search.length() + ":" + e.getMessage(), e);
			}
		}
	}

	private void insert(String startTag, String endTag) {
		int xstart = getSelectionStart();
		int xend = getSelectionEnd();
		int start = Math.min(xstart, xend);
		int end = Math.max(xstart, xend);
		Editable text = getEditableText();
		if (end == start)
			text.insert(start, new HtmlStr(startTag + endTag));
		else {
			String s = text.subSequence(start, end).toString();
			Spanned txt = new HtmlStr(startTag + s + endTag);
			text.replace(start, end, txt);
		}
		// Setting the text again marks the editor as changed through onTextChanged.
		setText(text, BufferType.SPANNABLE);
	}

	public void setHtml(String html) {
		super.setText(new HtmlStr(html), BufferType.SPANNABLE);
		mType = HTML;
		// super.setText has already fired onTextChanged, so the flag is cleared afterwards to
		// treat freshly loaded text as unchanged.
		mDirty = false;
	}
	
	public void setPlainText(CharSequence text) {
		super.setText(text);
		mType = PLAIN;
		mDirty = false;
	}

	/**
	 * With NONE, only the first 100 characters are checked, lower-cased, for "<html". Example:
	 * "<HTML><body>" is loaded as HTML, but "<html" at index 120 is loaded as plain text.
	 */
	public void setText(String text, int type) {
		if (type == NONE) {
			int length = text.length(); 
			if (length > 100)
				length = 100;
			if (text.substring(0, length).toLowerCase().contains("<html"))
				type = HTML;
			else
				type = PLAIN;
		}
		if (type == PLAIN)
			setPlainText(text);
		else
			setHtml(text);
	}
  
	public int getType() {
		return mType;
	}
	
	/**
	 * Serializes the spans with Html.toHtml and wraps the result in html tags, whatever mType is.
	 */
	public String getHtml() {
		return "<html>" + Html.toHtml(super.getEditableText()) + "</html>";
	}
	
	/**
	 * Plain mode returns the characters alone, so any spans are dropped.
	 */
	public String getString() {
		if (mType == HTML)
			return  "<html>" + Html.toHtml(super.getEditableText()) + "</html>";
		else
			return getText().toString();
	}
	
	public void getRefFile(String filename, int type) {
		// The hosting context must implement IEditContainer; otherwise the cast throws.
		IEditContainer container = (IEditContainer) this.getContext();
		container.getRefFile(filename, type);
	}

	public boolean setRefFile(String filename, int type) {
		// Type 71 inserts an img tag at the selection. Any other type only records the file name.
		// Both paths return true.
		if (type == 71)
			insert("<img src='" + filename + "'>", "");
		else
			mAttachments.add(filename);
		return true;
	}

	/** Takes the first entry equal to filename off the attachments. */
	public void removeAttachment(String filename) {
		mAttachments.remove(filename);
	}

	public String [] getAttachments() {
		// Returns a new array sized to the list, holding the names in the order they were added.
		String [] s = new String [mAttachments.size()];
		return mAttachments.toArray(s);
	}

	/**
	 * Changes only the mode, without touching the text or the changed flag.
	 */
	public void setTextType(int type) {
		mType = type;
	}

	/**
	 * Shows the textcolor palette as rows whose background is the palette color. Positions match
	 * the mTextColors indexes used by the Font dialog.
	 */
	class SpinnerAdapter extends BaseAdapter {

		Context context;
		ArrayList<Integer> colors;
		 
		public SpinnerAdapter(Context context) {
			this.context = context;
			colors = new ArrayList<Integer>();
			int retrieve[] = context.getResources().getIntArray(
					R.array.textcolor);
			for (int re : retrieve) {
				colors.add(re);
			}
		}

		public int getCount() {
			return colors.size();
		}

		public Object getItem(int arg0) {
			return colors.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A new row is inflated for every call. BaseAdapter also uses this view for the drop-down
		 * list.
		 */
		public View getView(int pos, View view, ViewGroup parent) {
			View row = LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_dropdown_item, null);
			TextView txv = (TextView) row.findViewById(android.R.id.text1);
			txv.setBackgroundColor(colors.get(pos));
			txv.setTextColor(Color.LTGRAY);
			txv.setText("Color");
			return row;
		}
	}

	/**
	 * Runs when text is selected. It offers the Font dialog through the style menu and opens the
	 * link dialog when the selection carries a link.
	 */
	class StyleCallback implements ActionMode.Callback {
			
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			CharSequence selText = getSelectedText();
			// Opens the link dialog pre-filled with the first URLSpan in the selection, using the
			// selected text as the caption.
			if (selText instanceof SpannableStringBuilder) {
				SpannableStringBuilder s = (SpannableStringBuilder)selText;
				URLSpan[] spn = s.getSpans(0, s.length(), URLSpan.class);
				if (spn.length > 0) {
					String url = spn[0].getURL();
					linkDialog(selText.toString(),url);
				}
			}
			
			Log.d(TAG, "onCreateActionMode");
			// The style menu is added only in HTML mode, but returning true still starts the
			// action mode in plain mode.
			if (mType >= HTML) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.style, menu);
			}
			return true;
		}

		public boolean onPrepareActionMode(ActionMode p1, Menu menu) {
			// Returning false means the menu is not updated after creation.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			Log.d(TAG, String.format("onActionItemClicked item=%s/%d", item.toString(), item.getItemId()));
			// Only the Font item is handled here. Other items return false and are left to the
			// default handling.
			if (item.getItemId() == R.id.alpha)
				alphaDialog();
			else
				handled = false;
			return handled;
		}

		public void onDestroyActionMode(ActionMode p1) 
		{ }
	}

}
