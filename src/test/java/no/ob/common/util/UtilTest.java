package no.ob.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ObLogger writes timestamped lines to its log file; FileUtils serves print (text file under external
 * storage) and attachments (MIME type by file name).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void loggerWritesLine() throws Exception {
		ObLogger log = new ObLogger("oblog", true);
		assertTrue(log.isLogging());
		log.dateformat("'T'");
		log.log("hello");
		log.close();
		assertFalse(log.isLogging());
		log.log("lost");
		File[] files = FileUtils.externalPath("oblog").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".log"));
		assertEquals("T:\thello\r\n", FileUtils.readText(new FileInputStream(files[0])));
	}

	@Test
	public void textFileAndMimeTypes() throws Exception {
		// As ObActivity.printOld writes the text it prints
		File dir = FileUtils.externalPath("ob/tmp");
		dir.mkdirs();
		File file = new File(dir, "mail.txt");
		FileUtils.makeTextFile(file, "Subject\nBody");
		assertEquals("Subject\nBody", FileUtils.readText(new FileInputStream(file)));
		// A stream that has only part of its data available at first is read whole
		assertEquals("ab", FileUtils.readText(new SequenceInputStream(new ByteArrayInputStream("a".getBytes()),
				new ByteArrayInputStream("b".getBytes()))));
		FileUtils.deleteAllFiles(new File(dir, "none"));
		assertEquals("/x.d/notes", FileUtils.getBasePath("/x.d/notes"));
		assertEquals("/x.d/notes", FileUtils.stripExt("/x.d/notes"));

		assertEquals("image/*", FileUtils.getMime("Photo.JPG", true));
		assertEquals("application/pdf", FileUtils.getMime("/x/a.pdf", true));
		assertEquals("text/*", FileUtils.getMime("notes.abc", true));
		assertEquals("audio/vnd.wave", FileUtils.getMime("voice.wav", true));
		assertEquals("text/plain", FileUtils.getMime("a.pdf", false));
	}
}
