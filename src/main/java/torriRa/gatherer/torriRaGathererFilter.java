/*
 * Servlet filter that records each qualifying HTTP request as one line of NAME="value" pairs and,
 * where needed, issues persistent-ID and session-ID cookies before the request goes on down the
 * chain. init reads a config file once into shared static state: recorder host and ports, an
 * exclusion list, per-host cookie settings and user-ID cookie names. doFilter then screens each
 * request, gathers its headers and hands them to torrira_exec_ext. That method looks up the host's
 * cookie settings, reads or generates IDs, adds Set-Cookie headers and builds the record. It sends
 * the record over a socket to a rotating recorder port, or appends it to an hourly file when
 * sending is off or fails.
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

public class torriRaGathererFilter implements Filter {
	
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String USER_DIR = System.getProperty("user.dir");
	
	/**
	 * Set only by a successful torrira_init. While it is false, doFilter passes every request
	 * through unrecorded and a later init tries loading again.
	 */
	private static boolean m_bIsIniLoaded = false;
	private static String m_szIniFileName = "";
	private static boolean m_bDebug = false;
	private static torriRaIni m_ebIni = new torriRaIni();
	private static torriRaLogger m_ebLogger = new torriRaLogger();

	private static TreeMap m_tmExcludeList = new TreeMap();

	/**
	 * One entry per [COOKIE] line, in sorted key order; stays null until torrira_init builds it.
	 */
	private static CookieInfo[] m_oaCookieList = null;
	private static CookieInfo m_defaultCookie = new CookieInfo();

	/**
	 * Selects where the user ID comes from: 0 none, 1 a cookie named by m_szIDCookie, 2 a request
	 * header of that name.
	 */
	private static int m_nIsIDCookie = 0;
	private static String m_szIDCookie = ""; 
	private static String m_szServer = "";
	private static String m_szWorkDir = "";
	
	private static String m_szMode = "";
	private static boolean m_bMode = false;
	private static int m_nArrPortCount = 0;
	private static int[] m_nArrPort = null;
	/**
	 * 0 tries the recorder socket first; any other value writes records to the hourly file only.
	 */
	private static int m_nLogIB2Where = 0;
	private static int m_nIsServerPort = 0;
	private static int m_nTimeout = 0;
	private static int m_nSkipLevel = 0;
	private static String m_szLogType = "";
	private static int m_nLogType = 0;
	/**
	 * Next index into m_nArrPort; read and advanced only under the class lock in torrira_exec_ext,
	 * so concurrent requests spread across ports.
	 */
	private static int m_nCurrentPortPosition = 0;
	private static String m_szLogDir = "";
	private static int m_nFullLog = 0;

	/**
	 * Fixed for the life of the loaded class, in the range 0 to 9999, and used as the process part
	 * of each generated ID.
	 */
	private static int m_nProcessID = new Random().nextInt(10000);
	/**
	 * Counter for the serial part of IDs; changed only inside the synchronized getHexSerialNumber.
	 */
	private static int m_nSerialNumber = 0;

	private static String m_szUserID1 = "";
	private static String m_szUserID2 = "";
	private static String m_szUserID3 = "";
	
	/**
	 * True when any of COOKIEID1..3 is configured, which makes torrira_exec_ext copy those cookie
	 * values into the record.
	 */
	private static boolean m_bIsUserID = false;
	
	private ServletContext m_servletContext = null;
	private FilterConfig m_filterConfig = null;


	private HttpSession m_httpsession;
	
	public static String m_szFileWriteEncode = "UTF-8";
	public static String m_szFileReadEncode = "UTF-8";
	
	/**
	 * Name of a header holding the client address; doFilter uses it only when the name is longer
	 * than one character.
	 */
	public static String m_szIPHeader = "";
	

	
	/**
	 * Settings for one host from the [COOKIE] block; any field left out of the config line stays
	 * an empty string.
	 */
	private static class CookieInfo {
		public String hostheader = "";
		public int hostheaderLen = 0;
		public String GUIDName = "";
		public String SessionName = "";
		public String Domain = "";
	    public String Expire = "";
	    public String Path = "";
	    public int PathLen = 0;
	    public String LOGHOST = "";
	    
	    public CookieInfo() {}
	}
	
	/**
	 * Loads all settings from the config file into the static fields. Returns false if the file
	 * cannot be opened or anything throws, which leaves the filter passing requests through
	 * unrecorded.
	 */
	private static boolean torrira_init(String szIniFile){
		
		try{
			if(!m_ebIni.open(szIniFile)){
				log("[EB_INIT] Open initiation file failed -> "+szIniFile);
				return false;
			}
			
			m_szWorkDir = m_ebIni.getString("INBOUND", "WORKDIR", "");
			
			// With debug on, the log folder is a "log" sibling of WORKDIR: /data/inbound gives
			// /data/log. A WORKDIR with no slash, or an empty one, gives a log folder under the
			// working directory.
			if (m_bDebug) {
				if(m_szWorkDir != null && m_szWorkDir.length() > 0) {
					int nPos = m_szWorkDir.lastIndexOf("/");
					nPos = nPos<0?m_szWorkDir.lastIndexOf("\\"):nPos;
					m_szLogDir = (nPos<0?USER_DIR:m_szWorkDir.substring(0, nPos))+ FILE_SEPARATOR + "log";
				}
				else {
					m_szLogDir = USER_DIR+ FILE_SEPARATOR + "log";
				}

				if(!new File(m_szLogDir).exists()) {
					new File(m_szLogDir).mkdirs();
				}
				
				torriRaLogger.strFilePrefix = "wasgatherer";
				torriRaLogger.bLogToFile = true;
				torriRaLogger.strLogFolder = m_szLogDir;
				torriRaLogger.nLogLevel = torriRaLogger.DEBUG2;
				
			}
			
			m_szMode = m_ebIni.getString("INBOUND", "MODE", "");
			// Any MODE other than COOKIE, including an empty one, sets m_bMode true.
			if(m_szMode.equalsIgnoreCase("COOKIE"))
				m_bMode = false;
			else
				m_bMode = true;
			m_szLogType = m_ebIni.getString("INBOUND", "LOGTYPE", "");
			// LOGTYPE SHORT gives 0; anything else, including empty, gives 1.
			if(m_szLogType.equalsIgnoreCase("SHORT"))
				m_nLogType = 0; 
			else
				m_nLogType = 1;
			
            m_szFileReadEncode = m_ebIni.getString("INBOUND", "QUERYENCODE", "UTF-8");
			m_szFileWriteEncode = m_ebIni.getString("INBOUND", "ENCODE", "UTF-8");

			m_szIPHeader = m_ebIni.getString("RECORDER", "IPHEADER", "");

			// MEMBERID wins over IDCOOKIE, and both are cookie names (type 1). MEMBERHEAD is a
			// header name (type 2) and is read only when both are empty.
			m_szIDCookie  = m_ebIni.getString("USERMATCHER", "MEMBERID", "");
			if(m_szIDCookie.length() >0  ) {
				m_nIsIDCookie  = 1;
			}
			else {
				m_szIDCookie  = m_ebIni.getString("USERMATCHER", "IDCOOKIE", "");
				if( m_szIDCookie.length() >0 ){
					m_nIsIDCookie  = 1;
				}
				else {
					m_szIDCookie  = m_ebIni.getString("USERMATCHER", "MEMBERHEAD", "");
					if( m_szIDCookie.length() >0 ){
						m_nIsIDCookie  = 2;
					}					
				}
			}

			m_szUserID1  = m_ebIni.getString("USERMATCHER", "COOKIEID1", "");
			if(m_szUserID1.length() > 0  ) m_bIsUserID  = true;
			m_szUserID2  = m_ebIni.getString("USERMATCHER", "COOKIEID2", "");
			if(m_szUserID2.length() > 0  ) m_bIsUserID  = true;
			m_szUserID3  = m_ebIni.getString("USERMATCHER", "COOKIEID3", "");
			if(m_szUserID3.length() > 0  ) m_bIsUserID  = true;

			log("[EB_INIT] Use ID-USERMATCHER -> " + m_szIDCookie);

			m_szServer = m_ebIni.getString("RECORDER", "SERVER", "");
			m_nArrPortCount = m_ebIni.getInteger("RECORDER", "PORTCOUNT",0);
			// With PORTCOUNT N above zero, ports come from Port1..PortN, each defaulting to 10000
			// plus 1000 per position, so Port3 defaults to 12000. Otherwise one port comes from
			// PORT, so the array always has at least one entry.
			if(m_nArrPortCount > 0) {
				m_nArrPort = new int[m_nArrPortCount];
				for(int i = 0 ; i < m_nArrPortCount ; i++) {
					String szPortNum = "Port"+(i+1);
					m_nArrPort[i] = m_ebIni.getInteger("RECORDER", szPortNum, 10000+(1000*i));
					log("[EB_INIT] Server "+m_szServer+" : The Port is <"+m_nArrPort[i]+">.");
				}
			}
			else {
				m_nArrPortCount = 1;
				m_nArrPort = new int[m_nArrPortCount];
				m_nArrPort[0] = m_ebIni.getInteger("RECORDER", "PORT", 10000);
			}

			m_nLogIB2Where = m_ebIni.getInteger("RECORDER", "ISFILE", 0);

			m_nIsServerPort = m_ebIni.getInteger("RECORDER", "ISSERVERPORT", 0); 

			m_nTimeout = m_ebIni.getInteger("RECORDER", "TIMEOUT", 1); 

			m_nSkipLevel = m_ebIni.getInteger("RECORDER", "SKIP", 100);

			m_nFullLog = m_ebIni.getInteger("RECORDER", "FULLOG", 0);
			
			// Both lists are read straight from the file by ebGetIniBlockList, not through
			// m_ebIni.
			ebGatherer_SetExclude(szIniFile);	


			ebGatherer_LogHost_Set(szIniFile);

			System.err.println("[torriRaGathererFilter] Start. "+ "2007/08/03. 13:37 \n");
			System.err.println("[torriRaGathererFilter] ini File : "+ szIniFile);
			System.err.println("[torriRaGathererFilter] Write Encode Mode : "+ m_szFileWriteEncode);
			System.err.println("[torriRaGathererFilter] IP Header : "+ m_szIPHeader);
			System.err.println("[torriRaGathererFilter] ----------------------------------------------------------"  + "\n");

			return true;
		}
		catch(Throwable t){
			log("[EB_INIT] EXP : "+t.getMessage());
			return false;
		}
	}

	/**
	 * Builds and delivers one request record. It returns false only when the host has no [COOKIE]
	 * entry and FULLOG is 0, or on an exception, so true means the record was built, not that it
	 * reached the server or a file.
	 */
	private static boolean torrira_exec_ext(HttpServletRequest request, HttpServletResponse response, String szHTTP_TIME, String szSERVER_HOST, String szSERVER_URL, String szHTTP_QUERY, String szHTTP_REFERER, String szHTTP_COOKIE, String szREMOTE_ADDR, String szUSER_AGENT, String szHTTP_METHOD, String szHTTP_STATUS, String szHTML_TITLE){
		boolean bRC = false;
		
		try{

			log("[EB_EXEC] HTTP_TIME -> "+szHTTP_TIME);
			log("[EB_EXEC] SERVER_HOST -> "+szSERVER_HOST);
			log("[EB_EXEC] SERVER_URL -> "+szSERVER_URL);
			log("[EB_EXEC] HTTP_QUERY -> "+szHTTP_QUERY);
			log("[EB_EXEC] HTTP_REFERER -> "+szHTTP_REFERER);
			log("[EB_EXEC] HTTP_COOKIE -> "+szHTTP_COOKIE);
			log("[EB_EXEC] REMOTE_ADDR -> "+szREMOTE_ADDR);
			log("[EB_EXEC] USER_AGENT -> "+szUSER_AGENT);
			log("[EB_EXEC] HTTP_METHOD -> "+szHTTP_METHOD);
			log("[EB_EXEC] HTTP_STATUS -> "+szHTTP_STATUS);
			log("[EB_EXEC] HTML_TITLE -> "+szHTML_TITLE);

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
			String szCookieUserID1 = "";
			String szCookieUserID2 = "";
			String szCookieUserID3 = "";
			boolean biscookie_empty = true;
			boolean bisnewsession = false;

			// A host missing from the [COOKIE] list is recorded only when FULLOG is nonzero, using
			// fixed cookie names and the request host as both domain and logged host.
			if((nCookieIndex = ebGatherer_LogHost_Get(szSERVER_HOST)) < 0){
				if ( m_nFullLog == 0 ) {
					log("[EB_EXEC] Not in [COOKIE] list (skip req) -> "+szSERVER_HOST);
					return false;
				} else {
					szCookieName = "ccguid";
					szSessionName = "ccsession";
					szDomain = szSERVER_HOST;
					szPath = "/";
					szServerName = szSERVER_HOST;
					szExpires = "Fri, 25 Dec 2015 14:59:59 GMT";
				}
			}else{
				szCookieName = m_oaCookieList[nCookieIndex].GUIDName;
				szSessionName = m_oaCookieList[nCookieIndex].SessionName;
				szDomain = m_oaCookieList[nCookieIndex].Domain;
				szExpires = m_oaCookieList[nCookieIndex].Expire;
				szPath = m_oaCookieList[nCookieIndex].Path;
				szServerName = m_oaCookieList[nCookieIndex].LOGHOST;
			}

			if (szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) {
				biscookie_empty = false;
			} else {
				biscookie_empty = true;
			}

			// For type 2 the user ID comes from the header; for type 1 it is read from the cookie
			// below. Only one of the two can apply.
			if( m_nIsIDCookie == 2 && request.getHeader(m_szIDCookie) != null ) {
				szCookieUser = request.getHeader(m_szIDCookie);
			}

			if (szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0) {
				if( m_nIsIDCookie == 1 ) {
					szCookieUser = torrira_getCookieVal(szHTTP_COOKIE, m_szIDCookie);
				}
				
				if( m_bIsUserID ) {
					if(m_szUserID1 != null && m_szUserID1.length() > 0  )
						szCookieUserID1 = torrira_getCookieVal(szHTTP_COOKIE, m_szUserID1);
					if(m_szUserID2 != null && m_szUserID2.length() > 0  )
						szCookieUserID2 = torrira_getCookieVal(szHTTP_COOKIE, m_szUserID2);
					if(m_szUserID3 != null && m_szUserID3.length() > 0  )
						szCookieUserID3 = torrira_getCookieVal(szHTTP_COOKIE, m_szUserID3);
				}

				log("[EB_EXEC] Use MEMBERID/IDCOOKIE -> "+m_szIDCookie+"="+szCookieUser);
			}

			log("[EB_EXEC] WHOLE COOKIE "+szHTTP_COOKIE);
			if (szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0)
				szCookieID = torrira_getCookieVal(szHTTP_COOKIE, szCookieName);
			log("[EB_EXEC] COOKIE ID -> "+szCookieName+"="+szCookieID);

			if (szHTTP_COOKIE != null && szHTTP_COOKIE.length() > 0)
				szSessionID = torrira_getCookieVal(szHTTP_COOKIE, szSessionName);
			log("[EB_EXEC] SESSION ID -> "+szSessionName+"="+szSessionID);
			
			szIsNewSession = "0";
			bisnewsession = false;
			// A missing session cookie starts a new session. A fresh ID is generated and the
			// record's HTTP_URI field carries "1"; an existing session puts a single space there
			// instead.
			if(szSessionID.length() <= 0) {
				bisnewsession = true;
				szIsNewSession = "1";
				szSessionID = ebGetGuidExt(szHTTP_TIME);


			}

			// A client with no persistent-ID cookie gets the session ID as its persistent ID, so
			// on a first visit both cookies carry the same value. This cookie gets an expiry; the
			// session cookie below gets none.
			if(szCookieID.length() <= 0) {
				szCookieID = szSessionID;		
				szCookieString = szCookieName+"="+szCookieID+"; path=/; domain="+szDomain+"; expires="+transTimestamp2GMT(szExpires)+" ";
				
				if (response != null) {
					// The flag is set to true right before the test, so addHeader is the branch
					// taken and both Set-Cookie headers can go out on one response.
					biscookie_empty = true;

					if(!biscookie_empty) {
							response.setHeader("Set-Cookie", szCookieString);
							log("[EB_EXEC] SetHeader Issued a cookie ID to client -> "+szCookieString);
					} else {
							response.addHeader("Set-Cookie", szCookieString);
							log("[EB_EXEC] Add Header Issued a cookie ID to client -> "+szCookieString);
					}
				}
			}

			if(bisnewsession) {

				szCookieString = szSessionName+"="+szSessionID+"; path=/; domain="+szDomain+" ";
				
				if (response != null) {
					biscookie_empty = true;

					if(!biscookie_empty) {
							response.setHeader("Set-Cookie", szCookieString);
							log("[EB_EXEC] SetHeader Issued a session ID to client -> "+szCookieString);
					} else {
							response.addHeader("Set-Cookie", szCookieString);
							log("[EB_EXEC] Add Header Issued a session ID to client -> "+szCookieString);
					}
				}	
			} else {
				szIsNewSession = " ";
			}

			String szCookieLine = "";
			// Each user-ID value is followed by "^_", so values a and c with the second missing
			// give "a^_^_c^_". With all three empty the field stays empty.
			if( szCookieUserID1.length() >0 || szCookieUserID2.length() >0 || szCookieUserID3.length() >0) {
				szCookieLine = szCookieUserID1 + "^_" + szCookieUserID2 + "^_" + szCookieUserID3 + "^_";
			}

			// Values go between quotes as they are, one record per line, ended by the platform
			// line separator.
			sbInbound.append("HTTP_CC_GUID=\"" + szCookieID + "\" ");
			sbInbound.append("HTTP_CC_SESSION=\"" + szSessionID + "\" ");
			sbInbound.append("SERVER_HOST=\"" + szServerName + "\" ");
			sbInbound.append("SERVER_URL=\"" + szSERVER_URL + "\" ");
			sbInbound.append("REMOTE_ADDR=\"" + szREMOTE_ADDR + "\" ");
			sbInbound.append("REMOTE_USER=\"" + szCookieUser + "\" ");			
			sbInbound.append("USER_AGENT=\"" + szUSER_AGENT + "\" ");
			sbInbound.append("HTTP_URI=\"" + szIsNewSession + "\" ");
			sbInbound.append("HTTP_REFERER=\"" + szHTTP_REFERER + "\" ");			
			sbInbound.append("HTTP_COOKIE=\"" + szCookieLine + "\" ");
			sbInbound.append("HTTP_METHOD=\"" + szHTTP_METHOD + "\" ");
			sbInbound.append("HTTP_TIME=\"" + szHTTP_TIME + "\" ");
			sbInbound.append("HTTP_QUERY=\"" + szHTTP_QUERY + "\" ");
			sbInbound.append( LINE_SEPARATOR );

			log("[EB_EXEC] Inbound -> "+sbInbound.toString());
			
			// Send to the recorder server (rotating over the configured ports); fall back to a file
			boolean bIsSocketSent = false;
			if(m_nLogIB2Where == 0) {
				int nPort;
				// Round-robin over the configured ports: with three ports, successive requests use
				// positions 0, 1, 2, 0. The lock keeps the read-and-advance atomic across threads.
				synchronized(torriRaGathererFilter.class) {
					if(m_nCurrentPortPosition >= m_nArrPortCount) m_nCurrentPortPosition = 0;
					nPort = m_nArrPort[m_nCurrentPortPosition++];
				}
				bIsSocketSent = torrira_http_client(sbInbound.toString(), nPort);
				
			}
			
			boolean bIsFileWrote = false;
			// The file is written whenever the socket path was not taken or failed.
			if(!bIsSocketSent) {
				bIsFileWrote = torrira_write_file(m_szWorkDir, sbInbound.toString(), szHTTP_TIME);
			}

			log("[EB_EXEC] Has IB been sent to WN server -> "+bIsSocketSent);
			log("[EB_EXEC] Has IB been written to file -> "+bIsFileWrote);
			
			bRC = true;
		}
		catch(Throwable t){
			log("[EB_EXEC] EXP : "+t.getMessage());
		}
		
		return bRC;
	}
	
	/**
	 * True means the request is not recorded. That happens for a null or empty URI, a URI matching
	 * the exclusion list, or any exception.
	 */
	private static boolean torrira_exec_isskip(String szSERVER_URL){
		
		try{
			if(szSERVER_URL == null || szSERVER_URL.length() <= 0) return true;

			if (!(ebGatherer_GetExclude(szSERVER_URL)))
			{
				return false;
			}

			return true;
		}
		catch(Throwable t){
			log("[EB_EXEC_ISSKIP] EXP : "+t.getMessage());
			return true;
		}
	}

	/**
	 * Replaces the exclusion map with the trimmed lines of the [EXCLUDE] block; if that throws,
	 * the earlier map stays.
	 */
	private static boolean ebGatherer_SetExclude(String szIniFile)
	{
		try {
			m_tmExcludeList = ebGetIniBlockList(szIniFile, "EXCLUDE", false, "");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Case-insensitive substring test of the URI against each exclusion entry. Entries shorter
	 * than two characters after trimming, such as blank lines, are ignored. For the entry .js,
	 * /app/x.JS matches, but /app/x.jsp does not: the substring is found, yet the URI ends in SP.
	 * An exception counts as a match, so the request is skipped.
	 */
	private static boolean ebGatherer_GetExclude(String szSERVER_URL)
	{
		try {
			if (m_tmExcludeList != null)
			{
				String szKey;
				Iterator itKeys = m_tmExcludeList.keySet().iterator();
				while(itKeys.hasNext())
				{
					szKey = (String)itKeys.next();

					if ( szKey.trim().length() >= 2 && szSERVER_URL.toUpperCase().indexOf(szKey.toUpperCase()) >= 0)
					{
						// Keys ending in "JS" only match script URLs, not JSP pages
						if ( szKey.toUpperCase().endsWith("JS"))
						{
							if ( szSERVER_URL.toUpperCase().endsWith("JS") || szSERVER_URL.toUpperCase().endsWith("?") ){
								log(szKey+" included in "+szSERVER_URL);
									return true;
							}
						} else {


							log(szKey+" included in "+szSERVER_URL);
							return true;
						}

					}
				}
				return false;
			}else{
				return false;
			}
		}catch (Throwable t){
			return true;
		}
	}
	

	/**
	 * Builds m_oaCookieList from the [COOKIE] block, one entry per host key in sorted order. When
	 * a host key repeats, the last line read wins.
	 */
	private static boolean ebGatherer_LogHost_Set(String szIniFile)
	{
		try {
			TreeMap tmCookieList = ebGetIniBlockList(szIniFile, "COOKIE", true, "=");

			
			m_oaCookieList = new CookieInfo[tmCookieList.size()];

			for (int ii = 0; ii < m_oaCookieList.length; ii++) {
				m_oaCookieList[ii] = new CookieInfo();
			}

			Iterator itKeys = tmCookieList.keySet().iterator();
			
			int nRow = 0;
			while(itKeys.hasNext()){
				String szKey = (String)itKeys.next();
				
				m_oaCookieList[nRow].hostheader = szKey;
				
				// Value format: GUIDName|SessionName|Domain|Expire|Path|LOGHOST
				String szValue = (String)tmCookieList.get(szKey);
				// StringTokenizer drops empty fields, so an empty field shifts later values one
				// column left: "g||d" sets SessionName to d, not Domain. Tokens past the sixth are
				// ignored.
				StringTokenizer stCookieInfo = new StringTokenizer(szValue, "|");
				
				int nColumn = 0;
				String szColumnN;
				while(stCookieInfo.hasMoreTokens())
				{
					szColumnN = stCookieInfo.nextToken();

					switch(nColumn)
	                {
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
                    	// PathLen counts bytes in the platform default charset, not characters.
                    	m_oaCookieList[nRow].PathLen = szColumnN.getBytes().length;
	                    break;
	                case 5:
	                    m_oaCookieList[nRow].LOGHOST = szColumnN;
	                    break;
	                }
					
	                nColumn++;
				}
				
				nRow++;
			}
			
			return true;
		} catch (Throwable t) {
			log("[EB_LOGHOST_SET] EXP :");
			return false;
		}
	}

	/**
	 * Returns the index of the first entry whose host equals the request host ignoring case, or
	 * -1. An exception, such as the list never having been built, also gives -1.
	 */
	private static int ebGatherer_LogHost_Get(String szSERVER_HOST)
	{
		try{
			String szHostHeader;

			for (int ii = 0; ii < m_oaCookieList.length; ii++) {
				szHostHeader = m_oaCookieList[ii].hostheader;

				if (szHostHeader != null && szHostHeader.equalsIgnoreCase(szSERVER_HOST)) return ii;
			}
			return -1;
		}
		catch(Throwable t) {
			log("[EB_LOGHOST_GET] EXP : "+t.getMessage());
			return -1;
		}
	}
    
	/**
	 * Returns the value of the first cookie whose name matches ignoring case, or an empty string.
	 * The header is split on every semicolon and every space, so a value containing a space is cut
	 * at it. Example: "a=1; CCGUID=x9" with key ccguid gives x9, and since the value is everything
	 * after the first "=", later "=" signs are kept.
	 */
	private static String torrira_getCookieVal(String szHTTP_COOKIE, String szKeyName){
		String szCookieValue = "";
		
		try{
			String szCookieKVPair = "";
			int nPos = 0;
			
			StringTokenizer stCookieValues = new StringTokenizer(szHTTP_COOKIE, "; ");
			
			while(stCookieValues.hasMoreTokens()){
				szCookieKVPair = (stCookieValues.nextToken());

				if(szCookieKVPair.toLowerCase().startsWith(szKeyName.toLowerCase()+"=")){
					nPos = szCookieKVPair.indexOf("=");
					
					szCookieValue = szCookieKVPair.substring(nPos+1);
					break;
				}
			}
		}
		catch(Throwable t){
			log("[EB_GETCOOKIEVAL] EXP :");
		}
		
		return szCookieValue;
	}

	/**
	 * Reads the raw file and returns the lines of one [section] as a sorted map, or an empty map
	 * if the file or section is missing. On a read error, the entries gathered so far are
	 * returned. The header must equal [name] exactly apart from case, with no surrounding spaces.
	 */
	private static TreeMap ebGetIniBlockList(String szIniFile, String szBlockName, boolean bIsKeyValue, String szKeyValueSeparator)
	{
		TreeMap tmBlockList = new TreeMap();
		
		try (BufferedReader brIniFile = new BufferedReader(new FileReader(szIniFile))) {
			
			String szRow = null;
			boolean bBlockFound = false;
			
			while ((szRow = brIniFile.readLine()) != null) {
				// The block ends at the next section header
				if (bBlockFound && szRow.startsWith("[") && szRow.endsWith("]"))
					break;
				if (szRow.equalsIgnoreCase("["+szBlockName+"]")) {
					bBlockFound = true;
					continue;
				}

				if (bBlockFound) {
					if (bIsKeyValue) {
						// Each line is split at the first separator, and nPos > 0 drops lines
						// without one or starting with it. Key and value are trimmed, and a
						// repeated key keeps the later value.
						int nPos = szRow.indexOf(szKeyValueSeparator);
						if(nPos > 0) {
							String szKey = szRow.substring(0, nPos);
							String szValue = szRow.substring(nPos+szKeyValueSeparator.length());

							szKey = szKey.trim();
							szValue = szValue.trim();

							tmBlockList.put(szKey, szValue);
						}
					} else {
						// In list mode each trimmed line is both key and value, so repeats
						// collapse into one entry and a blank line becomes an empty key.
						szRow = szRow.trim();
						tmBlockList.put(szRow, szRow);	
					}		
				}
			}
		} catch (Throwable t) {
			log("[EB_GETINIBLOCKLIST] EXP : "+t.getMessage());
		}
		
		return tmBlockList;
	}
	
	// GUID = timestamp(14) + hex local IP(8) + hex process id(5) + hex serial number(5)
	private static String ebGetGuidExt(String szHTTP_TIME)
	{
		String szEBGUID = "";
		
		try
		{
			// Each part is zero-padded on the left or cut to its width, so the ID is always 32
			// characters; a timestamp longer than 14 characters keeps only its first 14.
			int nMaxLen1 = 14, nMaxLen2 = 8, nMaxLen3 = 5, nMaxLen4 = 5; 

			String szTimestamp = "";
			String szHexIP = "";
			String szHexPID = "";
			String szHexSN = "";
			
			try
			{
				// A caller time of at least 14 characters is used as given; otherwise the current
				// time is taken.
				if(szHTTP_TIME != null && szHTTP_TIME.length() >= nMaxLen1) {
					szTimestamp = szHTTP_TIME;
				}else {
					szTimestamp = getTimestamp();
				}
				   
				szHexIP = getHexLocalIP();
				szHexPID = getHexPID();
				szHexSN = getHexSerialNumber();
				szTimestamp = padString(szTimestamp,'0',nMaxLen1,true,true);
				szHexIP = padString(szHexIP,'0',nMaxLen2,true,true);
				szHexPID = padString(szHexPID,'0',nMaxLen3,true,true);
				szHexSN = padString(szHexSN,'0',nMaxLen4,true,true);
			    
				szEBGUID = szTimestamp + szHexIP + szHexPID + szHexSN;
			}
			catch(Throwable t)
			{
				log("[EB_GETGUIDEXT] EXP : "+t.getMessage());
				szEBGUID = "00000000000000000000000000000000";
			}
		}
		catch(Throwable t)
		{
		}
		
		return szEBGUID;
	}
	
	/**
	 * Current local time as 14 digits in yyyyMMddHHmmss form, so padString leaves it unchanged; on
	 * failure a fixed string of 14 zeros is returned.
	 */
	public static String getTimestamp(){
		String szYMDHMS = "";
		
		int nMaxLen = 14;
		
		try{
			try{
				Date oD = new Date();
				
				SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMddHHmmss");
				szYMDHMS = oSDF.format(oD);
				
				szYMDHMS = padString(szYMDHMS,'0',nMaxLen,true,true);
			}catch(Throwable t){
				log("[EB_GETTIMESTAMP] EXP : "+t.getMessage());
				szYMDHMS = "00000000000000";
			}
		}catch(Throwable t){
		}
		
		return szYMDHMS;
	}
	
	/**
	 * Parses a yyyyMMddHHmmss string and formats it as day, date and time with English names plus
	 * a GMT suffix, the form used for cookie expiry. A string that does not parse yields a fixed
	 * fallback expiry.
	 */
	public static String transTimestamp2GMT(String szTimestamp){
		String szGMT = "";
		
		try{
			try{
				SimpleDateFormat oSDF1 = new SimpleDateFormat("yyyyMMddHHmmss");
				Date oD = oSDF1.parse(szTimestamp);
				SimpleDateFormat oSDF2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US); 
				szGMT = oSDF2.format(oD);
				szGMT += " GMT";
			}catch(Throwable t){
				log("[EB_TRANSTIMESTAMP2GMT] EXP : "+t.getMessage());
				szGMT = "Sat, 1 Jan 2050 00:00:00 GMT";
			}
		}catch(Throwable t){
		}
		
		return szGMT;	
	}
	
	private static String getHexLocalIP()
	{
		String szHexIP = "";
		
		StringBuffer sbHexIP = null;
		
		int nMaxLen1 = 2, nMaxLen2 = 8; 
		
		try
		{
			try
			{
				sbHexIP = new StringBuffer();
				
			    InetAddress iaLocalHost = InetAddress.getLocalHost();
			    byte[] baLocalHost = iaLocalHost.getAddress();
			        
			    for(int i=0;i< baLocalHost.length;i++){
			    	szHexIP = Integer.toHexString(baLocalHost[i] & 0xff);
			  	  	szHexIP = padString(szHexIP,'0',nMaxLen1,true,true);
			  	  	sbHexIP.append(szHexIP);
			    }
			}
			catch(Throwable t)
			{
				log("[EB_GETHEXLOCALIP] EXP : "+t.getMessage());
				sbHexIP = new StringBuffer("7f000001");
			}
		}
		catch(Throwable t)
		{
		}
		  
		szHexIP = sbHexIP.toString();
		szHexIP = padString(szHexIP,'0',nMaxLen2,true,true);
		    
		    
		return szHexIP;
	}
	/**
	 * Hex of the per-load random number, raised to at least 101 and padded to five digits: 9999
	 * gives 0270f, and anything below 101 gives 00065.
	 */
	private static String getHexPID()
	{
	    int nMaxLen = 5;
	    
		String szHexPID = "";
		
		try
		{
			try
			{
				szHexPID = Integer.toHexString(m_nProcessID<101?101:m_nProcessID);
				szHexPID = padString(szHexPID,'0',nMaxLen,true,true);
			}
			catch(Throwable t)
			{
				log("[EB_GETHEXPID] EXP : "+t.getMessage());
				szHexPID = "00065";
			}
		}
		catch(Throwable t)
		{
		}

		return szHexPID;
	}
	
	/**
	 * Synchronized so each caller gets a distinct value. It counts from 0 to 0xFFFFF and then
	 * wraps to 0, so the hex form never exceeds five digits; 26 gives 0001a.
	 */
	private static synchronized String getHexSerialNumber()
	{
	    int nMaxLen = 5;
		
		String szHexSN = "";
		
		try
		{
			try
			{
				if( m_nSerialNumber > 0xFFFFF ) m_nSerialNumber = 0;
				szHexSN = Integer.toHexString(m_nSerialNumber++);
				szHexSN = padString(szHexSN,'0',nMaxLen,true,true);
			}
			catch(Throwable t)
			{
				log("[EB_GETHEXSERIALNUMBER] EXP : "+t.getMessage());
				szHexSN = "00000";
			}
		}
		catch(Throwable t)
		{
		}
	    
		return szHexSN;
	}
	
    /**
     * Pads with cPadded up to nMaxLen on the left or right, then optionally keeps only the first
     * nMaxLen characters. Length is measured in platform-charset bytes, so multibyte text gets
     * fewer pad characters. Examples: "1a" padded left to 5 gives 0001a, and "abcdef" truncated to
     * 4 gives abcd. An empty source becomes nMaxLen pad characters, and an nMaxLen of zero or less
     * returns the source unchanged.
     */
    private static String padString(String szSrc, char cPadded, int nMaxLen, boolean bPadLeft, boolean bTruncate) {
        String szRC = szSrc;

        try {
            try {
                if (cPadded < 0 || cPadded > 255 || nMaxLen <= 0)
                    return szRC;

                if (szSrc == null || szSrc.length() <= 0) {
                    for (int i = 0; i < nMaxLen; i++) {
                        szRC = szRC + cPadded;
                    }

                    return szRC;
                }

                int nCount = nMaxLen - szSrc.getBytes().length;
                for (int i = 0; i < nCount; i++) {
                    szRC = bPadLeft ? cPadded + szRC : szRC + cPadded;
                }

                szRC = bTruncate ? szRC.substring(0, nMaxLen) : szRC;
            }
            catch (Throwable t) {
                log("[EB_PADSTRING] EXP : " + t.getMessage());
                szRC = szSrc;
            }
        }
        catch (Throwable t) {
        }

        return szRC;
    }

	/**
	 * Writes only when debug is on, at DEBUG2 level, through the static logger configured in
	 * torrira_init.
	 */
	public static void log(String szErrMsg)
	{
		try{
			if(m_bDebug){
				torriRaLogger.Log(torriRaLogger.DEBUG2, false, szErrMsg);
			}
		}catch(Throwable t){
			log("[EB_LOG] EXP : "+t.getMessage());
		}
	}
	
	/**
	 * Opens a new connection per record to the configured server, waiting up to 3000 ms to
	 * connect. It writes the record in the platform default charset and closes without reading a
	 * reply. Returns true once the write and flush succeed, and false on any failure to resolve,
	 * connect or write.
	 */
	private static boolean torrira_http_client(String szInbound, int nPort){
		InetAddress ia = null;
		SocketAddress sa = null;
		Socket s = null;
		OutputStream os = null;
		try{
			int nTimeout = 3000;
			ia = InetAddress.getByName(m_szServer);
			sa = new InetSocketAddress(ia,nPort);
			s = new Socket();
			s.connect(sa, nTimeout);
			os = s.getOutputStream();
			os.write(szInbound.getBytes());
			os.flush();
		}catch(Throwable t){
			return false;
		}finally{
			try{ os.close(); }catch(Throwable t){}
			try{ s.close(); }catch(Throwable t){}
		}
		
		return true;
	}		   


	/**
	 * Returns field number intSeq, counting from 1, of strln split on strSep. It returns an empty
	 * string when the input or separator is empty or there are fewer fields. Example:
	 * "/a/b/c.html" split on "/" has fields "", a, b and c.html, so intSeq 3 gives b and 5 gives
	 * "".
	 */
	public static String getDelimitData(String strln,String strSep, int intSeq){
		int intSep = 0;
		int intIdx = 0;
		String strtemp = "";
		String strRet  = "";
	
		if(strln == null || strln.equals("")){
			return "";
		}
		if(strSep == null || strSep.equals("")){
			return "";
		}
		try{
			strtemp = strln;
			while((intIdx = strtemp.indexOf(strSep, 0)) >= 0){
				intSep++;
				if(intSep == intSeq){
					strRet = strtemp.substring(0, intIdx);
					return strRet;
				}
				strtemp = strtemp.substring(intIdx + strSep.length(), strtemp.length());
			}
			intSep++;
			if(intSep == intSeq) return strtemp;
			else if(intSep < intSeq) return "";
			else return "";
		}catch(Exception e){
			System.out.println("getDelimitData Error : " + e);
			return "";
		}
	}


	/**
	 * Creates, one level at a time, folders named by the URL's path segments between the leading
	 * slash and the last segment, and returns them joined with the file separator. For /a/b/c.html
	 * the counting loop stops at i = 5, so j runs over 2 and 3, making a and then a/b, and the
	 * method returns a/b plus a trailing separator. Paths are relative to the process working
	 * directory, and an empty segment such as // ends the scan early.
	 */
	private static String torrira_util_makedir(String dir, String url)
	{
				int i = 2;
		String data;
		File objFile;
		String fullpath = "";

		try
		{
			fullpath = "";

			while(true)
			{
				data = getDelimitData(url,"/",i);
				if( data.length() == 0 ) {
					break;
				}

				i++;
			}

			for(int j=2; j<i-1; j++)
			{			
				
				fullpath += getDelimitData(url,"/",j) + FILE_SEPARATOR;
				
				objFile = new File(fullpath);

				try {
					objFile.mkdir(); 
				} catch (Exception e)
				{
				}	

				System.out.println(fullpath);
			}			
		}
		catch(Exception e_makedir)
		{
			System.out.println(e_makedir);
		}
		return fullpath;
	}

	/**
	 * Returns the last segment before the first empty one: /a/b/c.html gives c.html, and /a/b/
	 * gives b.
	 */
	private static String util_get_filename(String url)
	{
		int i = 2;
		String data = "";

		try
		{
			while(true)
			{
				data = getDelimitData(url,"/",i);
				if( data.length() == 0 )
				{
					i= i-1;

					data = getDelimitData(url,"/",i);
					break;
				}

				i++;
			}			
		}
		catch(Exception e_makedir)
		{
			System.out.println(e_makedir);
		}
		return data;
	}

	/**
	 * Writes one record to its own .html file under szWorkDir and the folders made from the URL.
	 * The name joins the ID, search ID, address, time and last URL segment with underscores, and
	 * an existing file is overwritten.
	 */
	private static boolean torrira_write_file_ext(String szWorkDir, String szInbound, String szHTTP_TIME, String szGUID, String szSearchID, String szIP, String szUrl){
		boolean bRC = false;
		File f = null;
		BufferedWriter bw = null;

        try{


		    String fullpath = torrira_util_makedir(szWorkDir, szUrl);
			String szFileName = szWorkDir 
				+ FILE_SEPARATOR           
				+ fullpath

				+ szGUID
				+ "_"          
				+ szSearchID
				+ "_"          
				+ szIP
				+ "_"          
				+ szHTTP_TIME
				+ "_"          
				+ util_get_filename(szUrl)
				+ ".html";
		


			f = new File(szFileName);

			if ( (new File(szFileName).exists() && !new File(szFileName).isDirectory()) || f.createNewFile() ){

				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false), m_szFileWriteEncode));
				bw.write(szInbound);
				bw.flush();
				bw.close();

				bRC = true;
			}

		}
		catch(Throwable t){
			log("[EB_WRITE_FILE] EXP : "+t.getMessage());
			bRC = false;
		}finally{
			try{ bw.close(); }catch(Throwable t){}
		}
		
		return bRC;
	}
		
	/**
	 * Synchronized so records from concurrent requests are appended whole to the shared file. A
	 * 14-digit time keeps its first 10 digits, so every record within one hour lands in the same
	 * file under WORKDIR. The file is created when missing and opened in append mode.
	 */
	private static synchronized boolean torrira_write_file(String szWorkDir, String szInbound, String szHTTP_TIME){
		boolean bRC = false;
		File f = null;
		BufferedWriter bw = null;
		
		try{
			// One file per hour: yyyyMMddHH + "0000.log"
			String szFileName = szWorkDir 
				+ FILE_SEPARATOR
				+ (szHTTP_TIME.length() > 10 ? szHTTP_TIME.subSequence(0, 10) : szHTTP_TIME)
				+ "0000"
				+ ".log";

			f = new File(szFileName);
			
			
			if ( (new File(szFileName).exists() && !new File(szFileName).isDirectory()) || f.createNewFile() ){

				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), m_szFileWriteEncode));
				bw.write(szInbound);
				bw.flush();
				bw.close();

				bRC = true;
		
			}
		}
		catch(Throwable t){
			log("[EB_WRITE_FILE] EXP : "+t.getMessage());
			bRC = false;
		}finally{
			try{ bw.close(); }catch(Throwable t){}
		}
		
		return bRC;
	}
		
	/**
	 * Loads the config only if the file exists. The port printed is the first array entry, which a
	 * successful load always creates.
	 */
	private void initFilter() {
		try {
			if (new File(m_szIniFileName).exists()) {
				m_bIsIniLoaded = torrira_init(m_szIniFileName);
				
				if (m_bIsIniLoaded) {
					System.out.println("[TORRIRA] Initiate torriRa-Filter successfully -> "+m_szIniFileName);
					System.out.println("[TORRIRA] Inbound Storage ( 0 : server, 1 : file ) -> "+m_nLogIB2Where);
					System.out.println("[TORRIRA] WebNibbler Server ( Port ) -> "+m_szServer+" ("+m_nArrPort[0]+")");
					System.out.println("[TORRIRA] Inbound Folder -> "+m_szWorkDir);
					System.out.println("[TORRIRA] Log/Debug Folder -> "+(m_bDebug?m_szLogDir:"N/A"));
				} else {
					System.out.println("[TORRIRA] Initiate torriRa-Filter failed -> "+m_szIniFileName);
				}
			} else {
				System.out.println("[TORRIRA] The torriRa initiation file doesn't exist -> "+m_szIniFileName);
			}
		} catch (Throwable t) {
			System.out.println("[TORRIRA] Initiate torriRa-Filter failed with exception : ");
			t.printStackTrace();
		}
	}

	/**
	 * Reads the config path and the debug switch from the filter's init parameters; debug is on
	 * only for the value "on", ignoring case and surrounding spaces. The loaded flag is static, so
	 * after the first success later instances skip loading. A failed load leaves the flag false,
	 * so a later init tries again.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

		String szIniFile = "";
		String szDebug = "";

		System.out.println("[TORRIRA] web.xml : init -> " + filterConfig.getFilterName());
		
		m_servletContext = filterConfig.getServletContext();
		
		synchronized (this) {
			if (m_servletContext != null && !m_bIsIniLoaded) {
				try {
					szIniFile = filterConfig.getInitParameter("config");
					szIniFile = (szIniFile==null?"":szIniFile);
					szDebug = filterConfig.getInitParameter("debug");
					szDebug = (szDebug!=null && szDebug.trim().equalsIgnoreCase("on")?"on":"off");
					
					System.out.println("[TORRIRA] web.xml : config -> "+szIniFile);
					System.out.println("[TORRIRA] web.xml : debug -> "+szDebug);
					
					m_szIniFileName = szIniFile;
					m_bDebug = szDebug.equalsIgnoreCase("on");

					initFilter();
				} catch(Throwable t) {
					System.out.println("[TORRIRA] web.xml : Error!!!");
				}
			}
		}
		
		m_servletContext.log("torriRa-Filter '"+ filterConfig.getFilterName() + "' has been initialized.");
	}

	/**
	 * Screens each request in order: settings loaded, a User-Agent of at least three characters,
	 * GET or POST, a URI not excluded, a timestamp and a server name. A request failing any check
	 * is passed on unrecorded; otherwise it is recorded first and then passed on.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		
		servletRequest.getCharacterEncoding();
		servletResponse.getCharacterEncoding();

		HttpServletRequest req = (HttpServletRequest)servletRequest;
		HttpServletResponse res = (HttpServletResponse)servletResponse;

		

		String szUSER_AGENT = "";
		String szHTTP_METHOD = "";
		String szRequestURI = "";
		String szHTTP_QUERY = "";
		String szSERVER_HOST = "";
		String szHTTP_TIME = "";
		String szHTTP_REFERER = "";
		String szHTTP_COOKIE = "";
		String szREMOTE_ADDR = "";
		String szHTTP_STATUS = "";
		String szHTML_TITLE = "";

		szRequestURI = req.getRequestURI();

		// Every request, GET included, is recorded (and its ID cookies added) before it is passed
		// down the chain, so that the cookies go out before the page commits the response
		boolean bisdofilter_first = false;

		try {
			szHTTP_METHOD = req.getMethod();
		


			if(szHTTP_METHOD == null || szHTTP_METHOD.length() <= 0) {
				szHTTP_METHOD = "";
			}


			if (!m_bIsIniLoaded) {
				log("[EB_DOFILTER] EB ini hasn't been loaded (skip req)");
				filterChain.doFilter(servletRequest, servletResponse); 
				return;
			}
		

			// With the flag false this call never runs, so each return path below calls the chain
			// itself.
			if (bisdofilter_first) { 
				filterChain.doFilter(servletRequest, servletResponse);
			}

			szUSER_AGENT = req.getHeader("user-agent");
	
			if (szUSER_AGENT==null || szUSER_AGENT.length()<3) {
				log("[EB_DOFILTER] User-Agent is invalid (robot, skip req) -> "+szUSER_AGENT);
				if (!bisdofilter_first) {
					filterChain.doFilter(servletRequest, servletResponse); 
				}
				return;
			}
			
			if (!szHTTP_METHOD.equalsIgnoreCase("GET") && !szHTTP_METHOD.equalsIgnoreCase("POST")) {
				log("[EB_DOFILTER] Http-Method is invalid (GET/POST only, skip req) -> "+szHTTP_METHOD);
				if (!bisdofilter_first) {
					filterChain.doFilter(servletRequest, servletResponse);
				}
				return;
			}
		
			if (torrira_exec_isskip(szRequestURI)) {
				if (!bisdofilter_first) {
					filterChain.doFilter(servletRequest, servletResponse);
				}
				return;
			}
			
			szHTTP_QUERY = req.getQueryString();

			szHTTP_TIME = getTimestamp();
			if(szHTTP_TIME == null || szHTTP_TIME.length() <= 0) {
				log("[EB_DOFILTER] Get timestamp failed (skip req) -> "+szHTTP_TIME);
				if (!bisdofilter_first) {
					filterChain.doFilter(servletRequest, servletResponse); 
				}
				return;
			}

			szSERVER_HOST = req.getServerName();
			if(szSERVER_HOST == null || szSERVER_HOST.length() <= 0) {
				log("[EB_DOFILTER] Server-Host is invalid (skip req) -> "+szSERVER_HOST);
				if (!bisdofilter_first) {
					filterChain.doFilter(servletRequest, servletResponse);
				}
				return;
			}

			szHTTP_REFERER = req.getHeader("referer");
			if(szHTTP_REFERER == null || szHTTP_REFERER.length() <= 0) {
				szHTTP_REFERER = "";
			}
			
			szHTTP_COOKIE = req.getHeader("cookie");
			if(szHTTP_COOKIE == null || szHTTP_COOKIE.length() <= 0) {
				szHTTP_COOKIE = "";
			}

			// A value from the client-address header is used only when it is longer than two
			// characters; otherwise the container's remote address is used.
			if (m_szIPHeader.length() > 1) {
				szREMOTE_ADDR = req.getHeader(m_szIPHeader); 	
			}

			if (szREMOTE_ADDR == null || szREMOTE_ADDR.length() <= 2) {
				szREMOTE_ADDR = req.getRemoteAddr();
			}
			
			log("[EB_DOFILTER] Valid request (check it further)");

			torrira_exec_ext(req, res, szHTTP_TIME, szSERVER_HOST, szRequestURI, szHTTP_QUERY, szHTTP_REFERER, szHTTP_COOKIE, szREMOTE_ADDR, szUSER_AGENT, szHTTP_METHOD, szHTTP_STATUS, szHTML_TITLE);

		}
		catch(Throwable t){
			log("[EB_DOFILTER] EXP : "+t.getMessage());
			// The exception is logged and rethrown, so the chain is not called after it for this
			// request.
			throw t;
		}
		
		// Both branches pass the request on; an empty URI only adds a log line.
		if(szRequestURI != null && szRequestURI.length() > 0){
			if (!bisdofilter_first) {
				filterChain.doFilter(servletRequest, servletResponse);
			}
			
		}else{
			log("[EB_DOFILTER] Request-URI is invalid (internal RD, skip req) -> "+szRequestURI);
			if (!bisdofilter_first) {
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
	}

	public void destroy() {
	}

	/**
	 * Stores the config and runs init with it, dropping any error.
	 */
	public void setFilterConfig(FilterConfig oFilterConfig) {
		synchronized (this) {
			try {
				m_filterConfig = oFilterConfig;
				init(m_filterConfig);
			} catch (Throwable e) {}
		}
	}

 	/**
 	 * Returns the config stored by setFilterConfig; init alone does not set it, so this is null
 	 * until setFilterConfig is called.
 	 */
 	public FilterConfig getFilterConfig() {
 		return (m_filterConfig);
 	}
 
	/**
	 * Guesses whether bytes are UTF-8 by checking adjacent pairs. A continuation byte (10xxxxxx)
	 * after a lead byte (11xxxxxx) counts as good; a continuation after an ASCII byte, or a lead
	 * byte followed by a non-continuation, counts as bad. A continuation after a continuation
	 * counts as neither. The result is true only when good outnumbers bad: C3 A9 gives one good
	 * and true, while pure ASCII or fewer than two bytes give false.
	 */
	private boolean isUTF8Stream(byte[] baStream) {
		try {
			int count_good_utf = 0;
			int count_bad_utf = 0;
			byte current_byte = 0;
			byte previous_byte = 0;

			for (int i=1; i<baStream.length; i++) {
				current_byte = baStream[i];
				previous_byte = baStream[i-1];
				
				if ((current_byte&0xC0)==0x80) {
					if ((previous_byte&0xC0)==0xC0) {
						count_good_utf++;					
					} else if ((previous_byte&0x80)==0) {
						count_bad_utf++;
					}
				} else {
					if ((previous_byte&0xC0)==0xC0) {
						count_bad_utf++;					
					}
				}
			}
			
			if (count_good_utf>count_bad_utf) return true;

			return false; 

		} catch (Throwable t) {
			return false;
		}
	}
	 
	/**
	 * Same pair test applied to the string's bytes in the platform default charset.
	 */
	private boolean isUTF8Stream(String szStream) {
		try {
			int count_good_utf = 0;
			int count_bad_utf = 0;
			byte current_byte = 0;
			byte previous_byte = 0;
			byte[] baStream = szStream.getBytes();

			for (int i=1; i<baStream.length; i++) {
				current_byte = baStream[i];
				previous_byte = baStream[i-1];
				
				if ((current_byte&0xC0)==0x80) {
					if ((previous_byte&0xC0)==0xC0) {
						count_good_utf++;					
					} else if ((previous_byte&0x80)==0) {
						count_bad_utf++;
					}
				} else {
					if ((previous_byte&0xC0)==0xC0) {
						count_bad_utf++;					
					}
				}
			}
			
			if (count_good_utf>count_bad_utf) return true;

			return false; 

		} catch (Throwable t) {
			return false;
		}
	}
}
