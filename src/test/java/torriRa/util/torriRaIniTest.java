/*
 * Writes a small ini to a temp file and reads it through torriRaIni. The checks cover lookups that
 * ignore case, trimmed values, integer defaults for missing or non-numeric values, a missing
 * section, and open's false result for a missing file.
 */
package torriRa.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class torriRaIniTest {
	@Test
	public void readsValuesIgnoringCaseWithDefaults() throws Exception {
		File f = File.createTempFile("torriRa", ".ini");
		f.deleteOnExit();
		// Spaces around " SERVER = localhost " are trimmed, and the blank line is skipped.
		Files.write(f.toPath(), "[Recorder]\n SERVER = localhost \nport1=10100\nTIMEOUT=x\n\n[OTHER]\nPORT2=12000\n".getBytes());
		torriRaIni ebIni = new torriRaIni();
		assertTrue(ebIni.open(f.getPath()));
		assertEquals("localhost", ebIni.getString("RECORDER", "Server", ""));
		assertEquals(10100, ebIni.getInteger("RECORDER", "Port1", 10000));
		// "x" does not parse, so the default 1 is returned.
		assertEquals(1, ebIni.getInteger("RECORDER", "TIMEOUT", 1));
		// PORT2 exists only under [OTHER], so the default comes back.
		assertEquals(11000, ebIni.getInteger("RECORDER", "Port2", 11000));
		assertEquals("dflt", ebIni.getString("INBOUND", "SERVER", "dflt"));
		assertFalse(ebIni.open(f.getPath() + ".missing"));
	}
}
