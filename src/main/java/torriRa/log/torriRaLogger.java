/*
 * Formats log entries and sends them either to the console or to a daily file, with all settings
 * held in public static fields. Every Log overload takes the same path. It drops the entry if its
 * level is above nLogLevel, then builds the line from the getCurrentTime stamp, the level label, a
 * tag naming the caller (which some overloads omit) and the message or name/value text, ending
 * with a line separator. Finally it either appends the line through writeLogToFile or prints it.
 * Each overload does all of this while holding m_oLock. Levels index m_strLevel, so callers must
 * pass 0 to 5.
 */
package torriRa.log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class torriRaLogger {
	/**
	 * Indexed by the level constants. Labels are padded to five characters so messages line up,
	 * and DEBUG2 prints as "DEBUG", so the two debug levels look the same in output.
	 */
	private static final String []m_strLevel = {"FATAL", "ERROR", "WARN ", "INFO ", "DEBUG", "DEBUG"};
	private static final String EB_ENCODING = "UTF-8";
	/**
	 * Never reassigned. Every Log overload holds it, so output lines
	 * and file appends from different threads do not interleave.
	 */
	private static Integer m_oLock = new Integer(0);
	/**
	 * Placed between strLogFolder and the file name in writeLogToFile.
	 */
	public static final String SP = System.getProperty("file.separator");
	/**
	 * Holds the platform line separator, whatever the name says. It ends every entry and starts
	 * each stack frame line.
	 */
	public static final String CRLF = System.getProperty("line.separator");
	/**
	 * The 19 spaces match the 13-character time stamp (with its trailing space), the 5-character
	 * level label and the space after it, so stack frames from getStackTrace start under the
	 * message text.
	 */
	public static final String PADDING = (new StringBuffer(CRLF)).append("                   ").toString();
	
	/**
	 * Lower numbers are more severe, and an entry is kept only when its level is at most
	 * nLogLevel. On the console, FATAL and ERROR go to standard error and the rest go to standard
	 * output.
	 */
	public static final int FATAL = 0;
	public static final int ERROR = 1;
	public static final int WARN  = 2;
	public static final int INFO  = 3;
	public static final int DEBUG = 4;
	public static final int DEBUG2 = 5;
	
	/**
	 * These four fields are read on every call, so a change applies to the next entry. While this
	 * is false, entries go to the console and no file is touched.
	 */
	public static boolean bLogToFile = false;
	/**
	 * The default of DEBUG drops DEBUG2 entries. Setting WARN (2) keeps FATAL, ERROR and WARN and
	 * drops INFO (3) and both debug levels.
	 */
	public static int nLogLevel = DEBUG;
	/**
	 * Defaults to the JVM's working directory. With strFilePrefix "app_", each day's entries go to
	 * the folder, then SP, then app_ followed by the yyyyMMdd date and ".log".
	 */
	public static String strLogFolder = System.getProperty("user.dir");
	public static String strFilePrefix = "";
	
	/**
	 * Writes "time LEVEL [caller] message". When bShowMethodName is false, the bracketed caller is
	 * left out, giving "time LEVEL message".
	 */
	public static void Log(int nLevel, boolean bShowMethodName, String strMsg) {
		synchronized(m_oLock) {
			// Checked before any formatting or stack walk, so filtered entries cost only the lock.
			// nLevel must be 0 to 5: a negative value passes this check and m_strLevel then throws
			// ArrayIndexOutOfBoundsException.
			if(nLevel>nLogLevel)
				return;
			
			// One Date serves both the time stamp and the file name, so an entry's time and its
			// daily file always come from the same moment.
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(bShowMethodName) {
				sb.append("[");
				// Element 0 of the new exception's stack trace is this Log method, so element 1 is
				// the method that called Log, and that name is printed.
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strMsg);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				// ERROR is 1, so only FATAL and ERROR reach System.err. When logging to a file,
				// all levels go to the same file.
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}

	/**
	 * The tag depends on strTitle: null or empty gives "[caller] ", one element gives "[a/caller]
	 * ", and two or more give "[a/b/caller] ". Elements past the second are ignored.
	 */
	public static void Log(int nLevel, String []strTitle, String strMsg) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strMsg);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}

	/**
	 * Writes "time LEVEL [caller] name = value" and always shows the caller. The long and String
	 * overloads that follow differ only in the value type.
	 */
	public static void Log(int nLevel, String strVar, int nValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar);
			sb.append(" = ");
			sb.append(nValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String strVar, long lnValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar);
			sb.append(" = ");
			sb.append(lnValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String strVar, String strValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar);
			sb.append(" = ");
			sb.append(strValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	/**
	 * Appends the first pair and then the second pair, each as name, " = ", value, after the
	 * caller tag. The next three overloads swap String and int for either value.
	 */
	public static void Log(int nLevel, String strVar1, String strValue1, String strVar2, String strValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(strValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(strValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}


	public static void Log(int nLevel, String strVar1, String strValue1, String strVar2, int nValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(strValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(nValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String strVar1, int nValue1, String strVar2, String strValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(nValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(strValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String strVar1, int nValue1, String strVar2, int nValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" [");
			sb.append((new Exception()).getStackTrace()[1].getMethodName());
			sb.append("] ");
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(nValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(nValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	/**
	 * Uses the same title-to-tag rules as the strTitle message overload, followed by "name =
	 * value". The overloads from here to the Throwable one combine a title array with the value
	 * forms above.
	 */
	public static void Log(int nLevel, String []strTitle, String strVar, int nValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar);
			sb.append(" = ");
			sb.append(nValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar, long lnValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar);
			sb.append(" = ");
			sb.append(lnValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar, String strValue) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar);
			sb.append(" = ");
			sb.append(strValue);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar1, String strValue1, String strVar2, String strValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(strValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(strValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar1, String strValue1, String strVar2, int nValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(strValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(nValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar1, int nValue1, String strVar2, String strValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(nValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(strValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	public static void Log(int nLevel, String []strTitle, String strVar1, int nValue1, String strVar2, int nValue2) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			if(strTitle==null || strTitle.length==0) {
				sb.append("[");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else if(strTitle.length==1) {	
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			} else {
				sb.append("[");
				sb.append(strTitle[0]);
				sb.append("/");
				sb.append(strTitle[1]);
				sb.append("/");
				sb.append((new Exception()).getStackTrace()[1].getMethodName());
				sb.append("] ");
			}
			sb.append(strVar1);
			sb.append(" = ");
			sb.append(nValue1);
			sb.append(strVar2);
			sb.append(" = ");
			sb.append(nValue2);
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	
	/**
	 * Writes the throwable's toString, then one indented "at ..." line per stack frame. No caller
	 * tag is added.
	 */
	public static void Log(int nLevel, Throwable t) {
		synchronized(m_oLock) {
			if(nLevel>nLogLevel)
				return;
			
			Date dt = new Date();
			StringBuffer sb = new StringBuffer(getCurrentTime(dt));
			sb.append(m_strLevel[nLevel]);
			sb.append(" ");
			// t must not be null, because getStackTrace starts with e.toString().
			sb.append(getStackTrace(t));
			sb.append(CRLF);
			String strOutput = sb.toString();
			
			if(bLogToFile)
				writeLogToFile(dt, strOutput);
			else {
				if(nLevel > ERROR)
					System.out.print(strOutput);
				else
					System.err.print(strOutput);
			}
		}
	}
	
	/**
	 * Stamps only the time of day, since the date is part of the file name. A new SimpleDateFormat
	 * is built on each call, and every caller already holds m_oLock.
	 */
	private static String getCurrentTime(Date dt) {
		// The trailing space in the pattern separates the time from the level label, giving for
		// example "14:03:07.125 INFO  started".
		SimpleDateFormat oSDF = new SimpleDateFormat("HH:mm:ss.SSS ");
		return oSDF.format(dt);
	}
	
	private static void writeLogToFile(Date dt, String strOutput) {
		// Formats the entry's own Date in the default time zone, so entries move to a new file
		// when that date changes.
		SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMdd");
		
		String szYMD = oSDF.format(dt);
		// String.valueOf turns a null folder into the text "null" rather than throwing.
		// strFilePrefix is appended as it is.
		String szFile = (new StringBuffer(String.valueOf(strLogFolder))).append(SP).append(strFilePrefix).append(szYMD).append(".log").toString();
		// Opens the file in append mode, encodes the entry as UTF-8 and closes the file through
		// try-with-resources, so no handle stays open between calls. Any failure to open or write
		// is caught and ignored, so that entry is lost and the caller sees no error.
		try(BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(szFile, true), EB_ENCODING))) {
			bw.write(strOutput);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Builds the text the Throwable overload logs: e.toString(), then PADDING, "at " and the frame
	 * for each element of e's own stack trace. Frames of causes are not added.
	 */
	private static String getStackTrace(Throwable e) {
		StringBuffer sbMsg = new StringBuffer(e.toString());
		StackTraceElement []ste = e.getStackTrace();
		for(int i=0; i<ste.length; i++) {
			sbMsg.append(PADDING);
			sbMsg.append("at ");
			sbMsg.append(ste[i].toString());
		}
		return sbMsg.toString();
	}
	
	/**
	 * Keeps the text before the second dot: "1.8.0_292" gives "1.8", which parses to 1.8f. A
	 * version with fewer than two dots, such as "17", is kept whole.
	 */
	public static float getJVMVersion() {
		String strVersion = System.getProperty("java.version");
		// The inner indexOf finds the first dot, and the outer search starts one past it. With no
		// dot, the inner -1 becomes 0 and the outer search also returns -1.
		int nPos = strVersion.indexOf(".", strVersion.indexOf(".") + 1);
	    strVersion = (nPos < 0) ? strVersion : strVersion.substring(0, nPos);
	    // "11.0.2" keeps "11.0" and returns 11.0f. A kept text that is not a plain number makes
	    // Float.parseFloat throw NumberFormatException.
	    return Float.parseFloat(strVersion);
	}
}
