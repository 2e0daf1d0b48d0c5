/*
 * Wraps a proxy HttpServletResponse whose getWriter returns m_pwSent. The checks show that text
 * written through the wrapper's writer reaches the real writer and is also kept for
 * getResponseAll. getHtmlTitle reads the text between title tags, ignoring case.
 */
package torriRa.gatherer;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class torriRaGathererHttpServletResponseWrapperTest {
	StringWriter m_swSent = new StringWriter();
	PrintWriter m_pwSent = new PrintWriter(m_swSent);

	torriRaGathererHttpServletResponseWrapper wrap() {
		// The proxy answers getWriter with m_pwSent and returns null for every other method, so
		// the wrapper may only use getWriter here.
		return new torriRaGathererHttpServletResponseWrapper((HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, method, args) -> method.getName().equals("getWriter") ? m_pwSent : null));
	}

	@Test
	public void bodyIsPassedOnAndKept() throws Exception {
		torriRaGathererHttpServletResponseWrapper ebRes = wrap();
		PrintWriter pw = ebRes.getWriter();
		pw.println("<html><TITLE>Mixed Case</TITLE>");
		pw.print('x');
		pw.write("yz", 1, 1);
		// A second getWriter call adds to the same kept copy.
		ebRes.getWriter().print("!");
		pw.flush();
		// println ends the line with the platform separator, so the expected text uses it too.
		String szBody = "<html><TITLE>Mixed Case</TITLE>" + System.lineSeparator() + "xz!";
		assertEquals(szBody, m_swSent.toString());
		assertEquals(szBody, ebRes.getResponseAll());
		// The uppercase tags are matched as well.
		assertEquals("Mixed Case", ebRes.getHtmlTitle());
	}

	@Test
	public void titleRules() throws Exception {
		torriRaGathererHttpServletResponseWrapper ebRes = wrap();
		// Before anything is written, both the kept body and the title are "".
		assertEquals("", ebRes.getResponseAll());
		assertEquals("", ebRes.getHtmlTitle());
		ebRes.getWriter().print("<title>Home</title>");
		assertEquals("Home", ebRes.getHtmlTitle());
		ebRes = wrap();
		ebRes.getWriter().print("</title><title>");
		// When the closing tag comes before the opening one, the title is "".
		assertEquals("", ebRes.getHtmlTitle());
	}
}
