/*
 * Records each HTTP request that passes through the filter and saves a copy of the response body
 * to disk. init reads an INI file once into static fields: recorder host and ports, work
 * directory, user-ID source, a per-host cookie table and an exclude list. doFilter runs the rest
 * of the chain first, against a wrapped response, and then screens the request. A request that
 * passes becomes a one-line record of quoted NAME="value" pairs. Missing session or GUID cookies
 * are issued, and the record goes to a recorder port chosen round-robin or, failing that, into a
 * per-minute log file. Last, the captured body is written under a directory tree built from the
 * request URI, and a CSV index line is appended for it.
 */
package torriRa.gatherer;

import torriRa.log.torriRaLogger;
import torriRa.util.torriRaIni;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * torriRaGathererFilterExt <br>
 * 
 * Servlet filter that records inbound requests and dumps the response content to files. <br>
 */
public class torriRaGathererFilterExt implements Filter {
	
	/**
	 * Read once from system properties. FILE_SEPARATOR is joined into every path built below and
	 * into the prefix test in isWithinDir, so paths follow the host platform's convention.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String USER_DIR = System.getProperty("user.dir");
	
	/**
	 * Set from the result of torrira_init in initFilter. init loads only while this is false, and
	 * doFilter records nothing until it is true. A failed load is therefore retried on the next
	 * init call.
	 */
	private static boolean m_bIsIniLoaded = false;  // torriRa ini flag.
	/**
	 * Holds the web.xml "config" init parameter, with null turned into an empty string.
	 */
	private static String m_szIniFileName = "";  // torriRa ini file name (internal).
	
	/**
	 * Set from the web.xml "debug" parameter, which must read "on" in any case. It gates both
	 * log() and the creation of the log folder in torrira_init.
	 */
	private static boolean m_bDebug = false;
	
	// torriRa ini, Logger.
	private static torriRaIni m_ebIni = new torriRaIni();
	/**
	 * Configured only when debugging is on; log() is its only caller.
	 */
	private static torriRaLogger m_ebLogger = new torriRaLogger();
	
	// Internal list for key-values. (Section: EXCLUDE).
	private static TreeMap m_tmExcludeList = new TreeMap();
	
	/**
	 * One entry per [COOKIE] line, in TreeMap key order. It stays null until
	 * ebGatherer_LogHost_Set runs. ebGatherer_LogHost_Get returns an index into it.
	 */
	private static CookieInfo[] m_oaCookieList = null;
	/**
	 * 0 means none of MEMBERID, IDCOOKIE or MEMBERHEAD was set, so the REMOTE_USER field stays
	 * empty.
	 */
	private static int m_nIsIDCookie = 0;  // Flag: Cookie-name : 1 or HTTP-Header <USERMATCHER> : 2.
	private static String m_szIDCookie = "";
	
	/**
	 * Resolved again on every send in torrira_http_client.
	 */
	private static String m_szServer = "";
	/**
	 * Directory for the per-minute fallback .log files. In debug mode its parent also decides
	 * where the log folder goes.
	 */
	private static String m_szWorkDir = "";
	
	/**
	 * Only the value COOKIE, in any case, gives m_bMode false; every other value, empty included,
	 * gives true.
	 */
	private static String m_szMode = "";
	private static boolean m_bMode = false;
	
	private static int m_nArrPortCount = 0;
	/**
	 * After torrira_init this array always has at least one element, which the round-robin pick
	 * and initFilter's m_nArrPort[0] rely on.
	 */
	private static int[] m_nArrPort = null;
	/**
	 * Any value other than 0 skips the socket entirely, and the record then goes straight to the
	 * file fallback.
	 */
	private static int m_nLogIB2Where = 0;  // 0 / 1 = go to WN server / WN file.
	
	/**
	 * Read from [RECORDER] ISSERVERPORT, with 0 as the default.
	 */
	private static int m_nIsServerPort = 0;
	/**
	 * Read from [RECORDER] TIMEOUT, with 1 as the default.
	 */
	private static int m_nTimeout = 0;
	
	private static int m_nSkipLevel = 0;
	
	private static String m_szLogType = "";
	/**
	 * Only SHORT gives 0; any other value, empty included, gives 1.
	 */
	private static int m_nLogType = 0;  // 0: short format; 1: long format (default).
	
	/**
	 * Round-robin cursor into m_nArrPort. It is read, reset and advanced only inside the class
	 * lock in torrira_exec_ext.
	 */
	private static int m_nCurrentPortPosition = 0;
	
	private static String m_szLogDir = "";  // Log dir.
	
	/**
	 * Picked once per class load in the range 0 to 9999. getHexPID raises anything below 101 to
	 * 101, and the largest value, 9999, is 270f in hex, so the five-character field always begins
	 * with at least one zero.
	 */
	private static int m_nProcessID = new Random().nextInt(10000);
	/**
	 * Incremented only inside the synchronized getHexSerialNumber, which wraps it back to 0 once
	 * it passes 0xFFFFF.
	 */
	private static int m_nSerialNumber = 0;

	
	/**
	 * Set on every init call from the FilterConfig.
	 */
	private ServletContext m_servletContext = null;
	private FilterConfig  m_filterConfig = null;
	
	private HttpSession m_httpsession;	
	
