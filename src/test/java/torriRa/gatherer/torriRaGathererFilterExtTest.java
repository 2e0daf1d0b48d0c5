/*
 * Starts torriRaGathererFilterExt once for the class, with ISFILE=1, the memberid cookie, an
 * EXCLUDE list and debug on. Records go to files in the inbound WORKDIR instead of the listening
 * port. The filter also writes a copy of each page under the dump files folder and an index line
 * under the dump inbound folder. clean empties these three folders before each test, so each test
 * sees only what its own requests produced.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;
import static torriRa.gatherer.torriRaTestSupport.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** torriRaGathererFilterExt writing records to files (ISFILE=1), with the member-ID cookie and debug on. */
public class torriRaGathererFilterExtTest {
	static Server m_server;
	static File m_fBase, m_fInbound, m_fFiles, m_fIndex;

	@BeforeClass
	public static void setUp() throws Exception {
		m_fBase = folder("ext");
		m_fInbound = new File(m_fBase, "inbound");
		File fIni = write(new File(m_fBase, "torriRa.ini"), "[INBOUND]\nWORKDIR=" + m_fInbound + "\n"
				+ "[RECORDER]\nSERVER=localhost\nPORT=" + listen() + "\nISFILE=1\n"
				+ "[USERMATCHER]\nMEMBERID=memberid\n"
				+ "[COOKIE]\nlocalhost=gid|sid|localhost|20301231235959|/|www.example.test\n"
				+ "[EXCLUDE]\n.gif\n");
		m_server = start(new torriRaGathererFilterExt(), fIni.getPath(), "on");
	}

	@Before
	public void clean() throws Exception {
		// folder deletes and recreates, so files from the previous test are gone.
		folder(m_fInbound.getPath());
		m_fFiles = folder("d:\\dump\\files");
		m_fIndex = folder("d:\\dump\\inbound");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m_server.stop();
	}

	/** The one line in the folder, checking that its file is named MMddHHmm.log. */
	static String oneLine(File fFolder, String szHTTP_TIME) throws Exception {
		File[] faFiles = fFolder.listFiles();
		assertEquals(1, faFiles.length);
		// HTTP_TIME is 14 digits from year to second, so characters 4 to 11 are month, day, hour
		// and minute; the file is named with those eight digits followed by ".log".
		assertEquals(szHTTP_TIME.substring(4, 12) + ".log", faFiles[0].getName());
		return read(faFiles[0]);
	}

	@Test
	public void recordsAfterThePageAndKeepsItsCopy() throws Exception {
		String[] saPage = get("/dump/news/list.jsp?pid=9", "Cookie: memberid=m7\r\n");
		assertEquals("<title>Home</title>\n<p>GET /dump/news/list.jsp</p>", saPage[1]);
		String szRecord = read(m_fInbound.listFiles()[0]);
		String szTime = field(szRecord, "HTTP_TIME");
		// The record file holds that one record and nothing else.
		assertEquals(szRecord, oneLine(m_fInbound, szTime));
		assertEquals("www.example.test", field(szRecord, "SERVER_HOST"));
		assertEquals("m7", field(szRecord, "REMOTE_USER"));
		assertEquals("pid=9", field(szRecord, "HTTP_QUERY"));
		String szID = field(szRecord, "HTTP_CC_GUID");
		assertEquals("1", field(szRecord, "HTTP_URI"));
		// The [COOKIE] entry for localhost gives the cookie names (first and second fields), the
		// domain (third) and the expiry (fourth). The new ID is used for both cookies.
		assertTrue(saPage[0].contains("Set-Cookie: gid=" + szID + "; path=/; domain=localhost; expires=Tue, 31 Dec 2030 23:59:59 GMT"));
		assertTrue(saPage[0].contains("Set-Cookie: sid=" + szID + "; path=/; domain=localhost"));

		// The copy's name is built from the 9 of pid=9, the client address, the record's time and
		// the page's file name. It sits under the page's own directory path.
		String szName = "_9_127.0.0.1_" + szTime + "_list.jsp.html";
		assertEquals(saPage[1], read(new File(m_fFiles, "dump/news/" + szName)));
		// Index line fields: the first 8 time digits, the hour digits, the full time, an empty
		// field, 9, the address, the page URL and the copy's path.
		assertEquals(szTime.substring(0, 8) + "," + szTime.substring(8, 10) + "," + szTime + ",,9,127.0.0.1,/dump/news/list.jsp,/dump/news/" + szName + "\n", oneLine(m_fIndex, szTime));

		// With debug on, the day's log goes in a log folder beside WORKDIR's parent contents, and
		// it records the page title taken from the body.
		String szLog = read(new File(m_fBase, "log/wasgatherer" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
		assertTrue(szLog.contains("[EB_EXEC] HTML_TITLE -> Home"));
	}

	@Test
	public void cookiesSentBackAreReused() throws Exception {
		String[] saPage = get("/dump/index.jsp", "Cookie: gid=g1; sid=s1\r\n");
		assertFalse(saPage[0].contains("Set-Cookie: gid") || saPage[0].contains("Set-Cookie: sid"));
		String szRecord = read(m_fInbound.listFiles()[0]);
		assertEquals("g1", field(szRecord, "HTTP_CC_GUID"));
		assertEquals("s1", field(szRecord, "HTTP_CC_SESSION"));
		// HTTP_URI is " " when both cookies come back, and "1" when new ones were issued.
		assertEquals(" ", field(szRecord, "HTTP_URI"));
		assertEquals("", field(szRecord, "REMOTE_USER"));
	}

	@Test
	public void skippedRequestsAreServedUnrecorded() throws Exception {
		// None of these is recorded: the "ab" agent, a PUT, the excluded .gif, and a host with no
		// [COOKIE] entry. Each is still served.
		assertTrue(send("GET", "/dump/index.jsp", "Host: localhost\r\nUser-Agent: ab\r\n")[1].contains("GET /dump/index.jsp"));
		assertTrue(send("PUT", "/dump/index.jsp", "Host: localhost\r\n" + UA)[1].contains("PUT"));
		assertTrue(get("/dump/logo.gif", "")[1].contains("/dump/logo.gif"));
		assertTrue(send("GET", "/dump/index.jsp", "Host: other.test\r\n" + UA)[1].contains("GET"));
		assertEquals(0, m_fInbound.list().length);
		// Nothing reached the recorder port either.
		assertNull(m_bqRecords.poll());
	}
}
