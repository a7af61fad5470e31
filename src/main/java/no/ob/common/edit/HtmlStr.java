package no.ob.common.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Spanned text made from HTML. The images of <img src> become image spans: an http(s) URL is
 * fetched, a path is read from its file, and a bare name (a "cid:" prefix stripped) is read from
 * the picture directory. Images wider than the screen are scaled down to its width.
 */
public class HtmlStr extends SpannableStringBuilder {

	private static final String TAG = HtmlStr.class.getName();
	private static File sPictureDir;
	private static int sConnectTimeout;
	private static int sReadTimeout;
	private static int sWidth;
	private static Resources sResources;

	private static final Html.ImageGetter GETTER = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			return loadImage(source);
		}
	};

	/**
	 * null or "" gives an empty text.
	 */
	public HtmlStr(String html) {
		super(html == null ? "" : Html.fromHtml(html, GETTER, null));
	}

	public static void setPictureDir(File dir) {
		sPictureDir = dir;
	}

	/**
	 * Connect and read timeouts in milliseconds for images fetched over http(s).
	 */
	public static void timeouts(int connect, int read) {
		sConnectTimeout = connect;
		sReadTimeout = read;
	}

	public static void setMetrics(Context context) {
		sResources = context.getResources();
		sWidth = sResources.getDisplayMetrics().widthPixels;
	}

	/**
	 * null lets Html show its placeholder for an image that cannot be read.
	 */
	private static Drawable loadImage(String src) {
		Bitmap bm = null;
		try {
			if (src.startsWith("http:") || src.startsWith("https:")) {
				HttpURLConnection con = (HttpURLConnection) new URL(src).openConnection();
				con.setConnectTimeout(sConnectTimeout);
				con.setReadTimeout(sReadTimeout);
				InputStream in = con.getInputStream();
				try {
					bm = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					con.disconnect();
				}
			} else {
				String name = src.startsWith("cid:") ? src.substring(4) : src;
				File file = new File(name);
				if (name.indexOf(File.separatorChar) < 0)
					file = new File(sPictureDir, name);
				bm = BitmapFactory.decodeFile(file.getPath());
			}
		} catch (Exception e) {
			Log.e(TAG, "Image " + src + ": " + e.getMessage());
		}
		if (bm == null)
			return null;
		int w = bm.getWidth();
		int h = bm.getHeight();
		if (sWidth > 0 && w > sWidth) {
			h = h * sWidth / w;
			w = sWidth;
		}
		Drawable d = new BitmapDrawable(sResources, bm);
		d.setBounds(0, 0, w, h);
		return d;
	}
}