	/**
	 * Opens the INI through the ini reader and copies each setting into the static fields. It then
	 * re-reads the same file with ebGetIniBlockList to fill the exclude list and the cookie-host
	 * table. It returns false when the file cannot be opened or anything throws, and fields
	 * assigned before the failure keep their new values.
	 */
	private static boolean torrira_init(String szIniFile) {
		
		try {
			
			if(!m_ebIni.open(szIniFile)) {
				
				log("[EB_INIT] Open initiation file failed -> " + szIniFile);				
				return false;
				
			}
			
			// Set root folder for inbound log file.
			m_szWorkDir = m_ebIni.getString("INBOUND", "WORKDIR", "");
			
			// The log folder is worked out only in debug mode, because log() writes nothing
			// otherwise.
			if(m_bDebug) {
				
				if(m_szWorkDir != null && m_szWorkDir.length() > 0) {
					
					// Cuts off the last path element. For example, WORKDIR "/data/ib/work" has its
					// last '/' at index 8, so the log folder becomes "/data/ib" plus the separator
					// and "log". A backslash is looked for only when there is no forward slash,
					// and with neither, USER_DIR is used.
					int nPos = m_szWorkDir.lastIndexOf("/");
					nPos = (nPos < 0) ? m_szWorkDir.lastIndexOf("\\") : nPos;				
					m_szLogDir = ((nPos < 0) ? USER_DIR : m_szWorkDir.substring(0, nPos)) + FILE_SEPARATOR + "log";
					
				} else {  // Use default folder.
					
					m_szLogDir = USER_DIR + FILE_SEPARATOR + "log";
					
				}
						
				// mkdirs also creates any missing parent directories; its result is not checked.
				if(!new File(m_szLogDir).exists()) { new File(m_szLogDir).mkdirs(); }				
				
				// Logger setup.
				m_ebLogger.strFilePrefix = "wasgatherer";
				m_ebLogger.bLogToFile = true;
				m_ebLogger.strLogFolder = m_szLogDir;
				m_ebLogger.nLogLevel = torriRaLogger.DEBUG2;
				
			}
			
			// Mode : COOKIE / URL.
			m_szMode = m_ebIni.getString("INBOUND", "MODE", "");
			
			// Only an exact match on COOKIE, ignoring case, picks cookie mode. A missing or
			// misspelled MODE falls into the URL branch.
			if(m_szMode.equalsIgnoreCase("COOKIE")) {
				
				m_bMode = false;
				
			} else {  // (MODE=URL).
				
				m_bMode = true;  // Default.
				
			}
			
			// Log type : SHORT / LONG.
			m_szLogType = m_ebIni.getString("INBOUND", "LOGTYPE", "");
			
			if(m_szLogType.equalsIgnoreCase("SHORT")) {
				
				m_nLogType = 0;
				
			} else {  // (LOGTYPE=LONG).
				
				m_nLogType = 1;  // Default.
				
			}
			
			// Check ID-COOKIES.
			
			m_szIDCookie = m_ebIni.getString("USERMATCHER", "MEMBERID", "");
			

			// The first non-empty key wins, in this order: MEMBERID, then IDCOOKIE, then
			// MEMBERHEAD. The first two name a cookie (flag 1), and the third names a request
			// header (flag 2).
			if(m_szIDCookie.length() > 0) {  // Check ID-COOKIE in [USERMATCHER].
				
				m_nIsIDCookie = 1;
				
			} else {
				
				m_szIDCookie = m_ebIni.getString("USERMATCHER", "IDCOOKIE", "");
				
				if(m_szIDCookie.length() > 0) {  // Check ID-COOKIE-name in [USERMATCHER].
					
					m_nIsIDCookie = 1;
					
				} else {  // 3rd check.
					
					m_szIDCookie = m_ebIni.getString("USERMATCHER", "MEMBERHEAD", "");
					
					if(m_szIDCookie.length() > 0) {  // Check ID-HTTP-header in [USERMATCHER].
						
						m_nIsIDCookie = 2;
						
					}
					
				}
				
			}
			
			log("[EB_INIT] Use ID-USERMATCHER -> " + m_szIDCookie);
						
			m_szServer = m_ebIni.getString("RECORDER", "SERVER", "");
			// With PORTCOUNT N above 0, keys Port1 to PortN are read. Each missing key falls back
			// to 10000 + i*1000, so PORTCOUNT=3 with no Port keys gives 10000, 11000 and 12000.
			m_nArrPortCount = m_ebIni.getInteger("RECORDER", "PORTCOUNT", 0);
			
			if(m_nArrPortCount > 0) {
				
				m_nArrPort = new int[m_nArrPortCount];
				
				for(int i = 0; i < m_nArrPortCount; i++) {
					
					String szPortNum = "Port" + (i + 1);
					// Default ports 10000, 11000, 12000, ...
					m_nArrPort[i] = m_ebIni.getInteger("RECORDER", szPortNum, 10000 + (i * 1000));
					
					log("[EB_INIT] Server " + m_szServer + " : The Port is <" + m_nArrPort[i] + ">.");
					
				}
				
			} else {  // Compatible.
				
				// A PORTCOUNT of zero or less falls back to the single PORT key, with default
				// 10000, so that the array is never empty.
				m_nArrPortCount = 1;  // Reset it!
				
				m_nArrPort = new int[m_nArrPortCount];
				m_nArrPort[0] = m_ebIni.getInteger("RECORDER", "PORT", 10000);
				
			}
			
			// Log to file or RECORDER (server) ?
			m_nLogIB2Where = m_ebIni.getInteger("RECORDER", "ISFILE", 0);
			
			m_nIsServerPort = m_ebIni.getInteger("RECORDER", "ISSERVERPORT", 0);
			
			m_nTimeout = m_ebIni.getInteger("RECORDER", "TIMEOUT", 1);
			
			// Read from [RECORDER] SKIP, with 100 as the default.
			m_nSkipLevel = m_ebIni.getInteger("RECORDER", "SKIP", 100);
			
			// Get Exclude info.
			
			ebGatherer_SetExclude(szIniFile);
			
			// The results of both table loads are ignored, so init still reports success when
			// either of them fails.
			ebGatherer_LogHost_Set(szIniFile);
			
			return true;
			
		} catch(Throwable t) {
			
			// Any exception, including one thrown by the ini reader, turns into a false result,
			// and the filter then stays unloaded.
			log("[EB_INIT] EXP : " + t.getMessage());
			return false;
			
		}
		
	}

	
	/**
	 * torrira_exec_ext <br>
	 * Builds the inbound record and sends it to the server or writes it to file.
	 */
	private static boolean torrira_exec_ext(
			
			HttpServletRequest  request,
		    HttpServletResponse response,
		    
		    String szHTTP_TIME,
			String szSERVER_HOST,
			String szSERVER_URL,
			String szHTTP_QUERY,
			String szHTTP_REFERER,
			String szHTTP_COOKIE,
			String szREMOTE_ADDR,
			String szUSER_AGENT,
			String szHTTP_METHOD,
			String szHTTP_STATUS,
			String szHTML_TITLE
			
	) {

			// Looks up the host's [COOKIE] entry and returns false without recording when there is
			// none. Otherwise it resolves the user ID, GUID and session values, adds Set-Cookie
			// headers for missing ones, and builds the record. It then sends the record or writes
			// it to file, and returns true whether or not either of those succeeded.
			try {
				
				log("[EB_EXEC] HTTP_TIME -> " + szHTTP_TIME);
				log("[EB_EXEC] SERVER_HOST -> " + szSERVER_HOST);
				log("[EB_EXEC] SERVER_URL -> " + szSERVER_URL);
				log("[EB_EXEC] HTTP_QUERY -> " + szHTTP_QUERY);
				log("[EB_EXEC] HTTP_REFERER -> " + szHTTP_REFERER);
				// Only whether a cookie header exists is logged, never its contents.
				log("[EB_EXEC] HTTP_COOKIE -> " + ((szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) ? "(present)" : szHTTP_COOKIE));
				log("[EB_EXEC] REMOTE_ADDR -> " + szREMOTE_ADDR);
				log("[EB_EXEC] USER_AGENT -> " + szUSER_AGENT);
				log("[EB_EXEC] HTTP_METHOD -> " + szHTTP_METHOD);
				log("[EB_EXEC] HTTP_STATUS -> " + szHTTP_STATUS);
				log("[EB_EXEC] HTML_TITLE -> " + szHTML_TITLE);
				
				// INBOUND record server buffer.
				StringBuffer sbInbound = new StringBuffer();
				
				String szCookieString = "";
				
				int nCookieIndex = -1;
				
				String szCookieName = "";
				String szSessionName = "";
				String szDomain = "";
				String szExpires = "";
				String szPath = "";
				String szServerName = "";
				
				String szCookieID = "";
				String szSessionID = "";
				String szCookieUser = "";
				
				String szIsNewSession = "";
				
				// The request's server name is compared case-insensitively with the [COOKIE] keys;
				// hosts that are not listed are never recorded.
				if((nCookieIndex = ebGatherer_LogHost_Get(szSERVER_HOST)) < 0) {  // Don't record ! 
					
					log("[EB_EXEC] Not in [COOKIE] list (skip req) -> " + szSERVER_HOST);					
					return false;
					
				}
				
				// Setup data from corresponding HOST header.
				
				szCookieName = m_oaCookieList[nCookieIndex].GUIDName;
				szSessionName = m_oaCookieList[nCookieIndex].SessionName;
				szDomain = m_oaCookieList[nCookieIndex].Domain;
				szExpires = m_oaCookieList[nCookieIndex].Expire;
				szPath = m_oaCookieList[nCookieIndex].Path;
				
				// The record's SERVER_HOST field carries the configured LOGHOST column, not the
				// actual request host.
				szServerName = m_oaCookieList[nCookieIndex].LOGHOST;
								
				// In mode 1 the user ID comes from the configured cookie, and in mode 2 from the
				// configured request header. In mode 0 it stays empty.
				if(m_nIsIDCookie == 1) {
					
					if(szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) {
						
						szCookieUser = torrira_getCookieVal(szHTTP_COOKIE, m_szIDCookie);						
						
					}
					
					log("[EB_EXEC] Use MEMBERID/IDCOOKIE -> " + m_szIDCookie + "=" + szCookieUser);
					
				} else if(m_nIsIDCookie == 2 && request.getHeader(m_szIDCookie) != null) {  // ID-HTTP-header.
					
					szCookieUser = request.getHeader(m_szIDCookie);
					
				}
				
				// Get Cookie-ID/Session-ID(s).
				
				if(szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) {  // Have cookie ?
					
					// doFilter passes "" rather than null when there is no cookie, so this check
					// only guards the tokenizer against an empty header.
					szCookieID = torrira_getCookieVal(szHTTP_COOKIE, szCookieName);
					
				}
				
				log("[EB_EXEC] COOKIE ID -> " + szCookieName + "=" + szCookieID);
				
				if(szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) {  // Have cookie ?
					
					szSessionID = torrira_getCookieVal(szHTTP_COOKIE, szSessionName);
					
				}
				
				log("[EB_EXEC] SESSION ID -> " + szSessionName + "=" + szSessionID);
				
				// Issue a SESSION-ID & COOKIE-ID (To Client Cookie).
				
				if(szSessionID.length() <= 0) {  // New SESSION-ID ?
					
					szIsNewSession = "1";  // It's a new (faked) session-id.
					
					szSessionID = ebGetGuidExt(szHTTP_TIME);
					
					// Produces text such as SID=<id>; path=/; domain=<domain>. The path is always
					// "/", whatever the entry's Path column says.
					szCookieString = szSessionName + "=" + szSessionID +
					
					"; path=/; domain=" + szDomain;
					
					if(response != null) {
						
						response.addHeader("Set-Cookie", szCookieString);
						
						log("[EB_EXEC] Issued a session ID to client -> " + szCookieString);
						
					}
					
				} else {  // Found faked sid.
					
					szIsNewSession = " ";  // It's not a new (faked) session-id.
					
				}
				
				// A missing GUID cookie takes the session ID's value, so a first visit records the
				// same value in HTTP_CC_GUID and HTTP_CC_SESSION. Its expiry comes from the Expire
				// column through transTimestamp2GMT.
				if(szCookieID.length() <= 0) {  // New COOKIE-ID ?
					
					// Set it to the same one to session-id.
					
					szCookieID = szSessionID;
					
					szCookieString = szCookieName + "=" + szCookieID +
	
					"; path=/; domain=" + szDomain +
					
					"; expires=" + transTimestamp2GMT(szExpires);
					
					if(response != null) {
						
						response.addHeader("Set-Cookie", szCookieString);
						
						log("[EB_EXEC] Issued a cookie ID to client -> " + szCookieString);
						
					}
					
				} 
				
				// Builds space-separated NAME="value" pairs ending in LINE_SEPARATOR. HTTP_COOKIE
				// is always written empty. HTTP_URI carries "1" for a newly issued session and a
				// single space otherwise. A null query string appears as the text null, through
				// Java string concatenation. Status and title are logged above but are not part of
				// the record.
				sbInbound.append("HTTP_CC_GUID=" + "\"" + szCookieID + "\" ");
				
				sbInbound.append("HTTP_CC_SESSION=" + "\"" + szSessionID + "\" ");  // Session-ID.
				
				sbInbound.append("SERVER_HOST=" + "\"" + szServerName + "\" ");
				
				sbInbound.append("SERVER_URL=" + "\"" + szSERVER_URL + "\" ");
				sbInbound.append("REMOTE_ADDR=" + "\"" + szREMOTE_ADDR + "\" ");
				sbInbound.append("REMOTE_USER=" + "\"" + szCookieUser + "\" ");  // ID-COOKIE.
				sbInbound.append("USER_AGENT=" + "\"" + szUSER_AGENT + "\" ");
				sbInbound.append("HTTP_URI=" + "\"" + szIsNewSession + "\" ");  // Extension flag (session-id).
				sbInbound.append("HTTP_REFERER=" + "\"" + szHTTP_REFERER + "\" ");
				sbInbound.append("HTTP_COOKIE=" + "\"" + "" + "\" ");
				sbInbound.append("HTTP_METHOD=" + "\"" + szHTTP_METHOD + "\" ");
				sbInbound.append("HTTP_TIME=" + "\"" + szHTTP_TIME + "\" ");  // Inbound time.
				sbInbound.append("HTTP_QUERY=" + "\"" + szHTTP_QUERY + "\" ");
				sbInbound.append(LINE_SEPARATOR);
				
				log("[EB_EXEC] Inbound -> " + sbInbound.toString());

				// Socket-sending.
				boolean bIsSocketSent = false;
				// The socket is tried only when ISFILE is 0.
				if(m_nLogIB2Where == 0) {  // Send inbound to WebNibbler server.
					
					// *** Port distribution by Round-Robin  ***
					
					int nPort;
					
					// The class lock makes the check, read and increment one step across
					// concurrent requests. With three ports, the cursor goes 0, 1, 2, and on the
					// next call finds 3 >= 3, resets to 0 and uses port[0].
					synchronized(torriRaGathererFilterExt.class) {
						
						// Return to first position if it comes to the end.
						if(m_nCurrentPortPosition >= m_nArrPortCount) {
							
							m_nCurrentPortPosition = 0;
							
						}
						
						nPort = m_nArrPort[m_nCurrentPortPosition++];
						
					}
					
					bIsSocketSent = torrira_http_client(sbInbound.toString(), nPort);
					
				}
				
				// Fall back to the log file if not sent.
				
				boolean bIsFileWrote = false;
				
				// The file write runs when the socket was not tried or the send failed. The file
				// lands in WORKDIR and is named from characters 4 to 11 of the timestamp.
				if(!bIsSocketSent) {
					
					// File writing.
					
					bIsFileWrote = torrira_write_file(m_szWorkDir, sbInbound.toString(), szHTTP_TIME);
					
				}
				
				log("[EB_EXEC] Has IB been sent to WN server -> " + bIsSocketSent);
				log("[EB_EXEC] Has IB been written to file -> " + bIsFileWrote);
				
				// Returns true once the record was built, even if neither delivery worked;
				// doFilter ignores the value anyway.
				return true;
				
			} catch(Throwable t) {
				
				log("[EB_EXEC] EXP : " + t.getMessage());
				return false;
				
			}
			
	}


