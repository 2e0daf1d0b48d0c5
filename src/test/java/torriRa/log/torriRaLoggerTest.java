/*
 * Sets torriRaLogger's static fields directly, then logs through it. Lines below nLogLevel are
 * dropped. Kept lines go to the folder's file for today, with the time, the padded level, the
 * caller in brackets and the message. getJVMVersion is read from the java.version property. The
 * static settings stay changed for anything else run in this JVM.
 */
package torriRa.log;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class torriRaLoggerTest {
	@Test
	public void writesFilteredLinesToTheDaysFile() throws Exception {
		File fFolder = Files.createTempDirectory("torriRaLog").toFile();
		torriRaLogger.bLogToFile = true;
		torriRaLogger.strLogFolder = fFolder.getPath();
		torriRaLogger.strFilePrefix = "test";
		torriRaLogger.nLogLevel = torriRaLogger.INFO;
		torriRaLogger.Log(torriRaLogger.WARN, true, "kept");
		// DEBUG is below INFO, so this line is not written.
		torriRaLogger.Log(torriRaLogger.DEBUG, true, "dropped");
		// The array items and the calling method are joined with "/" in the brackets, and the name
		// and value print as "n = 5".
		torriRaLogger.Log(torriRaLogger.INFO, new String[] { "A", "B" }, "n", 5);
		File fLog = new File(fFolder, "test" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		String[] saLines = new String(Files.readAllBytes(fLog.toPath())).split(System.lineSeparator());
		assertEquals(2, saLines.length);
		// The level is padded to five characters, so WARN is followed by two spaces.
		assertTrue(saLines[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN  \\[writesFilteredLinesToTheDaysFile\\] kept"));
		assertTrue(saLines[1].endsWith(" INFO  [A/B/writesFilteredLinesToTheDaysFile] n = 5"));
	}

	@Test
	public void jvmVersionWithOneOrTwoDots() {
		String szVersion = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "1.8.0_292");
			// "1.8.0_292" reads as 1.8, and "17" with no dot reads as 17.
			assertEquals(1.8f, torriRaLogger.getJVMVersion(), 0f);
			System.setProperty("java.version", "17");
			assertEquals(17f, torriRaLogger.getJVMVersion(), 0f);
		} finally {
			// The real version is restored even when an assertion fails.
			System.setProperty("java.version", szVersion);
		}
	}
}
