/*
 * An array adapter whose rows show an icon beside text. Each item is read as an ImgText and drawn
 * into a newly inflated imgtextrow view.
 */
package no.ob.mail.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.ob.mail.R;

public class ArrayImgAdapter<T> extends ArrayAdapter<T> {

	public ArrayImgAdapter(Context context, int resource, int textViewResourceId,
			List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayImgAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A new row is inflated on every call and convertView is ignored, so the layout ids given
		// to the constructors do not shape the rows.
		View row = inflater.inflate(R.layout.imgtextrow, parent, false);
		TextView label = (TextView) row.findViewById(R.id.text);
		ImageView icon = (ImageView) row.findViewById(R.id.image);

		// Items must be ImgText whatever T is, or the cast throws.
		ImgText it = (ImgText)getItem(position);
		String txt = it.getText();
		label.setText(txt);
		icon.setImageResource(it.getDrawable());
		return row;
	}
}