	/*
	 * torrira_exec_isskip <br> 
	 * 
	 */
	private static boolean torrira_exec_isskip(String szSERVER_URL) {
		
		// Returns true, meaning skip, for a null or empty URI, for a match in the exclude list,
		// and for any exception.
		try {
			
			if(szSERVER_URL != null && szSERVER_URL.length() > 0) {
				
				if(ebGatherer_GetExclude(szSERVER_URL)) {
					
					return true;
					
				} else {
					
					return false;
					
				}
				
			} else {
				
				return true;
				
			}
			
		} catch(Throwable t) {
			
			log("[EB_EXEC_ISSKIP] EXP : " + t.getMessage());
			return true;  // Default-base.
			
		}
		
	}

	
	/*
	 * ebGatherer_SetExclude <br> 
	 * Set [EXCLUDE] section file list.
	 * 
	 */
	private static boolean ebGatherer_SetExclude(String szIniFile) {
		
		try {
			
			// [EXCLUDE] is read in list mode, so each trimmed line is both key and value. The new
			// map replaces the previous list as a whole.
			m_tmExcludeList = ebGetIniBlockList(szIniFile, "EXCLUDE", false, "");
			
			return true;
			
		} catch(Throwable t) {
			
			return false;
			
		}
		
	}

	
	/*
	 * ebGatherer_GetExclude <br> 
	 * Check [EXCLUDE] file extension content.
	 * 
	 */
	private static boolean ebGatherer_GetExclude(String szSERVER_URL) {
		
		try {
			
			// Returns true on the first key, in sorted order, that occurs anywhere in the URI,
			// ignoring case. A null list never excludes anything.
			if(m_tmExcludeList != null) {
				
				Iterator itKeys = m_tmExcludeList.keySet().iterator();
				
				String szKey = "";
				
				while(itKeys.hasNext()) {
					
					szKey = (String)itKeys.next();
					
					// Keys shorter than two characters, such as blank lines, never match, which
					// stops them from matching every URI.
					if(szKey.trim().length() < 2) { continue; }
					
					if(szSERVER_URL.toUpperCase().indexOf(szKey.toUpperCase()) >= 0) {
						
						// Keys ending in JS match only when the URI also ends in JS or '?'. For
						// example, key ".js" excludes "/a/app.js" but not "/a/app.json", even
						// though that contains ".JS".
						if (szKey.toUpperCase().endsWith("JS")) {
							
							if(szSERVER_URL.toUpperCase().endsWith("JS")
									|| szSERVER_URL.toUpperCase().endsWith("?")) { 
								
								log(szKey + " included in " + szSERVER_URL);								
								return true; 
								
							} else {
								
								continue;
								
							}
							
						} else {
							
							log(szKey + " included in " + szSERVER_URL);
							return true;
							
						}
										
					}
					
				}
				
				return false;
				
			} else {
				
				return false;
				
			}
			
		} catch(Throwable t) {
			
			// An error during matching counts as a match, so the request is skipped.
			return true;  // Default-base.
			
		}
		
	}

	
	/**
	 * ebGatherer_LogHost_Set <br> 
	 * Set a COOKIE object of WebNibbler contents.
	 * 
	 */
	private static boolean ebGatherer_LogHost_Set(String szIniFile) {
		
		try {
			
			// Each [COOKIE] line is host=columns, split at its first '='. The columns are
			// separated by '|' and hold: GUID cookie name, session cookie name, domain, expiry
			// timestamp, path and log host. Hosts come back sorted, and a repeated host keeps its
			// last line.
			TreeMap tmCookieList = ebGetIniBlockList(szIniFile, "COOKIE", true, "=");
			
			// Create & initialize cookie info objects.
			m_oaCookieList = new CookieInfo[tmCookieList.size()];
			
			// Every entry is created up front, so any column a line omits keeps its "" default.
			for(int i = 0; i < m_oaCookieList.length; i++) { 
				
				m_oaCookieList[i] = new CookieInfo();
				
			}
			
			Iterator itKeys = tmCookieList.keySet().iterator();
			
			String szKey = "";
			String szValue = "";
			String szColumnN = "";
			
			int nRow = 0;
			int nColumn = 0;
			
			while(itKeys.hasNext()) {
				
				szKey = (String)itKeys.next();
				m_oaCookieList[nRow].hostheader = szKey;  // KEY: Host FQDN.
				
				szValue = (String)tmCookieList.get(szKey);
				
				StringTokenizer stCookieInfo = new StringTokenizer(szValue, "|");
				
				nColumn = 0;
				
				// StringTokenizer drops empty tokens, so "a||c" yields only a and c, and c lands
				// in the session-name column. Columns past the sixth are ignored.
				while(stCookieInfo.hasMoreTokens()) {
					
					szColumnN = stCookieInfo.nextToken();
					
					switch(nColumn) {
					
					case 0:
						
						m_oaCookieList[nRow].GUIDName = szColumnN;
						
						break;
						
					case 1:
						
						m_oaCookieList[nRow].SessionName = szColumnN;
						
						break;
						
					case 2:
						
						m_oaCookieList[nRow].Domain = szColumnN;
						
						break;
						
					case 3:
						
						m_oaCookieList[nRow].Expire = szColumnN;
						
						break;
						
					case 4:
						
						m_oaCookieList[nRow].Path = szColumnN;
						// The length is counted in bytes of the platform default charset, not in
						// characters.
						m_oaCookieList[nRow].PathLen = szColumnN.getBytes().length;
						
						break;
						
					case 5:
						
						m_oaCookieList[nRow].LOGHOST = szColumnN;
						
						break;
						
					default:
						
						break;
					
					}
					
					++nColumn;
					
				}
				
				++nRow;
				
			}
			
			return true;
			
		} catch(Throwable t) {
			
			 // An exception leaves the array partly filled, and hosts after the failing row keep
			 // empty values.
			 log("[EB_LOGHOST_SET] EXP :");			 
			return false;
			
		}
		
	}

	
	/*
	 * ebGatherer_LogHost_Get <br> 
	 * Get collected-base infos for Servlet host(s).
	 * 
	 */
	private static int ebGatherer_LogHost_Get(String szSERVER_HOST) {
		
		try {
			
			// A linear scan that returns the first entry whose host equals the server name,
			// ignoring case. If the table was never built, the exception is caught and -1 sends
			// the caller down the skip path.
			for(int i = 0; i < m_oaCookieList.length; i++) {
							
				String szHostHeader = m_oaCookieList[i].hostheader;
				
				if(szHostHeader != null
						&& szHostHeader.equalsIgnoreCase(szSERVER_HOST)) {
					
					return i;
					
				}
				
			}
			
			return -1;
			
		} catch(Throwable t) {
			
			log("[EB_LOGHOST_GET] EXP : " + t.getMessage());			
			return -1;
			
		}
		
	}

	
	/**
	 * torrira_getCookieVal <br> 
	 * Get cookie-ID/session-ID value from HTTP_COOKIE(s).
	 * 
	 */
	private static String torrira_getCookieVal(String szHTTP_COOKIE, String szKeyName) {
		
		try {
			
			// The delimiters are ';' and space, each on its own, so "a=1; b=2" yields the tokens
			// "a=1" and "b=2", and a value containing a space is cut at that space.
			StringTokenizer stCookieValues = new StringTokenizer(szHTTP_COOKIE, "; ");
			
			String szCookieKVPair = "";
			int nPos = -1;
			
			String szCookieValue = "";
			
			while(stCookieValues.hasMoreTokens()) {
				
				szCookieKVPair = stCookieValues.nextToken();
				
				// The name is matched as a case-insensitive prefix including '='. The value is
				// everything after the first '=', so for the header "SID=a; GUID=x=y" and the key
				// "guid" the result is "x=y". If no name matches, the result is "".
				if(szCookieKVPair.toLowerCase().startsWith(szKeyName.toLowerCase() + "=")) {
					
					nPos = szCookieKVPair.indexOf("=");
					
					szCookieValue = szCookieKVPair.substring(nPos + 1);
					return szCookieValue;  // Found ID-value.
					
				}
				
			}
			
			return "";
			
		} catch(Throwable t) {
			
			log("[EB_GETCOOKIEVAL] EXP :");
			return "";
			
		}
		
	}
	

