/*
 * Starts torriRaGathererFilter once, with two recorder ports (PORTCOUNT=2), an IPHEADER, member
 * and user-ID cookies, an EXCLUDE list and debug on. Each test makes requests, then takes their
 * records from the shared queue with nextRecord, so the queue is left empty for the next test. The
 * tests cover the record fields, cookie issue and reuse, skipped requests, page errors and the
 * debug log.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;
import static torriRa.gatherer.torriRaTestSupport.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** torriRaGathererFilter with a recorder on two localhost ports and debug on. */
public class torriRaGathererFilterTest {
	static Server m_server;
	static File m_fIni;
	static File m_fBase;
	static int m_nPort1, m_nPort2;

	@BeforeClass
	public static void setUp() throws Exception {
		m_fBase = folder("filter");
		new File(m_fBase, "inbound").mkdir();
		m_nPort1 = listen();
		// Each listen call opens its own port, and both ports feed the same queue.
		m_nPort2 = listen();
		m_fIni = write(new File(m_fBase, "torriRa.ini"), "[INBOUND]\nWORKDIR=" + m_fBase + "/inbound\n"
				+ "[RECORDER]\nSERVER=localhost\nPORTCOUNT=2\nPort1=" + m_nPort1 + "\nPort2=" + m_nPort2 + "\nIPHEADER=X-Real-IP\n"
				+ "[USERMATCHER]\nMEMBERID=memberid\nCOOKIEID1=uid1\nCOOKIEID3=uid3\n"
				+ "[COOKIE]\nlocalhost=gid|sid|localhost|20301231235959|/|www.example.test\n"
				+ "[EXCLUDE]\n.gif\n.css\n.js\n");
		m_server = start(new torriRaGathererFilter(), m_fIni.getPath(), "on");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m_server.stop();
	}

	@Test
	public void startReadsTheIni() {
		assertTrue(m_szStartOutput.contains("[TORRIRA] Initiate torriRa-Filter successfully -> " + m_fIni.getPath()));
		// The start message names only Port1.
		assertTrue(m_szStartOutput.contains("[TORRIRA] WebNibbler Server ( Port ) -> localhost (" + m_nPort1 + ")"));
	}

	@Test
	public void recordsTurnRoundThePorts() throws Exception {
		String[] saPage = get("/page/index.jsp?q=1", "Referer: http://localhost/start\r\n");
		assertTrue(saPage[1].startsWith("<title>Home</title>"));
		String szRecord1 = nextRecord();
		get("/page/index.jsp", "");
		String szRecord2 = nextRecord();
		Set<String> setPorts = new HashSet<String>();
		setPorts.add(szRecord1.substring(0, szRecord1.indexOf("|")));
		setPorts.add(szRecord2.substring(0, szRecord2.indexOf("|")));
		// Two records in a row arrived on different ports, so the filter does not send every
		// record to the same one.
		assertEquals(2, setPorts.size());
		assertEquals("www.example.test", field(szRecord1, "SERVER_HOST"));
		assertEquals("/page/index.jsp", field(szRecord1, "SERVER_URL"));
		assertEquals("q=1", field(szRecord1, "HTTP_QUERY"));
		assertEquals("http://localhost/start", field(szRecord1, "HTTP_REFERER"));
		// No X-Real-IP header was sent, so the socket's address is recorded.
		assertEquals("127.0.0.1", field(szRecord1, "REMOTE_ADDR"));
		assertEquals("Mozilla/5.0", field(szRecord1, "USER_AGENT"));
		assertEquals("GET", field(szRecord1, "HTTP_METHOD"));
		// HTTP_TIME is 14 digits.
		assertTrue(field(szRecord1, "HTTP_TIME").matches("\\d{14}"));
	}

	@Test
	public void cookiesIssuedOnFirstVisitAndReused() throws Exception {
		String szHead = get("/page/index.jsp", "")[0];
		String szRecord = nextRecord();
		String szID = field(szRecord, "HTTP_CC_GUID");
		// On a first visit, one new 32-character ID serves as both the visitor and session value,
		// and HTTP_URI is "1".
		assertEquals(32, szID.length());
		assertEquals(szID, field(szRecord, "HTTP_CC_SESSION"));
		assertEquals("1", field(szRecord, "HTTP_URI"));
		assertTrue(szHead.contains("Set-Cookie: gid=" + szID + "; path=/; domain=localhost; expires=Tue, 31 Dec 2030 23:59:59 GMT"));
		assertTrue(szHead.contains("Set-Cookie: sid=" + szID + "; path=/; domain=localhost"));

		szHead = get("/page/index.jsp", "Cookie: gid=" + szID + "; sid=" + szID + "\r\n")[0];
		szRecord = nextRecord();
		assertFalse(szHead.contains("Set-Cookie"));
		assertEquals(szID, field(szRecord, "HTTP_CC_GUID"));
		assertEquals(szID, field(szRecord, "HTTP_CC_SESSION"));
		// When both cookies come back, nothing is set and HTTP_URI is " ".
		assertEquals(" ", field(szRecord, "HTTP_URI"));

		// A returning visitor without a session gets only a new session cookie.
		szHead = get("/page/index.jsp", "Cookie: gid=" + szID + "\r\n")[0];
		szRecord = nextRecord();
		assertFalse(szHead.contains("Set-Cookie: gid="));
		assertTrue(szHead.contains("Set-Cookie: sid="));
		assertEquals(szID, field(szRecord, "HTTP_CC_GUID"));
		// The kept visitor ID pairs with a freshly made session ID, and HTTP_URI is "1" because a
		// cookie was issued.
		assertNotEquals(szID, field(szRecord, "HTTP_CC_SESSION"));
		assertEquals("1", field(szRecord, "HTTP_URI"));

		// A page that commits its response still lets the cookies out.
		szHead = get("/page/flush.jsp", "")[0];
		szRecord = nextRecord();
		assertTrue(szHead.contains("Set-Cookie: gid=" + field(szRecord, "HTTP_CC_GUID")));
		assertTrue(szHead.contains("Set-Cookie: sid=" + field(szRecord, "HTTP_CC_SESSION")));
	}

