package torriRa.gatherer;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a servlet response so that the status code, error message and status message set through
 * it can be read back. The body text is read from the CharArrayWriter held by the one writer
 * that it hands out.
 */
public class torriRaGathererHttpServletResponseWrapper extends HttpServletResponseWrapper {
	private torriRaGathererPrintWriter ebPrintWriter = null;
	/**
	 * Stays 0 if no status or error is set through this wrapper.
	 */
	private int sc = 0;
	private String msg = "";
	private String sm = "";
	
	public torriRaGathererHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}
	
	public PrintWriter getWriter() throws IOException {
		// Every call returns the same writer, so the body getters read all that the page wrote.
		if(ebPrintWriter == null)
			ebPrintWriter = new torriRaGathererPrintWriter(super.getWriter());
		return ebPrintWriter;
	}
		
	public void setStatus(int sc) {
		super.setStatus(sc);
		this.sc = sc;
	}
	public void sendError(int sc) throws IOException {
		super.sendError(sc);
		this.sc = sc;
	}
	public void sendError(int sc, String msg) throws IOException {
		super.sendError(sc, msg);
		this.sc = sc;
		this.msg = msg;
	}
	public void setStatus(int sc, String sm) {
		super.setStatus(sc, sm);
		this.sc = sc;
		this.sm = sm;
	}

	public String getResponseAll() {
		try {
			// If getWriter was never called, ebPrintWriter is null and the catch returns "".
			return ebPrintWriter.getCharArrayWriter().toString();
		} catch(Throwable t) {
			return "";
		}
	}

	public int getHttpStatusCode() {
		return this.sc;
	}

	public String getHtmlTitle() {
		try {
			String szBody = ebPrintWriter.getCharArrayWriter().toString();
			String szBodyLC = szBody.toLowerCase();
			// Searches the lower-case copy so tags match in any case, but cuts from the original
			// so the title keeps its case.
			int nPos1 = szBodyLC.indexOf("<title>");
			int nPos2 = szBodyLC.indexOf("</title>");
			// For "<html><title>Home</title>", nPos1 is 6 and
			// nPos2 is 17, so substring(13, 17) gives "Home".
			if(nPos1>=0 && nPos2>nPos1)
				return szBody.substring(nPos1+7, nPos2);
			return "";
		} catch(Throwable t) {
			return "";
		}
	}
}