	/**
	 * ebGetIniBlockList <br> 
	 * Read .INI file (key-value pairs) into local tree-map object.
	 * 
	 */
	private static TreeMap ebGetIniBlockList(String szIniFile, String szBlockName, boolean bIsKeyValue, String szKeyValueSeparator) {
		
		// Reads the file line by line. Once the named block has started, it stops at the next line
		// that both starts with '[' and ends with ']'. Only the first occurrence of a block is
		// read. Any I/O error returns whatever was collected so far, which is an empty map for a
		// missing file.
		TreeMap tmBlockList = new TreeMap();		
		
		try {
			
			try(BufferedReader brIniFile = new BufferedReader(new FileReader(szIniFile))) {
				
				String szRow = null;
				
				boolean bBlockFound = false;
				
				// Stop at the next section header after the block.
				while((szRow = brIniFile.readLine()) != null
							&& (!bBlockFound
									|| !szRow.startsWith("[")
									|| !szRow.endsWith("]"))) {
						
					// The header has to match the whole line exactly, ignoring case only;
					// surrounding spaces prevent a match.
					if(szRow.equalsIgnoreCase("[" + szBlockName + "]")) {
						
						bBlockFound = true;  // Block begin tag.

					} else {
						
						if(bBlockFound) {
							
							if(bIsKeyValue) {
								
								int nPos = szRow.indexOf(szKeyValueSeparator);
								
								// Lines where the separator is missing or first are dropped. For
								// example, "=x" is skipped, while " h = a|b " becomes key "h" and
								// value "a|b" after trimming.
								if(nPos > 0) {
									
									String szKey = szRow.substring(0, nPos);  // Key.
									String szValue = szRow.substring(nPos + szKeyValueSeparator.length());  // Value.
									
									// Trim data!
									
									szKey = szKey.trim();
									szValue = szValue.trim();
									
									// Put them into internal tree map.
									tmBlockList.put(szKey, szValue);  // (Key, value).
									
								}
								
							} else {  // Non-KVP like list registry.
								
								// Trim data!
								
								szRow = szRow.trim();
								
								// Put them into internal tree map.
								tmBlockList.put(szRow, szRow);  // (KV).
								
							}
							
						}
						
					}
						
				}
				
			} catch(Throwable t) {				
				log("[EB_GETINIBLOCKLIST] EXP : " + t.getMessage());
			}
				
		} catch(Throwable e) {
			
		}
		
		return tmBlockList;
		
	}
	
	
	
