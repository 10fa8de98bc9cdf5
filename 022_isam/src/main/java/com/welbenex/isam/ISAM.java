package com.welbenex.isam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User-visible "core" ISAM API for Java
 * 
 * <p>
 * To enable (trace) logging of ISAM activity, set system property "log.isamj" to
 * a value starting with 'T', 'Y' or '1' (case insensitive). Logging will be output to STDOUT.
 * 
 * <p>The native library <b>isamj</b> is loaded on first use. The system property
 * <b>isamj.library</b> (or else <b>isamj</b>) is passed to the native library when it is initialized.
 * 
 */

public class ISAM implements ISAMConstants {

    private static final Logger LOGGER = Logger.getLogger(ISAM.class.getName());

    /**
     * Output goes to stdout only when log.isamj enabled logging while the library was being
     * loaded.
     */
    private static void log(final String msg) {
        if (!log) return;
        System.out.println("ISAM Java Log: " + msg);
    }

    /**
     * Prints a one-line summary to stdout and also sends the stack trace to java.util.logging at
     * WARNING.
     */
    private static void log(final Throwable t) {
        if (!log) return;
        System.out.println("ISAM Java Log: " + t);
        LOGGER.log(Level.WARNING, t.getMessage(), t);
    }

    private static boolean log = false, notInitialized = true, nativeLibraryAvailable = false;

    /**
     * Reads the logging switch, then loads the native library. Only the first character of
     * log.isamj counts, so "true", "Yes" and "1" turn logging on, while "false", "no" and an empty
     * value leave it off. Any exception from reading the property is ignored and logging stays
     * off.
     */
    private static boolean loadLibrary() {
        try {
            String logging = System.getProperty("log.isamj");
            if (logging != null && logging.length() > 0) {
                switch (logging.charAt(0)) {
                case 'T':
                case 't':
                case 'Y':
                case 'y':
                case '1':
                    log = true;
                }
            }
            if (log) {
                log ("Logging enabled");
            }
        } catch (final Throwable t) {}
        try {
            System.loadLibrary("isamj");
            // The assignment records availability for isNativeLibraryAvailable and also serves as
            // the return value.
            return nativeLibraryAvailable = true;
        } catch (final Throwable t) {
            if (log) {
                log("Could not load native library");
            }
            if (log) {
                log(t);
            }
            return false;
        }
    }

    /**
     * Calling this triggers the one-time load, so the answer is final after the first call.
     */
    public static boolean isNativeLibraryAvailable() {
        init();
        return nativeLibraryAvailable;
    }

    /**
     * Pass the configured library name to the native initializer.
     */
    private static void initializeNativeLibrary(String libname) {
        try {
            try {
                if (libname == null) {
                    libname = System.getProperty("isamj.library");
                }
                if (libname == null) {
                    libname = System.getProperty("isamj");
                }
            } catch (final Throwable t) {}
            _initializeNativeLibrary(libname);
        } catch (final Throwable t) {
            exception(t);
        }
    }

    /**
     * Native call for initializing the ISAM library
     */
    private static native int _initializeNativeLibrary (final String name);

    /**
     * Shutdown hook that runs iscleanup when the JVM exits.
     */
    private static void addShutdownHook() {
        addShutdownHook (new Thread() {
            @Override
            public void run() {
                iscleanup();
            }
        });
    }

