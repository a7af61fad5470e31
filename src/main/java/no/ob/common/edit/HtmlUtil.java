package no.ob.common.edit;

import android.text.Html;

public class HtmlUtil {

	/**
	 * The plain text of the HTML; images leave no object characters behind.
	 */
	public static String convertHTML(String html) {
		return Html.fromHtml(html).toString().replace("\uFFFC", "");
	}
}