	@Test
	public void pageErrorsReachTheContainerOnce() throws Exception {
		// The servlet's exception becomes a 500, and the request is still recorded.
		assertTrue(get("/page/fail.jsp", "")[0].contains(" 500 "));
		assertEquals("/page/fail.jsp", field(nextRecord(), "SERVER_URL"));
		// With the "ab" agent, the POST is not recorded and no nextRecord is taken. Its exception
		// still reaches the container.
		assertTrue(send("POST", "/page/fail.jsp", "Host: localhost\r\nUser-Agent: ab\r\nContent-Length: 0\r\n")[0].contains(" 500 "));
		// Each of the two requests ran the page once.
		assertEquals(2, m_nFailedPages);
	}

	@Test
	public void memberAndUserIds() throws Exception {
		get("/page/index.jsp", "Cookie: memberid=m7; uid1=a; uid3=c\r\nX-Real-IP: 198.51.100.7\r\n");
		String szRecord = nextRecord();
		assertEquals("m7", field(szRecord, "REMOTE_USER"));
		// COOKIEID1 and COOKIEID3 fill slots 1 and 3, and slot 2 has no cookie so it stays empty.
		// Each slot ends in "^_".
		assertEquals("a^_^_c^_", field(szRecord, "HTTP_COOKIE"));
		// IPHEADER names X-Real-IP, so its value replaces the socket address.
		assertEquals("198.51.100.7", field(szRecord, "REMOTE_ADDR"));

		get("/page/index.jsp", "");
		szRecord = nextRecord();
		assertEquals("", field(szRecord, "REMOTE_USER"));
		// With none of the ID cookies, the field is empty rather than three bare separators.
		assertEquals("", field(szRecord, "HTTP_COOKIE"));
	}

	@Test
	public void skippedRequestsAreServedUnrecorded() throws Exception {
		// Skipped here: the "ab" agent, a missing agent, a PUT, the excluded .gif and .js, and an
		// unlisted host. Only the POST that follows is recorded.
		assertTrue(send("GET", "/page/index.jsp", "Host: localhost\r\nUser-Agent: ab\r\n")[1].contains("GET /page/index.jsp"));
		assertTrue(send("GET", "/page/index.jsp", "Host: localhost\r\n")[1].contains("GET"));
		assertTrue(send("PUT", "/page/index.jsp", "Host: localhost\r\n" + UA)[1].contains("PUT"));
		assertTrue(get("/page/logo.gif", "")[1].contains("/page/logo.gif"));
		assertTrue(get("/page/app.js", "")[1].contains("/page/app.js"));
		assertTrue(send("GET", "/page/index.jsp", "Host: other.test\r\n" + UA)[1].contains("GET"));
		String[] saPage = send("POST", "/page/form.jsp", "Host: localhost\r\n" + UA + "Content-Length: 0\r\n");
		assertTrue(saPage[1].contains("POST /page/form.jsp"));
		String szRecord = nextRecord();
		assertEquals("/page/form.jsp", field(szRecord, "SERVER_URL"));
		assertEquals("POST", field(szRecord, "HTTP_METHOD"));
		// A null poll shows none of the skipped requests left a record.
		assertNull(m_bqRecords.poll());
	}

	@Test
	public void debugLogBesideWorkDir() throws Exception {
		get("/page/debug.jsp", "");
		nextRecord();
		File fLog = new File(m_fBase, "log/wasgatherer" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		String szLog = read(fLog);
		// Each log line starts with HH:mm:ss.SSS and then the level.
		assertTrue(szLog.matches("(?s)\\d\\d:\\d\\d:\\d\\d\\.\\d{3} DEBUG .*"));
		assertTrue(szLog.contains("DEBUG [EB_EXEC] SERVER_URL -> /page/debug.jsp"));
		// The record went to a recorder port, so WORKDIR stays empty.
		assertTrue(szLog.contains("[EB_EXEC] Has IB been sent to WN server -> true"));
		assertFalse(new File(m_fBase, "inbound").list().length > 0);
	}
}
