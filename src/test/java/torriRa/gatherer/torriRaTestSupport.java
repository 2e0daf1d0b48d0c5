/*
 * Static helpers shared by the filter tests. start puts a filter in front of torriRaTestPage in
 * Jetty, on a free localhost port, and remembers that port for send. send and get write raw
 * HTTP/1.0 requests, so the server closes the connection and the whole response can be read.
 * listen opens recorder ports that feed one queue, and nextRecord takes records from it in arrival
 * order. The static fields live for the whole JVM, so they carry over between test classes.
 */
package torriRa.gatherer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs a filter in Jetty in front of a page written through getWriter(), sends raw HTTP requests
 * to it, and listens on localhost ports as the recorder server does.
 */
public class torriRaTestSupport {
	public static final String UA = "User-Agent: Mozilla/5.0\r\n";
	/**
	 * Every port opened by listen feeds this one queue. A test that leaves a record behind hands
	 * it to the next poll.
	 */
	public static final BlockingQueue<String> m_bqRecords = new LinkedBlockingQueue<String>();
	/**
	 * start overwrites this, so send reaches only the most recently started server.
	 */
	public static int m_nHttpPort = 0;
	/**
	 * Holds what System.out received during the last start.
	 */
	public static String m_szStartOutput = "";
	/**
	 * Counts requests that reached a failing page; it is never reset.
	 */
	public static int m_nFailedPages = 0;

	public static class torriRaTestPage extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
			// Any URI containing "fail" throws, so the container answers 500 and the rest of the
			// page is not written.
			if(req.getRequestURI().contains("fail")) {
				m_nFailedPages++;
				throw new ServletException("page failed");
			}
			res.setContentType("text/html");
			PrintWriter pw = res.getWriter();
			pw.println("<title>Home</title>");
			// flushBuffer commits the status and headers after the first line, so headers added
			// later cannot reach the client.
			if(req.getRequestURI().contains("flush")) res.flushBuffer();
			res.getWriter().print("<p>" + req.getMethod() + " " + req.getRequestURI() + "</p>");
		}
	}

	/** A fresh folder of this name in the working directory. */
	public static File folder(String szName) throws IOException {
		File f = new File(szName).getAbsoluteFile();
		if(f.exists()) {
			// Reverse order deletes children before their parent, so each directory is empty when
			// its turn comes.
			Files.walk(f.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		f.mkdirs();
		return f;
	}

	public static File write(File f, String szText) throws IOException {
		Files.write(f.toPath(), szText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Starts Jetty with the filter on every path, keeping what the start printed. */
	public static Server start(Filter filter, String szIniFile, String szDebug) throws Exception {
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		Server server = new Server(new java.net.InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder holder = new FilterHolder(filter);
		holder.setInitParameter("config", szIniFile);
		holder.setInitParameter("debug", szDebug);
		// With only REQUEST dispatch, the filter does not run on forwards or includes.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(torriRaTestPage.class, "/*");
		server.setHandler(context);
		PrintStream psOut = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Filter init runs inside server.start, so its printed messages land in baos. The finally
		// restores System.out even when start throws.
		System.setOut(new PrintStream(baos, true));
		try {
			server.start();
		} finally {
			System.setOut(psOut);
		}
		m_szStartOutput = baos.toString();
		// The first connector's actual port, for send.
		m_nHttpPort = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		return server;
	}

	/** Sends "METHOD path HTTP/1.0", then the given header lines; returns {head, body}. */
	public static String[] send(String szMethod, String szPath, String szHeaders) throws IOException {
		try(Socket s = new Socket("localhost", m_nHttpPort)) {
			OutputStream os = s.getOutputStream();
			// Each header line in szHeaders must end in CRLF; the added CRLF is the blank line
			// that ends the head.
			os.write((szMethod + " " + szPath + " HTTP/1.0\r\n" + szHeaders + "\r\n").getBytes(StandardCharsets.UTF_8));
			os.flush();
			// readAllBytes returns once the server closes the connection after its HTTP/1.0 reply.
			String szResponse = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int nPos = szResponse.indexOf("\r\n\r\n");
			// The head excludes the blank line. A response with no blank line makes nPos -1 and
			// substring throws.
			return new String[] { szResponse.substring(0, nPos), szResponse.substring(nPos + 4) };
		}
	}

	public static String[] get(String szPath, String szHeaders) throws IOException {
		// get always adds Host: localhost and the UA agent, the host and agent the recording tests
		// rely on; extra headers follow them.
		return send("GET", szPath, "Host: localhost\r\n" + UA + szHeaders);
	}

	/** Opens a recorder on a free localhost port; each record arrives as "port|record". */
	public static int listen() throws IOException {
		// Port 0 gives a free port. The thread accepts one connection at a time and reads each
		// until the sender closes it.
		final ServerSocket ss = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while(true) {
				try(Socket s = ss.accept(); InputStream is = s.getInputStream()) {
					// Everything sent on one connection becomes one queued item, such as
					// "10100|HTTP_CC_GUID=...".
					m_bqRecords.add(ss.getLocalPort() + "|" + new String(is.readAllBytes(), StandardCharsets.UTF_8));
				} catch(IOException e) {
					// Any I/O error ends the loop and the thread.
					return;
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	public static String nextRecord() throws InterruptedException {
		// Waits up to 5 seconds, then returns null.
		return m_bqRecords.poll(5, TimeUnit.SECONDS);
	}

	/** A localhost port that nothing listens on. */
	public static int deadPort() throws IOException {
		// The socket is closed on return, so the port was free a moment ago and nothing listens on
		// it.
		try(ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** The value of KEY="..." in a record. */
	public static String field(String szRecord, String szKey) {
		// The key must start the record or follow a space or "|", so "URI" does not match inside
		// "HTTP_URI". The value stops at the next quote. The first match wins, and no match gives
		// null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[ |])" + szKey + "=\"([^\"]*)\"").matcher(szRecord);
		return m.find() ? m.group(1) : null;
	}
}
