package no.ob.mail.contacts;

/**
 * One row of an ArrayImgAdapter: a text and the drawable shown beside it.
 */
public class ImgText {
	private String mText;
	private int mDrawable;

	public ImgText(String text, int drawable) {
		mText = text;
		mDrawable = drawable;
	}

	public String getText() {
		return mText;
	}

	public int getDrawable() {
		return mDrawable;
	}
}
