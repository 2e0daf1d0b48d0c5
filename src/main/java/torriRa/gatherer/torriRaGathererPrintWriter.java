package torriRa.gatherer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter that passes all that is written on to the response's writer and keeps a copy of it
 * in a CharArrayWriter.
 */
public class torriRaGathererPrintWriter extends PrintWriter {
	private CharArrayWriter m_caw = null;

	public torriRaGathererPrintWriter(Writer wResponse) {
		this(wResponse, new CharArrayWriter());
	}

	private torriRaGathererPrintWriter(final Writer wResponse, final CharArrayWriter caw) {
		super(new Writer() {
			public void write(char[] cbuf, int off, int len) throws IOException {
				wResponse.write(cbuf, off, len);
				caw.write(cbuf, off, len);
			}
			public void flush() throws IOException {
				wResponse.flush();
			}
			public void close() throws IOException {
				wResponse.close();
			}
		});
		m_caw = caw;
	}

	public CharArrayWriter getCharArrayWriter() {
		return m_caw;
	}
}
