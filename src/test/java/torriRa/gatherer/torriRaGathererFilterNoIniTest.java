/*
 * Starts torriRaGathererFilter with a path to an ini that does not exist. It checks that start
 * prints the missing path, and that requests are still served. Nothing is written into the base
 * folder.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;
import static torriRa.gatherer.torriRaTestSupport.*;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** torriRaGathererFilter whose ini is missing. */
public class torriRaGathererFilterNoIniTest {
	@Test
	public void missingIniPassesRequestsOnUnrecorded() throws Exception {
		File fBase = folder("noini");
		Server server = start(new torriRaGathererFilter(), new File(fBase, "missing.ini").getPath(), "on");
		try {
			// This message is printed by the filter during Jetty start, which
			// torriRaTestSupport.start captures.
			assertTrue(m_szStartOutput.contains("[TORRIRA] The torriRa initiation file doesn't exist -> " + new File(fBase, "missing.ini").getPath()));
			assertTrue(get("/page/index.jsp", "")[1].contains("GET /page/index.jsp"));
			// No ini, WORKDIR or log file was created.
			assertEquals(0, fBase.list().length);
		} finally {
			server.stop();
		}
	}
}
