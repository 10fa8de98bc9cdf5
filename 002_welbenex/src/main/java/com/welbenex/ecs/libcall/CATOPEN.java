/*
 * Opens a message catalog file, parses it into numbered message sets and registers it in a static
 * table under a newly assigned number, which it returns. The return value is 0 when no file was
 * found. Candidate names are built from the catalog name, the user.language and user.region
 * properties and a list of code page suffixes. Each name is tried in turn as a URL, a file, a
 * class loader resource and a system resource. The static registry is shared with CATCLOSE through
 * closeCatalog and with readers through getCatalog. Catalog holds sets by number, and Messages
 * holds message texts and expands parameter markers.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

public class CATOPEN implements ICallTarget {
	// MPE locale codepages
	private static final Hashtable<String, String[]> mpeCodePages = new Hashtable<String, String[]>();
	static private final String[] defaultCodepage;
	static {
		mpeCodePages.put("en_US", new String[] {"001", "000"});
		mpeCodePages.put("en", new String[] {"001", "000"});
		mpeCodePages.put("en_UK", new String[] {"005", "000"});
		mpeCodePages.put("en", new String[] {"005", "000"});
		mpeCodePages.put("fr_CA", new String[] {"002", "007", "000"});
		mpeCodePages.put("fr_FR", new String[] {"007", "000"});
		mpeCodePages.put("fr", new String[] {"007", "000"});
		mpeCodePages.put("da_DK", new String[] {"003", "000"});
		mpeCodePages.put("da", new String[] {"003", "000"});
		mpeCodePages.put("nl_NL", new String[] {"004", "000"});
		mpeCodePages.put("nl", new String[] {"004", "000"});
		mpeCodePages.put("fi_FI", new String[] {"006", "000"});
		mpeCodePages.put("de_DE", new String[] {"008", "000"});
		mpeCodePages.put("de", new String[] {"008", "000"});
		mpeCodePages.put("it_IT", new String[] {"009", "000"});
		mpeCodePages.put("it", new String[] {"009", "000"});
		mpeCodePages.put("no_NO", new String[] {"010", "000"});
		mpeCodePages.put("no", new String[] {"010", "000"});
		mpeCodePages.put("pt_PT", new String[] {"011", "000"});
		mpeCodePages.put("pt", new String[] {"011", "000"});
		mpeCodePages.put("es_ES", new String[] {"012", "000"});
		mpeCodePages.put("es", new String[] {"012", "000"});
		mpeCodePages.put("sv_SE", new String[] {"013", "000"});
		mpeCodePages.put("sv", new String[] {"013", "000"});
		mpeCodePages.put("is_IS", new String[] {"014", "000"});
		mpeCodePages.put("is", new String[] {"014", "000"});
		mpeCodePages.put("ja_JA", new String[] {"221", "041", "000"});
		mpeCodePages.put("ja", new String[] {"221", "041", "000"});
		mpeCodePages.put("ar_SA", new String[] {"051", "000"});
		mpeCodePages.put("ar", new String[] {"051", "000"});
		mpeCodePages.put("ar_EG", new String[] {"052", "000"});
		mpeCodePages.put("el_GR", new String[] {"061", "000"});
		mpeCodePages.put("el", new String[] {"061", "000"});
		mpeCodePages.put("tr_TR", new String[] {"081", "000"});
		mpeCodePages.put("tr", new String[] {"081", "000"});
		mpeCodePages.put("zh_CN", new String[] {"201", "000"});
		mpeCodePages.put("zh_TW", new String[] {"211", "000"});
		mpeCodePages.put("zh", new String[] {"211", "000"});
		mpeCodePages.put("ko_KR", new String[] {"231", "000"});
		mpeCodePages.put("ko", new String[] {"231", "000"});
		defaultCodepage = new String[] {"000"};
	}
	/**
	 * Tries the exact lang_region first, then the language alone, then falls back to {"000"}, so
	 * the result is never null. Example: fr_CA gives {002, 007, 000}, fr_BE falls back to fr and
	 * gives {007, 000}, and an unknown xx_YY gives {000}.
	 */
	private static final String[] mpeCodePage(String lang, String region) {
		String[] result = null;
		if (lang == null)
			lang = "en";
		if (region == null)
			region = "US";
		result = mpeCodePages.get(lang + "_" + region);
		if (result == null)
			result = mpeCodePages.get(lang);
		if (result == null)
			result = defaultCodepage;
		return result;
	}

	// Statuses
	public static final int		STATUS_SUCCESS = 0;
	public static final int		STATUS_COULD_NOT_OPEN = 1;
	public static final int		STATUS_COULD_NOT_ACCESS = 2;
	public static final int		STATUS_FILE_FORMAT_ERROR = 3;
	public static final int		STATUS_INTERNAL_ERROR = 100;

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		if (params == null)
			return null;
		String catName = null;
		int		status = STATUS_SUCCESS;
		int		catnoMppReturnValue = 0;
		if (params != null && params.length >= 1 && params[0] != null)
			catName = ((IDatatype)params[0]).toText().trim();
		if (catName != null) {
			Hashtable ht = null;			
			String lang = null;
			String region = null;
			try {
				lang = System.getProperty("user.language");
				region = System.getProperty("user.region");
			} catch (Throwable t) {
				// Ignore
			}
			if (lang == null)
				lang = "en";
			if (region == null)
				region = "US";
			InputStream is = null;
			is = getInputStream(catName + "_" + lang + "_" + region + ".properties");
			if (is == null)
				is = getInputStream(catName + "_" + lang + "_" + region);
			if (is == null)
				is = getInputStream(catName + "_" + lang + ".properties");
			if (is == null)
				is = getInputStream(catName + "_" + lang);
			if (is == null) {
				String[] codePages = mpeCodePage(lang, region);
				if (codePages != null) {
					for (int i = 0; i < codePages.length; i++) {
						is = getInputStream(catName + codePages[i] + ".properties");
						if (is != null)
							break;
						is = getInputStream(catName + codePages[i]);
						if (is != null)
							break;
					}
				}
			}
			if (is == null)
				is = getInputStream(catName + ".properties");
			if (is == null)
				is = getInputStream(catName);
			if (is != null) {
				Catalog catalog = new Catalog();
				Messages messages = null;
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String		s = null;
					// These flags carry a continuation from one read to the next. The text before
					// the marker is kept in nextLineKey and put in front of the next line, with a
					// newline after '%' and directly after '&'.
					boolean		nextLine1 = false;
					boolean		nextLine0 = false;
					String		nextLineKey = null;
					while (true) {
						s = br.readLine();
						try {
							if (s == null)
								break;
							s = s.trim();
							// A trailing '%' continues on a new line, a trailing '&' joins the next line
							if (nextLine1) {
								s = nextLineKey + "\n" + s;
								nextLine1 = false;
							} else if (nextLine0) {
								s = nextLineKey + s;
								nextLine0 = false;
							}
							// The check runs after joining, so chains build up. Example: "A%",
							// "B&", "C" become "A\nBC".
							if (s.endsWith("%")) {
								nextLine1 = true;
								s = s.substring(0, s.length() - 1);
								nextLineKey = s;
							} else if (s.endsWith("&")) {
								nextLine0 = true;
								s = s.substring(0, s.length() - 1);
								nextLineKey = s;
							} else if (s.length() > 0) {
								// A message line's leading digits form the message number, and one
								// space or tab after them is dropped. "12 Disk full" stores "Disk
								// full" under 12, while "12  x" keeps " x". A line without leading
								// digits is stored under 0. Lines starting with '$' other than
								// $set are ignored.
								if (!s.startsWith("$")) {
									boolean numeric = true;
									int setNo = 0;
									int i = 0;
									int len = s.length();
									while (i < len) {
										char c = s.charAt(i);
										if (c >= '0' && c <= '9')
											setNo = (setNo * 10) + (c - '0');
										else {
											break;
										}
										i++;
									}
									String value = "";
									if (i < len) {
										if (s.charAt(i) == ' ' || s.charAt(i) == '\t')
											value = s.substring(i+1);
										else
											value = s.substring(i);
									}
									// Message lines must follow a $set directive. Before one,
									// messages is null, and the exception is caught below, setting
									// status 100 and skipping the line.
									messages.setMessage(setNo, value);
								} else { // Directive line
									// "$set 2 Errors" opens set 2 with the comment "Errors"; the
									// number ends at the first space or tab. A missing,
									// non-numeric or negative number sets status 3. The lines that
									// follow are then collected into a Messages that is never
									// registered, so they are read but dropped.
									if (s.startsWith("$set") || s.startsWith("$SET")) {
										int setNo = -1;
										String comment = null;
										String keyword = s.substring(4).trim();
										int space = keyword.indexOf(' ');
										int space2 = keyword.indexOf('\t');
										if (space2 >= 0 && (space < 0 || space2 < space))
											space = space2;
										if (space >= 0) {
											comment = keyword.substring(space+1).trim();
											keyword = keyword.substring(0,space).trim();
										}
										try {
											setNo = Integer.parseInt(keyword);
										} catch (Throwable t) {
											status = STATUS_FILE_FORMAT_ERROR;
										}
										if (setNo >= 0) {
											messages = new Messages(comment);
											catalog.setMessages(setNo, messages);
										} else {
											messages = new Messages();
											status = STATUS_FILE_FORMAT_ERROR;
										}
									}
								}
							}
						} catch (Throwable t) {
							// A failing line sets status 100 and reading goes on. Later failures
							// overwrite the status, so the last error seen is reported.
							status = STATUS_INTERNAL_ERROR;
						}
						if (s == null)
							break;
					}
					// Any read or close failure ends parsing quietly, and whatever was parsed up
					// to that point is still registered.
					is.close();
				} catch (Throwable t) {
					// Ignore
				}
				// The catalog is registered even when status reports a format or internal error,
				// so a nonzero catalog number can come back together with a nonzero status.
				int catno = setCatalog(catalog);
				catnoMppReturnValue = catno;
			} else
				status = STATUS_COULD_NOT_OPEN;
		}
		// The status record uses the same layout as in CATCLOSE; here a null element array is
		// skipped.
		if (params != null && params.length >= 2 && params[1] != null) {
			Object[] elements = ((IDatatype)params[1]).getElements();
			if (elements != null) {
				int		i = 0;
				if (elements[i] == null)
					i++;
				((IDatatype)elements[i]).fromInt(status);
				((IDatatype)elements[i+1]).fromInt(0);
			}
		}
		return Integer.valueOf(catnoMppReturnValue);
	}
	
	/**
	 * Names containing "://" are first opened as URLs. Otherwise, or on failure, the name is tried
	 * as a file path, then as a resource of this class's loader, then as a system resource. The
	 * first stream found is returned, or null if none; every exception is swallowed.
	 */
	public final InputStream getInputStream(String fileName) {
		InputStream is = null;
		URL url = null;
		try {
			if (fileName.indexOf("://") >= 0) {
				try {
					if (fileName.indexOf("://") >= 0)
						url = new URL(fileName);
				} catch (Exception e) {
					// Ignore
				}
				if (url != null)
					is = url.openStream();
			}
		} catch (Exception e) {
			// Ignore
		}
		if (is == null) {
			try {
				is = new FileInputStream(fileName);
				if (is != null)
					return is;
			} catch (Exception e) {
				// Ignore
			}
		}
		if (is == null) {
			try {
				is = getClass().getClassLoader().getResourceAsStream(fileName);
				if (is != null)
					return is;
			} catch (Exception e) {
				// Ignore
			}
		}
		if (is == null) {
			try {
				is = ClassLoader.getSystemResourceAsStream(fileName);
				if (is != null)
					return is;
			} catch (Exception e) {
				// Ignore
			}
		}
		return is;
	}
	
	/**
	 * Catalogs are keyed by the decimal string of their number, so the int and String overloads
	 * reach the same entry.
	 */
	public static final Catalog getCatalog(int catno) {
		return getCatalog(String.valueOf(catno));
	}

	public static final Catalog getCatalog(String catno) {
		return catalogs.get(catno);
	}

	public static final boolean closeCatalog(int catno) {
		return closeCatalog(String.valueOf(catno));
	}

	/**
	 * Returns false when no catalog is registered under that number, and true after removing it.
	 */
	public static final boolean closeCatalog(String catno) {
		if (catalogs.get(catno) == null)
			return false;
		else
			catalogs.remove(catno);
		return true;
	}
	
	private static final void setCatalog(String catno, Catalog catalog) {
		catalogs.put(catno, catalog);
	}
	
	/**
	 * Numbers start at 1 and only go up, so a number freed by closeCatalog is not handed out
	 * again.
	 */
	private static final int setCatalog(Catalog catalog) {
		maxCatalogNumber++;
		setCatalog(String.valueOf(maxCatalogNumber), catalog);
		return maxCatalogNumber;
	}

	/**
	 * The registry is static and therefore shared by every instance and by CATCLOSE.
	 */
	private static final Hashtable<String, Catalog> catalogs = new Hashtable<String, Catalog>();
	private static int maxCatalogNumber = 0;


	/**
	 * Although Catalog extends Hashtable, its message sets live in the separate sets field, keyed
	 * by set number as a string.
	 */
	public static class Catalog extends Hashtable<Object,Object> {
		private static final long serialVersionUID = 1L;
		private String comment = null;
		private final Hashtable<String, Messages> sets = new Hashtable<String, Messages>();
		public void setComment(String comment) {
			this.comment = comment;
		}
		public String getComment() {
			return comment;
		}
		public Messages getMessages(int setNo) {
			return getMessages(String.valueOf(setNo));
		}
		public Messages getMessages(String setNo) {
			return sets.get(setNo);
		}
		public void setMessages(int setNo, Messages messages) {
			setMessages(String.valueOf(setNo), messages);
		}
		public void setMessages(String setNo, Messages messages) {
			sets.put(setNo, messages);
		}
	}
	
	/**
	 * The Hashtable itself maps a message number string to its text; the comment comes from the
	 * $set line.
	 */
	public static class Messages extends Hashtable<Object,Object> {
		private static final long serialVersionUID = 1L;
		private String comment = null;
		public Messages(String comment) {
			this.comment = comment;
		}
		public Messages() {
			// Nothing to do
		}
		public void setComment(String comment) {
			this.comment = comment;
		}
		public String getComment() {
			return comment;
		}
		public String getMessage(int msgNo) {
			return getMessage(String.valueOf(msgNo));
		}
		public String getMessage(String msgNo) {
			return (String)get(msgNo);
		}
		public String getMessage(int msgNo, String[] parms) {
			return getMessage(String.valueOf(msgNo), parms);
		}
		/**
		 * Returns null for an unknown message, and the raw template when there are no parameters.
		 * Otherwise '~' makes the next character literal, "!n" with one digit 1 to 9 inserts
		 * parameter n, and a bare '!' takes the next parameter in order, counted separately from
		 * numbered ones. Example: "File ! in !2", {"a","b"} gives "File a in b"; "!12" is
		 * parameter 1 followed by '2'.
		 */
		public String getMessage(String msgNo, String[] parms) {
			String template = (String)get(msgNo);
			if (template == null)
				return template;
			int numParms = 0;
			if (parms != null)
				numParms = parms.length;
			if (numParms == 0)
				return template;
			StringBuffer sb = new StringBuffer(template.length());
			char c;
			int len = template.length();
			int nextParmNo = 0;
			// '~' escapes the next character, '!' or '!n' inserts a parameter
			for (int i = 0; i < len; i++) {
				c = template.charAt(i);
				if (c == '~') {
					i++;
					if (i < len)
						sb.append(template.charAt(i));
				} else if (c == '!') {
					int parmNo = -1;
					if (i + 1 < len) {
						c = template.charAt(i + 1);
						parmNo = c - '0';
					}
					String p = null;
					if (parmNo >= 1 && parmNo <= numParms) {
						i++;
						p = parms[parmNo-1];
					} else
						p = parms[nextParmNo++];
					if (p != null)
						sb.append(p);
				} else
					sb.append(c);
			}
			return sb.toString();
		}
		public void setMessage(int setNo, String msgText) {
			setMessage(String.valueOf(setNo), msgText);
		}
		public void setMessage(String setNo, String msgText) {
			put(setNo, msgText);
		}
	}

}