	/**
	 * ebGetGuidExt <br>
	 * Builds a 32-character ID (timestamp / HEX IP / PID / SN).
	 */
	private static String ebGetGuidExt(String szHTTP_TIME) {
		
		// Timestamp(14) + HEX IP (8) + PID(5) + SN(5) = GUID (32)
		final int nMaxLen1 = 14;  // HTTP-TIME (14)
		final int nMaxLen2 = 8;  // HEX-IP.
		final int nMaxLen3 = 5;  // PID.
		final int nMaxLen4 = 5;  // Sequence serial number.
		
		String szEBGUID = "";
		
		try {
			
			try {
				
				// The request time is used when it has at least 14 characters; otherwise the
				// current timestamp is taken.
				String szTimestamp = (szHTTP_TIME != null && szHTTP_TIME.length() >= nMaxLen1) ? szHTTP_TIME : getTimestamp();  // 14 (timestamp).
				String szHexIP = getHexLocalIP();  // 8 (hexip).
				String szHexPID = getHexPID();  // 5 (pid).
				String szHexSN = getHexSerialNumber();  // 5 (sn).
				
				// Each part is left-padded with '0' and cut to its fixed width. For example, PID
				// 1234 is hex "4d2" and becomes "004d2", and serial 26 is "1a" and becomes
				// "0001a".
				szTimestamp = padString(szTimestamp, '0', nMaxLen1, true, true);
				szHexIP = padString(szHexIP, '0', nMaxLen2, true, true);
				szHexPID = padString(szHexPID, '0', nMaxLen3, true, true);
				szHexSN = padString(szHexSN, '0', nMaxLen4, true, true);
				
				szEBGUID = szTimestamp + szHexIP + szHexPID + szHexSN;
				
			} catch(Throwable t) {
				
				log("[EB_GETGUIDEXT] EXP : " + t.getMessage());
				// Any failure yields a 32-character string of zeros, so the cookie always has the
				// expected length.
				szEBGUID = "00000000000000000000000000000000";  // Default value.
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szEBGUID;
		
	}


	/**
	 * getTimestamp <br>
	 * Current time as yyyyMMddHHmmss (14 characters).
	 */
	public static String getTimestamp() {
		
		final int nMaxLen = 14;
		
		String szYMDHMS = "";
		
		try {
			
			try {
				
				Date oD = new Date();
				// A new formatter is made on every call, so concurrent requests never share one.
				// It uses the JVM default time zone. The padding step changes nothing for the
				// normal 14-character output.
				SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMddHHmmss");
				
				szYMDHMS = oSDF.format(oD);
				szYMDHMS = padString(szYMDHMS, '0', nMaxLen, true, true);
				
			} catch(Throwable t) {
				
				log("[EB_GETTIMESTAMP] EXP : " + t.getMessage());
				szYMDHMS = "00000000000000";  // Default-base.
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szYMDHMS;
		
	}
	
	
	/**
	 * transTimestamp2GMT <br>
	 * Converts a yyyyMMddHHmmss timestamp into the cookie "expires" format.
	 */
	public static String transTimestamp2GMT(String szTimestamp) {
		
		String szGMT = "";
		
		try {
			
			try {
				
				SimpleDateFormat oSDF1 = new SimpleDateFormat("yyyyMMddHHmmss");
				// Parsing fails on an empty or malformed Expire column, and the fixed fallback
				// expiry below is used instead. Both formatters use the JVM default time zone, so
				// the printed clock time equals the parsed one, and " GMT" is added as plain text.
				Date oD = oSDF1.parse(szTimestamp);
								
				// Standard RFC 1123.
				SimpleDateFormat oSDF2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
				
				szGMT = oSDF2.format(oD);
				szGMT = szGMT + " GMT";
				
			} catch(Throwable t) {
				
				log("[EB_TRANSTIMESTAMP2GMT] EXP : " + t.getMessage());
				szGMT = "Sat, 1 Jan 2050 00:00:00 GMT";  // Default-base.
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szGMT;
		
	}
	
	
	/**
	 * getHexLocalIP <br>
	 * Local IP address in hex, 2 characters per byte -> 8 characters.
	 */
	private static String getHexLocalIP() {
		
		final int nMaxLen1 = 2;
		final int nMaxLen2 = 8;
		
		// Wrapper.
		StringBuffer sbHexIP = new StringBuffer();
		
		try {
			
			try {
				
				InetAddress iaLocalHost = InetAddress.getLocalHost();
				byte baLocalHost[] = iaLocalHost.getAddress();
				
				// Each address byte is masked with 0xff into the range 0 to 255 and written as two
				// hex digits. For example, byte -64 becomes "c0", and byte 5 becomes "5" and then
				// "05". An IPv4 address gives exactly 8 characters.
				for(int i = 0; i < baLocalHost.length; i++) {
					
					String szHexIP = Integer.toHexString(baLocalHost[i] & 0xff);
					szHexIP = padString(szHexIP, '0', nMaxLen1, true, true);
					
					sbHexIP.append(szHexIP);
					
				}
				
			} catch(Throwable t) {
				
				log("[EB_GETHEXLOCALIP] EXP : " + t.getMessage());
				sbHexIP = new StringBuffer("7f000001");  // Default (HEX).
				
			}
			
		} catch(Throwable e) {
			
		}
		
		// Reuse.
		String szHexIP = sbHexIP.toString();
		// Forces the result to exactly 8 characters. A longer address, such as the 32 characters
		// from IPv6, keeps only its first 8.
		szHexIP = padString(szHexIP, '0', nMaxLen2, true, true);
		
		return szHexIP;
		
	}
	
	
	/**
	 * getHexPID <br>
	 * 5 hex characters.
	 */
	private static String getHexPID() {
		
		final int nMaxLen = 5;
		
		String szHexPID = "";
		
		try {
			
			try {
				
				// Values from 0 to 100 are raised to 101. The largest value, 9999, gives "270f",
				// padded to "0270f".
				szHexPID = Integer.toHexString(m_nProcessID < 101 ? 101 : m_nProcessID);  // 101 -> 00065 (HEX).
				szHexPID = padString(szHexPID, '0', nMaxLen, true, true);
				
			} catch(Throwable t) {
				
				log("[EB_GETHEXPID] EXP : " + t.getMessage());
				szHexPID = "00065";  // Default-base (101, HEX).
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szHexPID;
		
	}
	
	
	/**
	 * getHexSerialNumber <br>
	 * Generate an increaser for Hex serial number. (Max value: 1048575, FFFFF)
	 */
	private static synchronized String getHexSerialNumber() {
		
		final int nMaxLen = 5;
		
		String szHexSN = "";
		
		try {
			
			try {
				
				// The check comes before the increment, so "fffff" is still returned, and the call
				// after that resets the counter to 0. Outputs therefore cycle from "00000" to
				// "fffff". Being synchronized keeps two requests from getting the same number.
				if(m_nSerialNumber > 0xFFFFF) {
					
					m_nSerialNumber = 0;
					
				}
				
				szHexSN = Integer.toHexString(m_nSerialNumber++);
				szHexSN = padString(szHexSN, '0', nMaxLen, true, true);
				
			} catch(Throwable t) {
				
				log("[EB_GETHEXSERIALNUMBER] EXP : " + t.getMessage());
				szHexSN = "00000";  // Default-base.
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szHexSN;
		
	}
	
	
	/**
	 * padString <br>
	 * Pads szSrc with cPadded up to nMaxLen, optionally truncating to nMaxLen.
	 */
	private static String padString(String szSrc, char cPadded, int nMaxLen, boolean bPadLeft, boolean bTruncate) {
		
		String szRC = szSrc;
		
		try {
			
			try {
				
				// A length of zero or less, or a pad char above 255, returns the input unchanged.
				if(cPadded < 0 || cPadded > 255 || nMaxLen <= 0) { return szRC; }
				
				// An empty input returns nMaxLen pad characters.
				if(szSrc == null || szSrc.length() <= 0) {
					
					for(int i = 0; i < nMaxLen; i++) {
						
						szRC = szRC + cPadded;
						
					}
					
					return szRC;
					
				}
				
				// Find gap.
				
				int nCount = nMaxLen - szSrc.getBytes().length;
				
				for(int i = 0; i < nCount; i++) {
					
					szRC = bPadLeft ? cPadded + szRC : szRC + cPadded;
					
				}
				
				// When byte counting leaves the string shorter than nMaxLen, substring throws, and
				// the catch returns the unpadded input.
				szRC = (bTruncate) ? szRC.substring(0, nMaxLen) : szRC;
				return szRC;
				
			} catch(Throwable t) {
				
				log("[EB_PADSTRING] EXP : " + t.getMessage());
				szRC = szSrc;
				
			}
			
		} catch(Throwable e) {
			
		}
		
		return szRC;
		
	}
	
	
	/**
	 * log <br> 
	 * Writes a debug message when debugging is on.
	 * 
	 */
	public static void log(String szErrMsg) {
	
		try {
			
			// Writes only in debug mode, at DEBUG2 level, to the logger set up in torrira_init.
			if(m_bDebug) {
				
				m_ebLogger.Log(torriRaLogger.DEBUG2, false, szErrMsg);
				
			}
			
		} catch(Throwable t) {
			
			log("[EB_LOG] EXP : " + t.getMessage());
			
		}
		
	}

	
	/**
	 * torrira_http_client <br>
	 * Sends the inbound record to the recorder server.
	 */	
	private static boolean torrira_http_client(String szInbound, int nPort) {
	
		InetAddress ia = null;
		SocketAddress sa = null;
		Socket s = null;
		OutputStream os = null;
		
		try {
			
			final int nTimeout = 3000;  // 3 seconds (ms).
			
			// Set destination server.
			ia = InetAddress.getByName(m_szServer);
			sa = new InetSocketAddress(ia, nPort);
			
			// Int. socket create.
			s = new Socket();
			
			// int. socket setup
			s.connect(sa, nTimeout);
			os = s.getOutputStream();
			
			os.write(szInbound.getBytes());
			os.flush();
			
			return true;
			
		} catch(Throwable t) {
			
			// Any failure, from name lookup through the write, returns false, and the caller then
			// falls back to the file.
			return false;
			
		} finally {
			
			// Closes the stream and the socket separately and ignores errors, including those from
			// streams that were never opened.
			try { os.close(); } catch(Throwable t) { }
			try { s.close(); } catch(Throwable t) { }
			
		}
		
	}
	
	public static String getDelimitData(String strln,String strSep,int intSeq){
		/*
		 * getDelimitData() returns the intSeq-th (1-based) field of strln split by strSep.
		 * Params: strln       source string
		 *         strSep      separator
		 *         intSeq      field number
		 * Returns: the field, or "" if there is none
		 */
		int intSep=0;             // number of separators passed
		int intIdx=0;             // position of the next separator
		String strtemp="";        // remaining string
		String strRet="";         // result
		
		if (strln==null || strln.equals("")) return "";
		if (strSep==null || strSep.equals("")) return "";
		strtemp=strln;
		try {
			// Fields are counted from 1, and the text before the first separator is field 1. For
			// "/a/b/c.html" with "/": field 1 is "", field 2 is "a", field 4 is "c.html", and
			// field 5 is "". Empty fields between separators, as in "//", also come back as "",
			// and the loops below stop at the first of them.
			while((intIdx=strtemp.indexOf(strSep,0))>=0){
				intSep=intSep+1;
				if (intSep==intSeq) {
					strRet=strtemp.substring(0,intIdx);
					return strRet;
				} else {
					strtemp=strtemp.substring(intIdx+strSep.length(),strtemp.length());
				}	
			}
			// After the last separator, the remainder is returned only for the field directly
			// after it; any higher field number gives "".
			if (intSep+1==intSeq) {
				strRet=strtemp;
			} else if (intSep+1<intSeq) {
				strRet="";
			} else {
				strRet="";
			}
		} catch (Exception e) {
			System.out.println("getDelimitData Error : "+e);
		}
		return strRet;
	}
	private static String torrira_util_makedir(String dir,String url){
		int i = 2;
		String fullpath="";
		try{
			fullpath="";
			// Finds i, the first empty field from field 2 on. For "/a/b/c.html", fields 2 to 4 are
			// filled, so i is 5.
			while (true){
				String data = getDelimitData(url,"/",i );
				if (data.length()==0) break;
				i++;
			}
			
			// Create each directory level of the URL under dir.
			for (int j=2;j<i-1;j++){
		        fullpath += getDelimitData(url,"/",j)+FILE_SEPARATOR;
		        File objFile = new File(dir, fullpath);
		        // Stops before creating any level whose canonical path falls outside dir, for
		        // example one reached through a ".." segment. The caller checks the final file
		        // again.
		        if (!isWithinDir(dir, objFile)) break;
		        try {
		  			// mkdir creates a single level; its parent was made on the previous iteration,
		  			// and a directory that already exists is not an error.
		  			objFile.mkdir();
		  		}catch (Exception e) {
		  		}
	  			System.out.println(fullpath);
			}
			return fullpath;
		}catch (Exception e_makedir) {
			System.out.println(e_makedir);
		}
		return fullpath ;
	}
	
	private static boolean isWithinDir(String szBaseDir, File f) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links before the comparison. The trailing
		// separator makes sure a sibling with the same prefix does not count; "/dump/files2" is
		// not inside "/dump/files". Canonicalization errors are thrown to the caller.
		String szBase = new File(szBaseDir + FILE_SEPARATOR).getCanonicalPath();
		String szPath = f.getCanonicalPath();
		String szPrefix = szBase.endsWith(FILE_SEPARATOR) ? szBase : szBase + FILE_SEPARATOR;
		return szPath.equals(szBase) || szPath.startsWith(szPrefix);
	}

   private static String util_get_filename(String url){
		int i = 2;
		String data = "";
		try{
			
			// Returns the last non-empty field before the first empty one, such as "c.html" from
			// "/a/b/c.html". For "/" the loop does not move, and field 1, which is "", is
			// returned.
			while (true){
				data = getDelimitData(url,"/",i );
				if (data.length()==0) break;
				i++;
			}
			data = getDelimitData(url,"/",i-1 );
			return data;
			
		}catch (Exception e_makedir) {
			System.out.println(e_makedir);
		}
		return data ;
	}	


	/**
	 * Saves one response body per request, then appends an index line for it. The name is built as
	 * <login>_<pid>_<ip>_<time>_<last URI segment>.html inside the URI's directory tree. Returns
	 * false when the name fails the containment check, cannot be created, or a write throws.
	 */
	private static boolean torrira_write_file_ext(String szWorkDir,
												String szInbound,
												String szHTTP_TIME,
												String szGUID,
												String szSearchID,
												String szIP,
												String szUrl) {
		
		// Log file object.
		File f = null;
		// Logger.
		BufferedWriter bw = null;
		
		String szUrlPath = "";
		
		// Keep the request-supplied ID from adding path segments.
		String szSafeSearchID = (szSearchID == null) ? null : szSearchID.replace("/", "_").replace("\\", "_");
		
		try {
			
			String fullpath = torrira_util_makedir(szWorkDir,szUrl );
			// A null pid parameter appears in the name as the text null, through string
			// concatenation.
			String szFileName = szWorkDir + FILE_SEPARATOR + fullpath + szGUID + "_" + szSafeSearchID + "_" + szIP + "_" + szHTTP_TIME + "_" + util_get_filename (szUrl)+".html";
			
			f = new File(szFileName);
			
			// Checks the full concatenated path again, since the login, IP and URI parts are
			// joined without changes. The method returns before anything is written.
			if(!isWithinDir(szWorkDir, f)) { return false; }
			
			// When the name is an existing directory, createNewFile returns false and nothing is
			// written.
			if(!new File(szFileName).exists() || new File(szFileName).isDirectory()) {
				
				if(!f.createNewFile()) { return false; }
				
			}
			
			// Opened without append, so a later request that builds the same name replaces the
			// earlier dump. It uses the platform default charset, unlike the UTF-8 index file.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false)));
			
			bw.write(szInbound);  // Save szInbound char. stream.
			bw.flush();
			
			// Closing here flushes before the index step. The second close in finally does nothing
			// on an already closed BufferedWriter.
			bw.close();
			
			
			//create log format for indexing
			try{ szUrlPath=fullpath.replace("\\","/");  }
			catch (Exception e ) { szUrlPath = fullpath;  }
			// The index names the file relative to the dump root, with '/' separators and a
			// leading '/'.
			szFileName = "/"+szUrlPath + szGUID + "_" + szSafeSearchID + "_" + szIP + "_" + szHTTP_TIME + "_" + util_get_filename (szUrl)+".html";
			String szline ="";
			//Date/Hours/Time/GUID/PID/IP/URL/FILENAME
			szline = szHTTP_TIME.substring(0,8)+","+szHTTP_TIME.substring(8,10)+","+szHTTP_TIME+","+szGUID+","+szSearchID+"," +szIP+","+szUrl+","+szFileName+"\n";
			
			// Index lines go through the synchronized per-minute writer into a fixed index
			// directory.
			torrira_write_file("d:\\dump\\inbound",szline,szHTTP_TIME );

		} catch(Throwable t) {
			
			log("[EB_WRITE_FILE] EXP : " + t.getMessage());
			return false;
			
		} finally {
			
			// Clean and release any resources used.
			try { bw.close(); } catch(Throwable t) { }
			
		}
		
		// Have written perfectly.
		return true;
			
	}
	
	
	/**
	 * torrira_write_file <br>
	 * Appends the inbound record to the log file in szWorkDir.
	 */
	private static synchronized boolean  torrira_write_file(String szWorkDir,
															 String szInbound,
															 String szHTTP_TIME) {
		
		// Log file object.
		File f = null;
		// Logger.
		BufferedWriter bw = null;
		
		// Static synchronized, so appends from concurrent requests never interleave. A timestamp
		// longer than 10 characters contributes characters 4 to 11, which are MMddHHmm from
		// yyyyMMddHHmmss, so a new file starts each minute. Shorter timestamps are used whole.
		try {
			
			String szFileName = szWorkDir + FILE_SEPARATOR
			 + ((szHTTP_TIME.length() > 10) ? szHTTP_TIME.subSequence(4, 12) : szHTTP_TIME)
			 + ".log";
			
			f = new File(szFileName);
			
			// When the directory is missing, createNewFile throws, and the catch returns false.
			if(!new File(szFileName).exists() || new File(szFileName).isDirectory()) {
				
				if(!f.createNewFile()) { return false; }
				
			}
			
			// Note the encoding type (UTF-8).
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
			
			bw.write(szInbound);  // Save szInbound char. stream.
			bw.flush();
			
			bw.close();

		} catch(Throwable t) {
			
			log("[EB_WRITE_FILE] EXP : " + t.getMessage());
			return false;
			
		} finally {
			
			// Clean and release any resources used.
			try { bw.close(); } catch(Throwable t) { }
			
		}
		
		// Have written perfectly.
		return true;
			
	}
	
	
	/**
	 * CookieInfo
	 * 
	 */
	private static class CookieInfo {
		
		/**
		 * Compared case-insensitively with the request's server name in ebGatherer_LogHost_Get.
		 */
		public String hostheader = "";
		public int hostheaderLen = 0;
		public String GUIDName = "";  // Cookie name for the torriRa ID.
		public String SessionName = "";
		public String Domain = "";
		public String Expire = "";  // Timestamp (yyyyMMddHHmmss).
		public String Path = "";
		/**
		 * Byte length of Path, set at the same time as Path.
		 */
		public int PathLen = 0;
		public String LOGHOST = "";  // Host written to the inbound record.
		
		public CookieInfo() {
			
		}
		
	}
	
	
	/**
	 * Loads only when the configured file exists. A missing or empty name prints a message and
	 * leaves the filter unloaded. The summary reads m_nArrPort[0] only after a successful load,
	 * which always leaves at least one port.
	 */
	private void initFilter() {
		
		try {
			
			if(new File(m_szIniFileName).exists()) {  // Check the existence of .ini
				
				m_bIsIniLoaded = torrira_init(m_szIniFileName);
				
				if(m_bIsIniLoaded) {
					
					System.out.println("[TORRIRA] Initiate torriRa-Filter successfully -> " + m_szIniFileName);
					System.out.println("[TORRIRA] Inbound Storage ( 0 : server, 1 : file ) -> " + m_nLogIB2Where);
					System.out.println("[TORRIRA] WebNibbler Server ( Port ) -> " + m_szServer + " (" + m_nArrPort[0] + ")");
					System.out.println("[TORRIRA] Inbound Folder -> " + m_szWorkDir);
					System.out.println("[TORRIRA] Log/Debug Folder -> " + (m_bDebug ? m_szLogDir : "N/A"));
					
				} else {
					
					System.out.println("[TORRIRA] Initiate torriRa-Filter failed -> " + m_szIniFileName);

				}
				
			} else {
				
				System.out.println("[TORRIRA] The torriRa initiation file doesn't exist -> " + m_szIniFileName);
				
			}
			
				
		} catch(Throwable t) {
			
			System.out.println("[TORRIRA] Initiate torriRa-Filter failed with exception : ");			
			t.printStackTrace();
			
		}
		
	}
	
	
	/**
	 * @param filterConfig - Init data
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		
		String szIniFile = "";
		String szDebug = "";
		
		// The load is guarded by the static flag, so once a load succeeds, later init calls,
		// including those from setFilterConfig or other instances, skip straight to the context
		// log line.
		m_servletContext = filterConfig.getServletContext();
		
		// Initialization.
		
		synchronized(this) {
			
			if(m_servletContext != null && !m_bIsIniLoaded) {
				
				try {
					
					szIniFile = filterConfig.getInitParameter("config");
					szIniFile = szIniFile == null ? "" : szIniFile;
					
					szDebug = filterConfig.getInitParameter("debug");
					// Only "on", trimmed and in any case, enables debug; anything else, including
					// a missing parameter, turns it off.
					szDebug = (szDebug != null && szDebug.trim().equalsIgnoreCase("on")) ? "on" : "off";
					
					
					System.out.println("[TORRIRA] web.xml : config -> " + szIniFile);
					System.out.println("[TORRIRA] web.xml : debug -> " + szDebug);
					
					m_szIniFileName = szIniFile;
					m_bDebug = szDebug.equalsIgnoreCase("on");  // Turn on/off (default: off).
					
					initFilter();  // Initialization.

				} catch(Throwable e) {
					
				}
				
			}
			
		}
		
		// Logged on every init call, whether or not the INI was loaded.
		m_servletContext.log("torriRa-Filter '" + filterConfig.getFilterName() + "' has been initialized.");
		
	}

	
	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter (ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		servletRequest.getCharacterEncoding();
		
		servletResponse.getCharacterEncoding();
		
		HttpServletRequest req = (HttpServletRequest)servletRequest;
		HttpServletResponse res = (HttpServletResponse)servletResponse;
		
		// Wrap the servlet response to capture the status code and the HTML stream.
		torriRaGathererHttpServletResponseWrapper ebRes = new  torriRaGathererHttpServletResponseWrapper(res);
		// The chain runs first, so the status, title and body are complete before anything is
		// recorded. Later filter failures cannot stop the page being served.
		filterChain.doFilter(servletRequest, ebRes);
		
		
		String szUSER_AGENT = "";
		String szHTTP_METHOD = "";
		String szRequestURI = "";
		String szHTTP_QUERY = "";
		String szSERVER_HOST = "";
		String szHTTP_TIME = "";  // Inbound time.
		String szHTTP_REFERER = "";
		String szHTTP_COOKIE = "";
		String szREMOTE_ADDR = "";
		// Status and title come from the wrapper, which captured them during the chain call.
		String szHTTP_STATUS = Integer.toString(ebRes.getHttpStatusCode());
		
		String szHTML_TITLE = ebRes.getHtmlTitle();

		// Request-URI ( m/o for WAS gatherer ).
		szRequestURI = req.getRequestURI();

		try {
			
			// Each return inside this try leaves doFilter completely. The response dump after the
			// try runs only once torrira_exec_ext has been called or an exception was caught.
			if(!m_bIsIniLoaded) {  // torriRa ini not load ?
				
				log("[EB_DOFILTER] EB ini hasn't been loaded (skip req)");				
				return;

			}
			
			// Robot filter.
			
			szUSER_AGENT = req.getHeader("user-agent");
			
			// A missing User-Agent, or one shorter than 3 characters, is treated as a robot and
			// skipped.
			if(szUSER_AGENT == null || szUSER_AGENT.length() < 3) {
				
				log("[EB_DOFILTER] User-Agent is invalid (robot, skip req) -> " + szUSER_AGENT);
				return;
				
			}
			
			// Http-method.
			
			szHTTP_METHOD = req.getMethod();  // GET/POST (Normal browser).
			
			if(szHTTP_METHOD == null || szHTTP_METHOD.length() <= 0) {
				
				szHTTP_METHOD = "";
				
			}
			
			// Only GET and POST requests, in any case, are recorded.
			if(!szHTTP_METHOD.equalsIgnoreCase("GET")
					&& !szHTTP_METHOD.equalsIgnoreCase("POST")) {
				
				log("[EB_DOFILTER] Http-Method is invalid (GET/POST only, skip req) -> " + szHTTP_METHOD);
				return;
				
			}
			
			// PATH ending with / => append the last part of the servlet path.
			
			if(szRequestURI.endsWith("/")) {
				
				String szServletPath = req.getServletPath();
				
				if(szServletPath == null || szServletPath.endsWith("/")) {
					
					log("[EB_DOFILTER] Internal redirection (skip req) -> " + szRequestURI);
					return;
					
				}
				
				// For example, URI "/app/" with servlet path "/index.jsp" becomes
				// "/app/index.jsp". A servlet path without '/' is appended whole.
				int nPos = szServletPath.lastIndexOf("/");
				
				if(nPos >= 0) {
					
					szRequestURI = szRequestURI + szServletPath.substring(nPos + 1);
					
				} else {
					
					szRequestURI = szRequestURI + szServletPath;
					
				}
				
			}
			
			// Skip extensions defined by user(s).
			
			if(torrira_exec_isskip(szRequestURI)) {
				
				// The check sees the URI with any servlet-path suffix added above, so exclusion
				// keys can match a default page's extension.
				log("[EB_DOFILTER] Registered in [EXCLUDE] list (skip req) -> " + szRequestURI);
				return;
				
			}

			// Query.
			
			szHTTP_QUERY = req.getQueryString();
			
			// Timestamp ( yyyyMMddHHmmss ).
			
			szHTTP_TIME = getTimestamp();
			
			if(szHTTP_TIME == null
					|| szHTTP_TIME.length() <= 0) {
				
				log("[EB_DOFILTER] Get timestamp failed (skip req) -> " + szHTTP_TIME);
				return;
				
			}
			
			// HOST ( m/o for WAS gatherer ).
			
			szSERVER_HOST = req.getServerName();
			
			// The server name is the key for the [COOKIE] lookup, so it has to be present.
			if(szSERVER_HOST == null
					|| szSERVER_HOST.length() <= 0) {
				
				log("[EB_DOFILTER] Server-Host is invalid (skip req) -> " + szSERVER_HOST);
				return;
				
			}
			
			// Http-referer ( opt. ).
			
			szHTTP_REFERER = req.getHeader("referer");
			
			// Referer, cookie and remote address are turned into "" here, so later length checks
			// and concatenation never see null. The query string is left as it is.
			if(szHTTP_REFERER == null
					|| szHTTP_REFERER.length() <= 0) {
				
				szHTTP_REFERER = "";
				
			}
			
			// Check cookie (m/o for recognition of torriRa cookie).
			
			szHTTP_COOKIE = req.getHeader("cookie");
			
			if(szHTTP_COOKIE == null
					|| szHTTP_COOKIE.length() <= 0) {  // Have cookie ?
				
				szHTTP_COOKIE = "";
				
			}
			
			// Remote address.
			
			szREMOTE_ADDR = req.getRemoteAddr();
			
			if(szREMOTE_ADDR == null
					|| szREMOTE_ADDR.length() <= 0) {
				
				szREMOTE_ADDR = "";
				
			}
			
			log("[EB_DOFILTER] Valid request (check it further)");
			
			// The result is ignored; the response dump below runs in either case.
			torrira_exec_ext(req,
							  res,
							  szHTTP_TIME,
							  szSERVER_HOST,
							  szRequestURI,
							  szHTTP_QUERY,
							  szHTTP_REFERER,
							  szHTTP_COOKIE,
							  szREMOTE_ADDR,
							  szUSER_AGENT,
							  szHTTP_METHOD,
							  szHTTP_STATUS,
							  szHTML_TITLE);
			
		} catch(Throwable t) {
			
			 log("[EB_DOFILTER] EXP : " + t.getMessage());			
			
		}			

		//save file
		String szHTML_Response = ebRes.getResponseAll();
		String szLoginID = "";
		String szSearchID = "";		
		// Get login ID from HTTP session.
		try{
			// getSession() creates a session when none exists yet, so the dump step can start new
			// sessions.
			HttpSession httpsession = req.getSession();
			
			try{ 
				// A missing loginid attribute throws NullPointerException on toString, which is
				// caught and gives "".
				szLoginID = httpsession.getAttribute("loginid").toString();
			}
			catch (Exception getLoginID) {  
				szLoginID = "";  
			}
			// Get Page-ID (pid) from HTTP request.
			try{ 
				// The pid parameter may be null; torrira_write_file_ext replaces path separators
				// in it before it goes into a file name.
				szSearchID=req.getParameter("pid");
			}
			catch (Exception getSearchID) { 
				szSearchID ="";
			}
		}			
		catch(Exception errHttpSession){
			szSearchID ="";
			szLoginID = "";
		}
		
		if(szRequestURI != null
				&& szRequestURI.length() > 0) {
			
			// Every request that reaches this point is dumped to a fixed directory. The return
			// value is ignored.
			torrira_write_file_ext("d:\\dump\\files",szHTML_Response,szHTTP_TIME,szLoginID,szSearchID,szREMOTE_ADDR,szRequestURI );
			System.out.println("--------------------\n Output for : "+szRequestURI+"\n---------------------\n");
			System.out.println("------------------------------------------------------------------------\n");
			
			
		} else {
			
		 log("[EB_DOFILTER] Request-URI is invalid (internal RD, skip req) -> " + szRequestURI);			
		}
		
	}

	
	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		
	}

	
	/**
	 * @param oFilterConfig - Set filter configuration
	 */
	public void setFilterConfig(FilterConfig oFilterConfig) {
		
		synchronized(this) {
			
			try { 
				
				// Stores the config and then runs the full init; any exception, including
				// ServletException, is discarded.
				m_filterConfig = oFilterConfig;
				
				init(m_filterConfig);  // Initiate server-end settings.
				
			} catch(Throwable e) {
				
			}
			
		}
		
	}

	
	/**
	 * @return FilterConfig instance
	 */
	public FilterConfig getFilterConfig() {
		
		return m_filterConfig;
		
	}
	
	/**
	* @param byte stream
	* @return If byte stream is utf-8 encoding, it will return "true"; or, it will return "false"
	*/
	private boolean isUTF8Stream(byte[] baStream) {
		// Counts adjacent byte pairs. A continuation byte (10xxxxxx) after a lead-type byte
		// (11xxxxxx) counts as good, and one after an ASCII byte counts as bad. A non-continuation
		// byte after a lead-type byte also counts as bad.
		try {
			int count_good_utf=0;
	        int count_bad_utf =0;
		
	        byte current_byte = 0;
	        byte previous_byte =0;
		
	        for(int i=1;i<baStream.length;i++)
	        {
	            current_byte = baStream[i];
	            previous_byte =baStream[i-1];
			
	            if((current_byte & 0xC0)==0x80)
	            {
	                if((previous_byte & 0xC0)==0xC0)
	                    count_good_utf++;
	                else
	                {
	                    if((previous_byte&0x80)==0)
	                        count_bad_utf++;
	                }
	            }
	            else
	            {
	                if((previous_byte & 0xC0)==0xC0)
	                    count_bad_utf++;
	            }
	        }
	        // Returns true only when good outweighs bad. Pure ASCII, empty and one-byte input all
	        // give 0 against 0, and so false. UTF-8 "é", bytes C3 A9, gives one good pair and so
	        // true. In a three-byte sequence only the first continuation is counted, because the
	        // pair of two continuations matches no rule.
	        if (count_good_utf > count_bad_utf){
	            return true;            
	        }
	        else{
	            return false;
	        }
		}
		catch(Throwable t) {			
		} 
		return false;
	}
	/**
	* @param String
	* @return If byte stream is utf-8 encoding, it will return "true"; or, it will return "false"
	*/
	private boolean isUTF8Stream(String szStream) {
		try {
			int count_good_utf=0;
	        int count_bad_utf =0;
		
	        byte current_byte = 0;
	        byte previous_byte =0;
	        byte baStream[];
	        // Encodes with the platform default charset, so the result for a given string depends
	        // on that charset; with a UTF-8 default, non-ASCII text tends to give true.
	        baStream = szStream.getBytes();
	        
	        for(int i=1;i<baStream.length;i++)
	        {	        	
	            current_byte = baStream[i];
	            previous_byte =baStream[i-1];
			
	            if((current_byte & 0xC0)==0x80)
	            {
	                if((previous_byte & 0xC0)==0xC0)
	                    count_good_utf++;
	                else
	                {
	                    if((previous_byte&0x80)==0)
	                        count_bad_utf++;
	                }
	            }
	            else
	            {
	                if((previous_byte & 0xC0)==0xC0)
	                    count_bad_utf++;
	            }
	        }
	        if (count_good_utf > count_bad_utf){
	            return true;            
	        }
	        else{
	            return false;
	        }
		}
		catch(Throwable t) {			
		} 
		return false;
	}
}
