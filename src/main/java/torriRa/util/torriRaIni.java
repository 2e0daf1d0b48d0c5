/*
 * Reads an ini file into one case-insensitive map whose keys are the section name, "]" and the key
 * name; getString looks keys up there and getInteger builds on getString. Until open succeeds,
 * every lookup returns its default. A failed open keeps the map from the last successful one.
 */
package torriRa.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.TreeMap;

/**
 * Reads an ini file ("[section]" headers and "key=value" lines). Section and key names match
 * ignoring case; values are trimmed.
 */
public class torriRaIni {
	private TreeMap m_tmValues = new TreeMap(String.CASE_INSENSITIVE_ORDER);

	public boolean open(String szIniFile) {
		TreeMap tmValues = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		try(BufferedReader brIniFile = new BufferedReader(new FileReader(szIniFile))) {
			String szRow = null;
			// Keys above the first header go under the empty section, so "A=1" is stored as "]A".
			String szSection = "";
			while((szRow = brIniFile.readLine()) != null) {
				szRow = szRow.trim();
				int nPos = szRow.indexOf("=");
				// The header check comes before the "=" check, so a line such as "[a=b]" is a
				// section and not a value.
				if(szRow.startsWith("[") && szRow.endsWith("]")) {
					szSection = szRow.substring(1, szRow.length() - 1).trim();
				} else if(nPos > 0) {
					// nPos > 0 skips blank lines, lines without "=" and lines with an empty key; a
					// repeated key keeps the last value read.
					tmValues.put(szSection + "]" + szRow.substring(0, nPos).trim(), szRow.substring(nPos + 1).trim());
				}
			}
		} catch(Throwable t) {
			// A missing file or any read error returns false before the swap below.
			return false;
		}
		m_tmValues = tmValues;
		return true;
	}

	public String getString(String szSection, String szKey, String szDefault) {
		String szValue = (String)m_tmValues.get(szSection + "]" + szKey);
		return (szValue == null) ? szDefault : szValue;
	}

	public int getInteger(String szSection, String szKey, int nDefault) {
		try {
			// A missing key gives "", which fails to parse like a non-number does, so both cases
			// return nDefault.
			return Integer.parseInt(getString(szSection, szKey, ""));
		} catch(NumberFormatException e) {
			return nDefault;
		}
	}
}