    /**
     * Registers the hook through reflection, and every failure is swallowed. If the method cannot
     * be found or invoked, or a security check refuses it, the hook is silently not installed. The
     * method is synchronized on the class, so concurrent registrations run one at a time.
     */
    public static synchronized void addShutdownHook(final Thread t) {
        try {
            final Runtime r = Runtime.getRuntime();
            final Class<?>[] parms = { Thread.class };
            final Method method = Runtime.class.getDeclaredMethod("addShutdownHook", parms);
            if (method != null) {
                try {
                    method.invoke(r, t);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {}
            }
        } catch (final SecurityException | NoSuchMethodException e) {}
    }

    /**
     * Runs on the first use of any wrapper. The flag is cleared before loading, so loading is
     * tried only once. If the load fails, later native calls throw UnsatisfiedLinkError, which the
     * wrappers catch and report as -1.
     */
    private static void init() {
        if (!notInitialized) return;
        notInitialized = false;
        // The hook is registered even when the library fails to load. iscleanup then hits the
        // native call at shutdown, and exception() absorbs the error.
        addShutdownHook();
        if (loadLibrary()) {
            // Byte order is fixed before the native library is initialized. If the library does
            // not load, LITTLE_ENDIAN keeps its default or whatever a caller set with
            // setLittleEndian or setBigEndian.
            setNativeEndian();
            initializeNativeLibrary(null);
        }
    }

    /**
     * Get the ISAM error message for a given error number.
     *
     * @param errorno  the positive error number
     *
     * @return The error message or null if the error number is not an ISAM error number
     */
    public static String getErrorMessage (final int errorno) {
        try {
            return is_errlist[errorno - 100];
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Obtain the number of known ISAM status codes.
     *
     * @return an integer indicating the number of known status codes
     *
     * @see #is_errlist
     *
     */
    public static int getNerr() {
        return is_nerr;
    }

    /**
     * Get the current record number.
     *
     * @return an long value for the current record number
     *
     */
    public static long getRecnum() {
        return isrecnum;
    }

    /**
     * Get the current record length.
     *
     * @return an int value for the current record length
     *
     */
    public static int getReclen() {
        return isreclen;
    }

    /**
     * Get the current value of <b>iserrno</b>.
     *
     * @return an int value for the current <b>iserrno</b>
     *
     */
    public static int getErrno() {
        return iserrno;
    }

    /**
     * Get the current value of <b>iserrio</b>.
     *
     * @return an int value for the current <b>iserrio</b>
     *
     */
    public static int getErrio() {
        return iserrio;
    }

    /**
     * Get the current value of <b>isstat1</b>.
     *
     * @return a char value for the current <b>isstat1</b>
     *
     */
    public static char getStat1() {
        fillStatusBytes();
        return isstat1;
    }

    /**
     * Get the current value of <b>isstat2</b>.
     *
     * @return a char value for the current <b>isstat2</b>
     *
     */
    public static char getStat2() {
        fillStatusBytes();
        return isstat2;
    }

    /**
     * Get the current value of <b>isstat3</b>.
     *
     * @return a char value for the current <b>isstat3</b>
     *
     */
    public static char getStat3() {
        fillStatusBytes();
        return isstat3;
    }

    /**
     * Get the current value of <b>isstat4</b>.
     *
     * @return a char value for the current <b>isstat4</b>
     *
     */
    public static char getStat4() {
        fillStatusBytes();
        return isstat4;
    }

    /**
     * Set the number of known ISAM status codes.
     *
     * @param nerr  an integer specifying the value to set
     *
     * @see #getNerr
     *
     */
    public static void setNerr(final int nerr) {
        is_nerr = nerr;
    }

    /**
     * Set the current record number.
     *
     * @param recnum  an long specifying the current record number
     *
     * @see #getRecnum
     *
     */
    public static void setRecnum(final long recnum) {
        isrecnum = recnum;
    }

    /**
     * Set the current record length.
     *
     * @param reclen  an int specifying the current record length
     *
     * @see #getReclen
     *
     */
    public static void setReclen(final int reclen) {
        isreclen = reclen;
    }

    /**
     * Set the current <b>iserrno</b> value.
     *
     * @param errno  an int specifying the current <b>iserrno</b> value
     *
     * @see #getErrno
     *
     */
    public static void setErrno(final int errno) {
        iserrno = errno;
    }

    /**
     * Set the current <b>iserrio</b> value.
     *
     * @param errio  an int specifying the current <b>iserrio</b> value
     *
     * @see #getErrio
     *
     */
    public static void setErrio(final int errio) {
        iserrio = errio;
    }

    /**
     * Set the current <b>isstat1</b> value.
     *
     * @param stat1  a char specifying the current <b>isstat1</b> value
     *
     * @see #getStat1
     *
     */
    public static void setStat1(final char stat1) {
        isstat1 = stat1;
    }

    /**
     * Set the current <b>isstat2</b> value.
     *
     * @param stat2  a char specifying the current <b>isstat2</b> value
     *
     * @see #getStat2
     *
     */
    public static void setStat2(final char stat2) {
        isstat2 = stat2;
    }

    /**
     * Set the current <b>isstat3</b> value.
     *
     * @param stat3  a char specifying the current <b>isstat3</b> value
     *
     * @see #getStat3
     *
     */
    public static void setStat3(final char stat3) {
        isstat3 = stat3;
    }

    /**
     * Set the current <b>isstat4</b> value.
     *
     * @param stat4  a char specifying the current <b>isstat4</b> value
     *
     * @see #getStat4
     *
     */
    public static void setStat4(final char stat4) {
        isstat4 = stat4;
    }

    /**
     * Common failure path for the wrappers. It logs when logging is enabled and always yields -1.
     */
    private static int exception (final Throwable t) {
        if (log) {
            log(t);
        }
        return -1;
    }

    /**
     * Turns a raw native return code into the public result and refreshes iserrno and the status
     * bytes. Zero and positive codes, such as descriptors or counts, pass through unchanged. Codes
     * of -100 or lower are decoded into iserrno and become -1. -2 and -3 throw, but every public
     * wrapper that calls check inside its try block catches them, so the caller sees -1.
     */
    private static int check (int rc) {
        switch (rc) {
        case 0:
            rc = 0;
            iserrno = rc;
            if (log) {
                log("iserrno=" + iserrno);
            }
            // This reads the status bytes again through a native call, so every successful checked
            // call costs one extra native round trip.
            fillStatusBytes();
            break;
        case -2:
            if (log) {
                log("No Such Function");
            }
            throw new NoSuchMethodError("ISAM implementation does not define this method");
        case -3:
            if (log) {
                log("Invalid Args");
            }
            throw new InvalidParameterException ("ISAM parameter invalid");
        // A plain -1, or any other negative code above -100, is returned as is and leaves iserrno
        // holding its previous value.
        default:
            // native error codes are returned as -(iserrno + 100)
            if (rc <= -100) {
                // Decodes -(iserrno + 100). For example, a native -105 sets iserrno to 5 and the
                // method returns -1.
                rc = -(rc + 100);
                iserrno = rc;
                rc = -1;
            }
            if (log) {
                log("iserrno=" + iserrno);
            }
            fillStatusBytes();
            break;
        }
        return rc;
    }
    
    /**
    *
    * Create a new indexed file
    *
    * @param name    The file name to be created.
    * @param reclen  The maximum record length of the file.
    * @param key     A ISAMKey object describing the keys of the file.
    * @param mode    File permissions.
    *
    * @return        0 on success or -1 on error
    *
    * @see #isvbuild
    * @see #isopen
    *
    */
    public static int isbuild(final String name, final int reclen, final ISAMKey key, final int mode) {
        try {
            init();
            return check(_isbuild(name, reclen, key, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isbuild(final String name, final int reclen, final ISAMKey key, final int mode);

    /**
     *
     * Create a new variable length indexed file
     *
     * @param name     The file name to be created.
     * @param minreclen  The minimum record length of the file.
     * @param maxreclen  The maximum record length of the file.
     * @param key      A ISAMKey object describing the keys of the file.
     * @param mode     File permissions.
     *
     * @return         0 on success or -1 on error
     *
     * @see #isbuild
     * @see #isopen
     *
     */
    public static int isvbuild(final String name, final int minreclen, final int maxreclen, final ISAMKey key, final int mode) {
        try {
            init();
            return check(_isvbuild(name, minreclen, maxreclen, key, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isvbuild(final String name, final int minreclen, final int maxreclen, final ISAMKey key, final int mode);

    /**
     *
     * Add an additional index to an indexed file.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param key    A ISAMKey object describing the additional keys of the file.
     *
     * @return       0 on success or -1 on error
     *
     * @see #isdelindex
     *
     */
    public static int isaddindex(final int isfd, final ISAMKey key) {
        try {
            init();
            return check(_isaddindex(isfd, key));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isaddindex(final int isfd, final ISAMKey key);

    /**
     *
     * Delete an index from an indexed file.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param key    A ISAMKey description of the index to be deleted.
     *
     * @return       0 on success or -1 on error
     *
     * @see #isaddindex
     *
     */
    public static int isdelindex(final int isfd, final ISAMKey key) {
        try {
            init();
            return check(_isdelindex(isfd, key));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdelindex(final int isfd, final ISAMKey key);

    /**
     * 
     * Cluster an indexed file according to a key.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param key    A ISAMKey object
     *
     * @return       0 on success or -1 on error
     * 
     */
    public static int iscluster(final int isfd, final ISAMKey key) {
        try {
            init();
            return check(_iscluster(isfd, key));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iscluster(final int isfd, final ISAMKey key);

    /**
     *
     * Cloning an indexed file descriptor.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param name    The previously opened file name.
     *
     * @return       A clone file descriptor on success or -1 on error
     * 
     * @see #iscopy
     * @see #isclose
     * 
     */
    public static int isclone(final int isfd, final String name) {
        try {
            init();
            return check(_isclone(isfd, name));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isclone(final int isfd, final String name);

    /**
     *
     * Copying an indexed file descriptor.
     *
     * @param isfd      An integer file descriptor return from isopen/isbuild
     * @param advance    An integer value representing the index to advance the copied ISAM file descriptor to
     * @param start      A ISAMKey object representing the start key to advance the copied ISAM file descriptor to
     *
     * @return         A copied file descriptor on success or -1 on error
     * 
     * @see #isclone
     * @see #isclose
     * 
     */
    public static int iscopy(final int isfd, final int advance, final ISAMKey start) {
        try {
            init();
            return check(_iscopy(isfd, advance, start));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iscopy(final int isfd, final int advance, final ISAMKey start);

    /**
     *
     * Erase an indexed file.
     *
     * @param name    The file name to be erased.
     *
     * @return        0 on success or -1 on error
     *
     * @see #isrename
     *
     */
    public static int iserase(final String name) {
        try {
            init();
            return check(_iserase(name));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iserase(final String name);

    /**
     *
     * Rename an indexed file
     *
     * @param name    The file name to be changed.
     * @param newname The new name for the file.
     *
     * @return       0 on success or -1 on error
     *
     * @see #iserase
     *
     */
    public static int isrename(final String name, final String newname) {
        try {
            init();
            return check(_isrename(name, newname));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrename(final String name, final String newname);

    /**
     *
     * Flush data and index buffers to disk
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     *
     * @return       0 on success or -1 on error
     * 
     * @see #isprecious
     * 
     */
    public static int isflush(final int isfd) {
        try {
            init();
            return check(_isflush(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isflush(final int isfd);

    /**
     * 
     * Set the ISAM unique record number using a long value
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param id     unique ID as a long
     *
     * @return        0 on success or -1 on error
     *
     * @see #isuniqueid
     *
     */
    public static int issetunique(final int isfd, final long id) {
        try {
            init();
            return check(_issetunique(isfd, id));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _issetunique(final int isfd, final long id);

    /**
     * Get the ISAM unique record number
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param id     receives the unique ID as a long in its first element
     *
     * @return        0 on success or -1 on error
     *
     * @see #issetunique
     *
     */
    public static int isuniqueid(final int isfd, final long[] id) {
        try {
            init();
            return check(_isuniqueid(isfd, id));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isuniqueid(final int isfd, final long[] id);

    /**
     * 
     * Set time intervals for buffer flushing
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param secs   The number of seconds between flushing data to disk
     *
     * @return        0 on success or -1 on error
     *
     * @see #isflush
     * 
     */
    public static int isprecious(final int isfd, final int secs) {
        try {
            init();
            return check(_isprecious(isfd, secs));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isprecious(final int isfd, final int secs);

    /**
     *
     * Set the lock run-time checking mechanism to a flag value
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param flag   The boolean value of the run-time mode
     *
     * @return        0 on success or -1 on error
     * 
     */
    public static int islockcheck(final int isfd, final int flag) {
        try {
            init();
            return check(_islockcheck(isfd, flag));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _islockcheck(final int isfd, final int flag);

    /**
     * 
     * Check if this version of ISAM is the Thread-safe version
     *
     * @return        0 on not threaded or 1 on threaded
     *
     */
    public static int isthreaded() {
        try {
            init();
            return check(_isthreaded());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isthreaded();

    /**
     *
     * Retrieve index information
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param key    The information retrieved from ISAM encapsulated in an ISAMKey
     * @param index  The index number for which the retrieved information should be set
     *
     * @return        0 on success or -1 on error
     *
     */
    public static int isindexinfo(final int isfd, final ISAMKey key, final int index) {
        try {
            init();
            return check(_isindexinfo(isfd, key, index));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isindexinfo(final int isfd, final ISAMKey key, final int index);

    /**
     *
     * Retrieve index information
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param dic    The information retrieved from ISAM encapsulated in an ISAMDictInfo structure
     * @param index  The index number for which the retrieved information should be set
     *
     * @return        0 on success or -1 on error
     *
     */
    public static int isindexinfo(final int isfd, final ISAMDictInfo dic, final int index) {
        try {
            init();
            return check(_isindexinfod(isfd, dic, index));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isindexinfod(final int isfd, final ISAMDictInfo dic, final int index);

    /**
     *
     * Retrieve ISAM information
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param iinfo  The information retrieved from ISAM encapsulated in an ISAMDictInfo structure
     *
     * @return        0 on success or -1 on error
     * 
     */
    public static int isisaminfo(final int isfd, final ISAMDictInfo iinfo) {
        try {
            init();
            return check(_isisaminfo(isfd, iinfo));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isisaminfo(final int isfd, final ISAMDictInfo iinfo);
    
    /**
     * 
     * Set or retrieve USER information from ISAM
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param set    Should the system retrieve or set an info number
     * @param info   The information to be set
     *
     * @return        The value stored in ISAM; 0 on success or -1 on error
     * 
     */
    public static int isuserinfo(final int isfd, final int set, final String info) {
        try {
            init();
            return check(_isuserinfo(isfd, set, info));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isuserinfo(final int isfd, final int set, final String info);
    
    /**
     *
     * Get the file name
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        The file name on success or null on error
     * 
     * @see #isdi_datlen
     * 
     */
    public static String isdi_name(final int isfd) {
        try {
            // This result bypasses check, so iserrno and the status bytes are not refreshed. A
            // failure shows up only as null.
            init();
            return _isdi_name(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native String _isdi_name(final int isfd);

    /**
     *
     * Get the data record length
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        0 or greater on success or -1 on error
     * 
     * @see #isdi_name
     * 
     */
    public static int isdi_datlen(final int isfd) {
        try {
            init();
            return check(_isdi_datlen(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdi_datlen(final int isfd);

    /**
     *
     * Get the current index
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        The current index, zero indicating no index
     * 
     */
    public static int isdi_curidx(final int isfd) {
        try {
            init();
            return check(_isdi_curidx(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdi_curidx(final int isfd);

    /**
     *
     * Get the index file descriptor
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        The index file descriptor
     * 
     * @see #isdi_datfd
     * 
     */
    public static int isdi_idxfd(final int isfd) {
        try {
            init();
            return check(_isdi_idxfd(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdi_idxfd(final int isfd);

    /**
     *
     * Get the data file descriptor
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        The data file descriptor
     * 
     * @see #isdi_idxfd
     * 
     */
    public static int isdi_datfd(final int isfd) {
        try {
            init();
            return check(_isdi_datfd(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdi_datfd(final int isfd);

    /**
     *
     * Get the current ISAM keyDescriptors
     *
     * @param isfd   A file descriptor representing the ISAM file
     *
     * @return        ISAM keys
     * 
     * @see #isdi_name
     * 
     */
    public static ISAMKey isdi_kdsc(final int isfd) {
        try {
            // Bypasses check, the same as isdi_name. Null means failure.
            init();
            return _isdi_kdsc(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native ISAMKey _isdi_kdsc(final int isfd);

    /**
     *
     * Retrieve the last logical record number for a relative file
     *
     * @param isfd      A file descriptor representing the ISAM file
     * @param recnums   A long representing the last logical record number
     *
     * @return        0 on success or -1 on error
     * 
     */
    public static int islastrec(final int isfd, long recnums[]) {
        try {
            init();
            return check(_islastrec(isfd, recnums));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _islastrec(final int isfd, final long recnums[]);

    /**
     *
     * Get the last logical record number for smi table
     *
     * @param isfd   A file descriptor representing the SMI file
     * @param recnum   Retrieved logical record number in a long
     *
     * @return        0 on success or -1 on error
     * 
     * @see #issetlastrec
     * 
     */
    public static int isgetlastrec(final int isfd, final long []recnum) {
        try {
            init();
            return check(_isgetlastrec(isfd, recnum));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isgetlastrec(final int isfd, final long []recnum);

    /**
     *
     * Set the last logical record number for smi table
     *
     * @param isfd   A file descriptor representing the SMI file
     * @param recnum   Logical record number to set in a long
     *
     * @return        0 on success or -1 on error
     * 
     * @see #isgetlastrec
     * 
     */
    public static int issetlastrec(final int isfd, final long recnum) {
        try {
            init();
            return check(_issetlastrec(isfd, recnum));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _issetlastrec(final int isfd, final long recnum);

    /**
     *
     * Lock the ISAM file
     *
     * @param isfd    A file descriptor representing the ISAM file
     *
     * @return        0 on success, or -1 on failure
     * 
     * @see #isunlock
     * @see #isrelease
     * 
     */
    public static int islock(final int isfd) {
        try {
            init();
            return check(_islock(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _islock(final int isfd);

    /**
     *
     * Unlock the ISAM file
     *
     * @param isfd    A file descriptor representing the ISAM file
     *
     * @return        0 on success, or -1 on failure
     * 
     * @see #islock
     * @see #isrelease
     * 
     */
    public static int isunlock(final int isfd) {
        try {
            init();
            return check(_isunlock(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isunlock(final int isfd);

    /**
     *
     * Release all locks held on this file for this process/thread
     *
     * @param isfd    A file descriptor representing the ISAM file
     *
     * @return        0 on success, or -1 on failure
     * 
     * @see #isunlock
     * @see #islock
     * 
     */
    public static int isrelease(final int isfd) {
        try {
            init();
            return check(_isrelease(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrelease(final int isfd);

    /**
     *
     * Release a lock on a specific ISAM record
     *
     * @param isfd    A file descriptor representing the ISAM file
     * @param recnum  The numerical representation of the record number
     *
     * @return        0 on success, or -1 on failure
     * 
     */
    public static int isrelrec(final int isfd, final long recnum) {
        try {
            init();
            return check(_isrelrec(isfd, recnum));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrelrec(final int isfd, final long recnum);

    /**
     *
     * Release lock on the current ISAM record
     *
     * @param isfd    A file descriptor representing the ISAM file
     *
     * @return        0 on success, or -1 on failure
     * 
     */
    public static int isrelcurr(final int isfd) {
        try {
            init();
            return check(_isrelcurr(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrelcurr(final int isfd);
    
    /**
     * Open a file and return an ISAM file descriptor.
     *
     * @param name    The file name to be opened
     * @param mode    A read/write mode followed by access control specifier
     *
     * @return        The ISAM file descriptor on success or -1 on failure
     *
     */
    public static int isopen(final String name, final int mode) {
        try {
            init();
            // Logs the file name before the native call, so the log shows the attempt even when
            // the open fails.
            if (log) {
                log("isopen('" + name + "'" + ", mode=" + mode + ");");
            }
            return check(_isopen(name, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isopen(final String name, final int mode);

    /**
     *
     * Get the open mode information from ISAM
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param mode    A read/write mode followed by access control specifier
     *
     * @return        0 on success or -1 on error
     * 
     * @see #issetmode
     * 
     */
    public static int isgetmode(final int isfd, final int[] mode) {
        try {
            init();
            return check(_isgetmode(isfd, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isgetmode(final int isfd, final int[] mode);

    /**
     *
     * Set the open mode information for ISAM
     *
     * @param isfd   A file descriptor representing the ISAM file
     * @param mode    A read/write mode followed by access control specifier
     *
     * @return        0 on success or -1 on error
     *
     * @see #isgetmode
     * 
     */
    public static int issetmode(final int isfd, final int mode) {
        try {
            init();
            return check(_issetmode(isfd, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _issetmode(final int isfd, final int mode);

    /**
     *
     * Close a file descriptor
     *
     * @param isfd   The ISAM file descriptor to be closed
     *
     * @return        0 on success or -1 on failure
     *
     */
    public static int isclose(final int isfd) {
        try {
            init();
            // Logs the descriptor before it is released.
            if (log) {
                log("isclose(" + isfd + ");");
            }
            return check(_isclose(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isclose(final int isfd);

    /**
     *
     * Clean up the ISAM library; does nothing if the library was never initialized
     *
     * @return        0 on success or -1 on failure
     *
     */
    public static int iscleanup() {
        if (notInitialized) {
            return 0;
        }
        try {
            // Deliberately skips init(), because init() would register another hook and load the
            // library during shutdown.
            return check(_iscleanup());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iscleanup();

    /**
     *
     * Start an initial position of the read pointer
     *
     * @param isfd   The ISAM file descriptor for which to begin the search
     * @param key    Searched key values (optional).
     * @param len    # of bytes to use from searched record (used with "key" values)
     * @param record The searched record to determine the key values
     * @param mode   The search mode condition 
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isread
     *
     */
    public static int isstart(final int isfd, final ISAMKey key, final int len, final ISAMRecord record, final int mode) {
        try {
            init();
            return check(_isstart(isfd, key, len, record, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isstart(final int isfd, final ISAMKey key, final int len, final ISAMRecord record, final int mode);

    /**
     *
     * Read the current next/previous index for an ISAM file
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param record The record to receive the next/previous keyed data
     * @param mode   The search mode condition 
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isstart
     *
     */
    public static int isread(final int isfd, final ISAMRecord record, final int mode) {
        try {
            init();
            return check(_isread(isfd, record, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isread(final int isfd, final ISAMRecord record, final int mode);

    /**
     *
     * Change the index number used in subsequent read/writes
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param index  The new index number for the open file
     * @param mode   The read lock mode 
     *
     * @return       0 on success or -1 on failure
     *
     */
    public static int isindex(final int isfd, final int index, final int mode) {
        try {
            init();
            return check(_isindex(isfd, index, mode));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isindex(final int isfd, final int index, final int mode);

    /**
     *
     * Set the ISAM file position to a specific relative record number.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param recnum The record number to position to
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isindex
     *
     */
    public static int isgoto(final int isfd, final long recnum) {
        try {
            init();
            return check(_isgoto(isfd, recnum));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isgoto(final int isfd, final long recnum);

    /**
     *
     * Push the current ISAM position such that a future ispop can restore the position.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param mode   Current ISAM mode value
     * @param off    Current ISAM record position
     *
     * @return       0 on success or -1 on failure
     *
     * @see #ispop
     *
     */
    public static int ispush(final int isfd, final int mode[], final long off[]) {
        try {
            init();
            return check(_ispush(isfd, mode, off));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _ispush(final int isfd, final int mode[], final long off[]);

    /**
     *
     * Pop the ISAM position such to reestablish a push.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param mode   Current ISAM mode value
     * @param off    Current ISAM record position to restore
     *
     * @return       0 on success or -1 on failure
     *
     * @see #ispush
     *
     */
    public static int ispop(final int isfd, final int mode, final long off) {
        try {
            init();
            return check(_ispop(isfd, mode, off));
        } catch (final Throwable t) {
            return -1;
        }
    }

    private static native int _ispop(final int isfd, final int mode, final long off);

    /**
     *
     * Retrieve the data record matching the key data.
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param rec    The record receiving the data matching the key
     * @param key    The key data to search for
     *
     * @return       0 on success or -1 on failure
     *
     */
    public static int isdata(final int isfd, final ISAMRecord rec, final long key) {
        try {
            init();
            return check(_isdata(isfd, rec, key));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdata(final int isfd, final ISAMRecord rec, final long key);

    /**
     *
     * Retrieve the ISAM record number for the file descriptor
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     *
     * @return       The retrieved record number on success or null on failure
     *
     * @see #is_reclen
     *
     */
    public static long[] is_recnum(final int isfd) {
        try {
            // Bypasses check. The native array comes back unchanged, and null means failure.
            init();
            return _is_recnum(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native long[] _is_recnum(final int isfd);

    /**
     *
     * Retrieve the ISAM record length for the file descriptor
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     *
     * @return       The retrieved record length on success or null on failure
     *
     * @see #is_recnum
     *
     */
    public static int[] is_reclen(final int isfd) {
        try {
            init();
            return _is_reclen(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native int[] _is_reclen(final int isfd);

    /**
     *
     * Retrieve the ISAM error number for an ISAM file descriptor
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     *
     * @return       The retrieved error number on success or null on failure
     *
     * @see #is_errio
     *
     */
    public static int[] is_errno(final int isfd) {
        try {
            init();
            return _is_errno(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native int[] _is_errno(final int isfd);

    /**
     *
     * Retrieve the ISAM error number for an ISAM file descriptor
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     *
     * @return       The retrieved error number on success or null on failure
     *
     * @see #is_errno
     *
     */
    public static int[] is_errio(final int isfd) {
        try {
            init();
            return _is_errio(isfd);
        } catch (final Throwable t) {
            exception(t);
            return null;
        }
    }

    private static native int[] _is_errio(final int isfd);
    
    /**
     * Open a log file for recover purposes
     *
     * @param name  The name of the log file to open
     *
     * @return       0 on success or -1 on failure
     */
    public static int islogopen(final String name) {
        try {
            init();
            return check(_islogopen(name));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _islogopen(final String name);

    /**
     *
     * Closing the current ISAM log file.
     *
     * @return       0 on success or -1 on failure
     * 
     * @see #islogopen
     * 
     */
    public static int islogclose() {
        try {
            init();
            return check(_islogclose());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _islogclose();

    /**
     *
     * Discard all changes done to data/index file in the current transaction
     *
     * @return       0 on success or -1 on failure
     * 
     * @see #iscommit
     * @see #isbegin
     * 
     */
    public static int isrollback() {
        try {
            init();
            return check(_isrollback());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrollback();

    /**
     *
     * Accept all changes done to data/index file until transaction complete
     *
     * @return       0 on success or -1 on failure
     * 
     * @see #isrollback
     * @see #isbegin
     * 
     */
    public static int iscommit() {
        try {
            init();
            return check(_iscommit());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iscommit();

    /**
     *
     * Begin a new transaction on the current ISAM environment of data/index files.
     *
     * @return       0 on success or -1 on failure
     * 
     * @see #iscommit
     * @see #isrollback
     * 
     */
    public static int isbegin() {
        try {
            init();
            return check(_isbegin());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isbegin();

    /**
     *
     * Recover data/index files from the ISAM log file
     *
     * @return       0 on success or -1 on failure
     * 
     * @see #islogopen
     * 
     */
    public static int isrecover() {
        try {
            init();
            return check(_isrecover());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrecover();

    /**
     *
     * Suspend the ISAM log file from tracking file operations
     * 
     * @return       0 on success or -1 on failure
     * 
     * @see #isresumlog
     * 
     */
    public static int issusplog() {
        try {
            init();
            return check(_issusplog());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _issusplog();

    /**
     *
     * Resume the ISAM log file from tracking file operations
     * 
     * @return       0 on success or -1 on failure
     * 
     * @see #issusplog
     * 
     */
    public static int isresumlog() {
        try {
            init();
            return check(_isresumlog());
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isresumlog();

    /**
     *
     * Retrieve the last transaction id on the current ISAM environment of data/index files.
     *
     * @return       0 on success or -1 on failure
     * 
     */
    public static int istxnid(final int isfd) {
        try {
            init();
            return check(_istxnid(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _istxnid(final int isfd);

    /**
     *
     * Retrieve information about the ISAM Tracking Log (ISAM Auditing capability)
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param audpt  The buffer receiving the information
     * @param flag   An integer indicating instructions
     *
     * @return the native result, -1 on failure
     */
    public static int isaudit_get(final int isfd, final byte[] audpt, final int flag) {
        try {
            init();
            return _isaudit_get(isfd, audpt, flag);
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isaudit_get(final int isfd, final byte[] audpt, final int flag);

    /**
     *
     * Modify the ISAM Tracking Log (ISAM Auditing capability)
     *
     * @param isfd
     *            An integer file descriptor return from isopen/isbuild
     * @param fname
     *            A pathname to be used in indicating ISAM Tracking Log name
     * @param flag
     *            An integer indicating instructions
     *
     * @return the native result, -1 on failure
     * 
     */
    public static int isaudit_set(final int isfd, final String fname, final int flag) {
        try {
            init();
            return _isaudit_set(isfd, fname, flag);
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isaudit_set(final int isfd, final String file, final int flag);

    public static int isaudit_stop(final int fd, final String file, final int flag) {
        // This check runs outside any try block, so a native -2 or -3 throws out to the caller
        // here instead of becoming -1. The flag argument is not used; AUDSTOP is always passed.
        return check(isaudit_set(fd, file, AUDSTOP));
    }

    public static int isaudit_setname(final int fd, final String file, final int flag) {
        // The flag argument is not used; AUDSETNAME is always passed. Error codes -2 and -3 throw
        // out to the caller here.
        return check(isaudit_set(fd, file, AUDSETNAME));
    }

    public static int isaudit_info(final int fd, final String dest, final int bytes) {
        // The bytes argument is not used; flag AUDINFO is always passed.
        final int result = isaudit_set(fd, dest, AUDINFO);
        switch (result) {
        // The results 0 and 1 are both passed through without check, so iserrno and the status
        // bytes are not refreshed for them. Every other result goes through check.
        case 0:
            return 0;
        case 1:
            return 1;
        default:
            return check(result);
        }
    }

    public static int isaudit_getname(final int fd, final byte[] file, final int bytes) {
        // The bytes argument is not used; flag AUDGETNAME is always passed. Error codes -2 and -3
        // throw out to the caller here.
        return check(isaudit_get(fd, file, AUDGETNAME));
    }

    /**
     *
     * Add a data/index to an indexed file
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param rec    A ISAMRecord object containing the data/index to add to the indexed file
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isrewrite
     * @see #isdelete
     * @see #isdelcurr
     *
     */
    public static int iswrite(final int isfd, final ISAMRecord rec) {
        try {
            init();
            return check(_iswrite(isfd, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iswrite(final int isfd, final ISAMRecord rec);

    /**
     *
     * Write a record to an indexed file and lock it
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param lock    A ISAMRecord object containing the data/index to add to the indexed file
     *
     * @return       0 on success or -1 on failure
     *
     */
    public static int iswrlock(final int isfd, final ISAMRecord lock) {
        try {
            init();
            return check(_iswrlock(isfd, lock));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iswrlock(final int isfd, final ISAMRecord lock);

    /**
     *
     * Write the current record to an indexed file
     * 
     * @param isfd An integer file descriptor return from isopen/isbuild
     * @param curr A ISAM record object to write
     * 
     * @return 0 on success or -1 on failure
     * 
     * @see #iswrite
     * 
     */
    public static int iswrcurr(final int isfd, final ISAMRecord curr) {
        try {
            init();
            return check(_iswrcurr(isfd, curr));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _iswrcurr(final int isfd, final ISAMRecord curr);

    /**
     *
     * Delete an ISAM record
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param rec    A ISAMRecord object containing the data/index to delete from the indexed file
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isrewrite
     * @see #isdelcurr
     * @see #iswrite
     *
     */
    public static int isdelete(final int isfd, final ISAMRecord rec) {
        try {
            init();
            return check(_isdelete(isfd, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdelete(final int isfd, final ISAMRecord rec);

    /**
     *
     * Delete the ISAM record indicated by the record number
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param key    A ISAM record number to be deleted
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isdelcurr
     *
     */
    public static int isdelrec(final int isfd, final long key) {
        try {
            init();
            return check(_isdelrec(isfd, key));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdelrec(final int isfd, final long key);

    /**
     *
     * Delete an ISAM record at the current read pointer
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     *
     * @return 0 on success or -1 on failure
     *
     * @see #isrewrite
     * @see #isdelete
     * @see #iswrite
     *
     */
    public static int isdelcurr(final int isfd) {
        try {
            init();
            return check(_isdelcurr(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isdelcurr(final int isfd);

    /**
     *
     * Rewrite a ISAMRecord while using an index
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param rec    A ISAMRecord object to be used in rewriting the file
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isdelete
     * @see #isdelcurr
     * @see #iswrite
     *
     */
    public static int isrewrite(final int isfd, final ISAMRecord rec) {
        try {
            init();
            return check(_isrewrite(isfd, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrewrite(final int isfd, final ISAMRecord rec);

    /**
     *
     * Rewrite an ISAMRecord at a specific record number
     *
     * @param isfd   An integer file descriptor return from isopen/isbuild
     * @param recnum The record number to be rewritten
     * @param rec    A ISAMRecord object to be rewritten
     *
     * @return       0 on success or -1 on failure
     *
     * @see #isdelete
     * @see #isdelcurr
     * @see #iswrite
     *
     */
    public static int isrewrec(final int isfd, final long recnum, final ISAMRecord rec) {
        try {
            init();
            return check(_isrewrec(isfd, recnum, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrewrec(final int isfd, final long recnum, final ISAMRecord rec);

    /**
     *
     * Rewrites the current record using an index
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     * @param rec  A ISAM record object to write
     *
     * @return 0 on success or -1 on failure
     *
     * @see #isdelcurr
     * @see #isdelete
     * 
     */
    public static int isrewcurr(final int isfd, final ISAMRecord rec) {
        try {
            init();
            return check(_isrewcurr(isfd, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrewcurr(final int isfd, final ISAMRecord rec);

    /**
     *
     * Rewrites the next record after the current using an index
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     * @param rec  A ISAM record object to write
     *
     * @return 0 on success or -1 on failure
     *
     * @see #isdelcurr
     * @see #isdelete
     * 
     */
    public static int isrewnxt(final int isfd, final ISAMRecord rec) {
        try {
            init();
            return check(_isrewnxt(isfd, rec));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isrewnxt(final int isfd, final ISAMRecord rec);

    /**
     *
     * Get mask information for an ISAM file
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     * 
     * @return 0 on success or -1 on failure
     *
     * @see #issetmask
     * 
     */
    public static int isgetmask(final int isfd) {
        try {
            init();
            return check(_isgetmask(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isgetmask(final int isfd);

    /**
     *
     * Set masking ability for an ISAM file
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     * @param byteMask The mask to set
     * 
     * @return 0 on success or -1 on failure
     *
     * @see #isgetmask
     * 
     */
    public static int issetmask(final int isfd, final long byteMask) {
        try {
            init();
            return check(_issetmask(isfd, byteMask));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _issetmask(final int isfd, final long byteMask);

    /**
    *
    * Validate the data portion of an ISAM file
    *
    * @param isfd An integer file descriptor return from isopen/isbuild
    *
    * @return 0 on success or -1 on failure
    *
    */
    public static int ischeckdata(final int isfd) {
        try {
            init();
            return check(_ischeckdata(isfd));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _ischeckdata(final int isfd);

    /**
     * 
     * Validate the index keys of an ISAM file
     *
     * @param isfd An integer file descriptor return from isopen/isbuild
     * @param index    the index number to start
     *
     * @return 0 on success or anything else for relative record number with invalid key
     *
     */
    public static int ischeckindex(final int isfd, final int index) {
        try {
            init();
            return check(_ischeckindex(isfd, index));
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _ischeckindex(final int isfd, final int index);

    /**
     *
     * Retrieve the four ISAM status bytes packed into an int, isstat1 in the lowest byte
     *
     * @return the packed status bytes, or -1 on failure
     *
     */
    public static int isstatmsgs() {
        try {
            init();
            return _isstatmsgs();
        } catch (final Throwable t) {
            return exception(t);
        }
    }

    private static native int _isstatmsgs();

    /**
     * Unpacks the word from isstatmsgs into the four status chars, lowest byte first. For example,
     * 0x04030201 gives isstat1=1, isstat2=2, isstat3=3 and isstat4=4. If isstatmsgs fails it
     * returns -1, and every status char becomes 255.
     */
    private static void fillStatusBytes() {
        final int status = isstatmsgs();
        isstat1 = (char)(status & 255);
        isstat2 = (char)((status >> 8) & 255);
        isstat3 = (char)((status >> 16) & 255);
        isstat4 = (char)((status >> 24) & 255);
        if (log) {
            log("fillStatusBytes: isstat1=" + isstat1 + ", isstat2=" + isstat2 + ", isstat3=" + isstat3 + ", isstat4=" + isstat4);
        }
    }

    /**
     * Public constant that no code in this class reads.
     */
    public final static String iscopyright = "Copyright (C) 2010-2026 Sample Vendor Inc.";

    // Error messages; the entry at index n is for error number n + 100
    public final static String[] is_errlist = { 
        "Duplicate record",
        "File not open",
        "Illegal argument",
        "Illegal key description",
        "Too many files open",
        "Bad ISAM file format",
        "Non-exclusive access",
        "Record locked",
        "Key already exists",
        "Is primary key",
        "End/Begin of file",
        "No record found",
        "No current found",
        "File locked",
        "File name too long",
        "Can't create lock file",
        "Can't allocate memory",
        "Bad custom collating",
        "Cannot read log record",
        "Bad log record",
        "Cannot open log file",
        "Cannot write log record",
        "No transaction",
        "No shared memory",
        "No begin work yet",
        "Can't use NFS",
        null,
        "No primary key",
        "No logging",
        null,
        null,
        "No free disk space",
        "Row size too big",
        "Audit trail exists",
        "No more locks",
        "Evaluation expired",
        "No connection with remote server",
        "Number of clients exceeded",
        null,
        null,
        "Global section disallowing access (VMS)",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "Demo limits have been exceeded",
        null,
        null,
        "Must be in manual lock mode",
        "Lock timeout expired",
        "Primary and mirror chunk bad",
        "Can't attach to shared memory",
        "Interrupted ISAM call",
        "Operation disallowed on SMI pseudo table",
        "Invalid collation specifier",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "Locking or nodesize change",
        null,
        null,
        null,
        "Can't open config file",
        "Illegal config file value",
        "Bad config number",
        "Illegal number of users",
        "Illegal number of locks",
        "Illegal number of files",
        "Illegal number of buffs",
        "'shmget' error",
        "'shmctl' error",
        "'semget' error",
        "'semctl' error"
    };

    // Current status value
    public static int is_nerr; // number of ISAM errors
    /**
     * Changed only by setRecnum in this class; no native wrapper here writes it.
     */
    public static long isrecnum; // current record number
    /**
     * Changed only by setReclen in this class.
     */
    public static int isreclen; // current record length
    public static int iserrno; // current error number
    /**
     * Changed only by setErrio in this class; check updates iserrno alone.
     */
    public static int iserrio; // current I/O error
    public static char isstat1; // current ISAM status key 1
    public static char isstat2; // current ISAM status key 2
    public static char isstat3; // current ISAM status key 3
    public static char isstat4; // current ISAM status key 4

    /**
     * Byte order used for native values
     */
    public static boolean LITTLE_ENDIAN = false; // Initially Java thinks it is Big Endian

    public static boolean isLittleEndian() {
        return LITTLE_ENDIAN;
    }

    public static boolean isBigEndian() {
        return !LITTLE_ENDIAN;
    }

    public static void setLittleEndian() {
        LITTLE_ENDIAN = true;
    }

    public static void setBigEndian() {
        LITTLE_ENDIAN = false;
    }

    /**
     * Precedence runs isam.cpu.endian, then ecobol.cpu.endian, then sun.cpu.endian, then os.arch,
     * then sun.io.unicode.encoding. The first property present decides the result, even if it does
     * not mention LITTLE. If none applies, LITTLE_ENDIAN keeps its current value. Exceptions are
     * swallowed.
     */
    private static void setNativeEndian() {
        try {
            String sys = null;
            String platform = null;
            if ((sys = System.getProperty("isam.cpu.endian")) != null) {
                // The match ignores case and only looks for LITTLE as a substring, so any value
                // without it means big endian.
                LITTLE_ENDIAN = (sys.toUpperCase().indexOf("LITTLE") >= 0);
            } else if ((sys = System.getProperty("ecobol.cpu.endian")) != null) {
                LITTLE_ENDIAN = (sys.toUpperCase().indexOf("LITTLE") >= 0);
            } else if ((sys = System.getProperty("sun.cpu.endian")) != null) {
                LITTLE_ENDIAN = (sys.toUpperCase().indexOf("LITTLE") >= 0);
            } else if ((sys = System.getProperty("os.arch")) != null
                    && ((platform = sys.toUpperCase()).indexOf("86") >= 0 || platform.indexOf("PENTIUM") >= 0 || platform.indexOf("IA32") >= 0 || platform.indexOf("IA-32") >= 0)) {
                LITTLE_ENDIAN = true; // i86 and x86 architecture
            } else if ((sys = System.getProperty("sun.io.unicode.encoding")) != null) {
                LITTLE_ENDIAN = (sys.toUpperCase().indexOf("LITTLE") >= 0);
            }
        } catch (final Throwable t) {
        }
    }

    /**
     * Set a short value with native Endianness
     * 
     * @param b  - the byte array
     * @param o - start byte
     * @param s - the short value
     */
    public static void setNativeShort(final byte b[], final int o, final int s) {
        if (LITTLE_ENDIAN) {
            b[0 + o] = (byte)((s >> 0) & 0xff);
            b[1 + o] = (byte)((s >> 8) & 0xff);
        } else {
            b[0 + o] = (byte)((s >> 8) & 0xff);
            b[1 + o] = (byte)((s >> 0) & 0xff);
        }
    }

    /**
     * Get a short value with native Endianness
     * 
     * @param b  - the byte array
     * @param o - start byte
     * @return the short value
     */
    public static int getNativeShort(final byte b[], final int o) {
        if (LITTLE_ENDIAN) {
            return ((b[1 + o] & 0xff) << 8) | ((b[0 + o] & 0xff) << 0);
        } else {
            return ((b[0 + o] & 0xff) << 8) | ((b[1 + o] & 0xff) << 0);
        }
    }

    /**
     * Set an int with native Endianness
     * 
     * @param b - the byte array
     * @param o   - start byte
     * @param i     - the int value
     */
    public static void setNativeInt(final byte[] b, final int o, final int i) {
        if (LITTLE_ENDIAN) {
            b[0 + o] = (byte)((i >> 0) & 0xff);
            b[1 + o] = (byte)((i >> 8) & 0xff);
            b[2 + o] = (byte)((i >> 16) & 0xff);
            b[3 + o] = (byte)((i >> 24) & 0xff);
        } else {
            b[0 + o] = (byte)((i >> 24) & 0xff);
            b[1 + o] = (byte)((i >> 16) & 0xff);
            b[2 + o] = (byte)((i >> 8) & 0xff);
            b[3 + o] = (byte)((i >> 0) & 0xff);
        }
    }

    /**
     * Get an int value with native Endianness
     * 
     * @param b - the byte array
     * @param o   - start byte
     * @return the int value
     */
    public static int getNativeInt(final byte[] b, final int o) {
        if (LITTLE_ENDIAN) {
            return ((b[3 + o] & 0xff) << 24) | ((b[2 + o] & 0xff) << 16) | ((b[1 + o] & 0xff) << 8) | ((b[0 + o] & 0xff) << 0);
        } else {
            return ((b[0 + o] & 0xff) << 24) | ((b[1 + o] & 0xff) << 16) | ((b[2 + o] & 0xff) << 8) | ((b[3 + o] & 0xff) << 0);
        }
    }

}
