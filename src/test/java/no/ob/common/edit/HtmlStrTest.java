/*
 * Builds an HtmlStr from a cid: image reference and checks that its one ImageSpan is read from the
 * picture directory and sized to fit the screen width.
 */
package no.ob.common.edit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.text.style.ImageSpan;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An inline picture (cid: name) is shown from the picture dir, scaled to the screen width.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlStrTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void showsPictureFromPictureDir() throws Exception {
		File dir = mTmp.newFolder("pictures");
		ImageIO.write(new BufferedImage(640, 20, BufferedImage.TYPE_INT_RGB), "png",
				new File(dir, "pic.png"));
		Context ctx = RuntimeEnvironment.getApplication();
		// The metrics and the directory are static in HtmlStr and must be set before the HtmlStr
		// is built.
		HtmlStr.setMetrics(ctx);
		HtmlStr.setPictureDir(dir);

		HtmlStr s = new HtmlStr("<p>Hi <img src=\"cid:pic.png\"></p>");
		ImageSpan[] images = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// A 640 by 20 picture keeps its size on a screen at least 640 wide; on a 320 wide screen
		// loadImage gives 320 by 20*320/640 = 10.
		int width = Math.min(640, ctx.getResources().getDisplayMetrics().widthPixels);
		Rect r = images[0].getDrawable().getBounds();
		assertEquals(width, r.width());
		assertEquals(20 * width / 640, r.height());
		assertEquals(0, new HtmlStr(null).length());
	}
}
