/*
 * Runs torriRaGathererFilterExt once, with a recorder listening and no ISFILE. It checks that a
 * request sent with the X-Member header becomes one record on the recorder's port, carrying the
 * page URL and the member ID.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;
import static torriRa.gatherer.torriRaTestSupport.*;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** torriRaGathererFilterExt sending to the recorder, with the member-ID header. */
public class torriRaGathererFilterExtRecorderTest {
	@Test
	public void recordReachesRecorderWithMemberHeader() throws Exception {
		File fBase = folder("extrecorder");
		// Both dump folders are recreated empty, so output left by another run does not count
		// here.
		folder("d:\\dump\\files");
		folder("d:\\dump\\inbound");
		int nPort = listen();
		File fIni = write(new File(fBase, "torriRa.ini"), "[INBOUND]\nWORKDIR=" + fBase + "\n"
				+ "[RECORDER]\nSERVER=localhost\nPORT=" + nPort + "\n"
				+ "[USERMATCHER]\nMEMBERHEAD=X-Member\n"
				+ "[COOKIE]\nlocalhost=gid|sid|localhost|20301231235959|/|www.example.test\n");
		Server server = start(new torriRaGathererFilterExt(), fIni.getPath(), "off");
		try {
			get("/dump/index.jsp", "X-Member: m9\r\n");
			String szRecord = nextRecord();
			// The recorder prefixes the port the record came in on, and the record itself begins
			// with the HTTP_CC_GUID field.
			assertTrue(szRecord.startsWith(nPort + "|HTTP_CC_GUID=\""));
			assertEquals("/dump/index.jsp", field(szRecord, "SERVER_URL"));
			assertEquals("m9", field(szRecord, "REMOTE_USER"));
			// Only the ini is left in fBase: no record file is written to WORKDIR.
			assertEquals(1, fBase.list().length);
		} finally {
			server.stop();
		}
	}
}
