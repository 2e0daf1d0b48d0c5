/*
 * Runs torriRaGathererFilter against a port nothing listens on, with FULLOG=1 and debug off. It
 * shows two things. A record that cannot be sent is written to a WORKDIR file named by the hour. A
 * host with no [COOKIE] entry is still recorded, and it gets ccguid and ccsession cookies for its
 * own domain.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;
import static torriRa.gatherer.torriRaTestSupport.*;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** torriRaGathererFilter with no recorder listening, the member-ID header, FULLOG=1 and debug off. */
public class torriRaGathererFilterFileTest {
	static Server m_server;
	static File m_fBase;

	@BeforeClass
	public static void setUp() throws Exception {
		m_fBase = folder("filterfile");
		new File(m_fBase, "inbound").mkdir();
		File fIni = write(new File(m_fBase, "torriRa.ini"), "[INBOUND]\nWORKDIR=" + m_fBase + "/inbound\n"
				+ "[RECORDER]\nSERVER=localhost\nPORT=" + deadPort() + "\nFULLOG=1\n"
				+ "[USERMATCHER]\nMEMBERHEAD=X-Member\n"
				+ "[COOKIE]\nwww.example.test=gid|sid|example.test|20301231235959|/|www.example.test\n");
		m_server = start(new torriRaGathererFilter(), fIni.getPath(), "off");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m_server.stop();
	}

	/** The one record line in WORKDIR, checking that its file is named yyyyMMddHH0000.log. */
	static String recordFromFile() throws Exception {
		File[] faFiles = new File(m_fBase, "inbound").listFiles();
		assertEquals(1, faFiles.length);
		String szRecord = read(faFiles[0]);
		// The file is deleted so the next test again finds exactly one.
		faFiles[0].delete();
		// The first 10 time digits reach the hour, and "0000.log" is appended to them.
		assertEquals(field(szRecord, "HTTP_TIME").substring(0, 10) + "0000.log", faFiles[0].getName());
		return szRecord;
	}

	@Test
	public void unreachableRecorderFallsBackToFile() throws Exception {
		assertTrue(get("/page/index.jsp", "X-Member: m9\r\n")[1].contains("GET /page/index.jsp"));
		String szRecord = recordFromFile();
		assertEquals("/page/index.jsp", field(szRecord, "SERVER_URL"));
		assertEquals("m9", field(szRecord, "REMOTE_USER"));
		// With debug "off", no log folder is created at all.
		assertFalse(new File(m_fBase, "log").exists());
	}

	@Test
	public void fullLogRecordsHostsOutsideCookieList() throws Exception {
		String szHead = get("/page/index.jsp", "")[0];
		String szRecord = recordFromFile();
		// With no matching [COOKIE] entry, SERVER_HOST is the request's own host.
		assertEquals("localhost", field(szRecord, "SERVER_HOST"));
		assertEquals("", field(szRecord, "REMOTE_USER"));
		String szID = field(szRecord, "HTTP_CC_GUID");
		assertTrue(szHead.contains("Set-Cookie: ccguid=" + szID + "; path=/; domain=localhost"));
		assertTrue(szHead.contains("Set-Cookie: ccsession=" + szID + "; path=/; domain=localhost"));
	}
}
