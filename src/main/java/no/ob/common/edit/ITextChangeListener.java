package no.ob.common.edit;

import android.view.View;
import android.widget.Adapter;

/**
 * Told by ObEdBox when its text is picked from the list or entered; position and id are -1 when
 * the text was typed.
 */
public interface ITextChangeListener {
	public void onTextChanged(View view, Adapter adapter, CharSequence text, int position, long id);
}
