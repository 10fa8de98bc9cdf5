package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Capture and save a Java stack trace. The first parameter is the file name.
 * The second parameter is an optional return value where a zero is returned
 * on success and a minus one is returned on failure. The condition code is
 * similarly modified. A warning is written to the 
 * {@link java.util.logging.Logger} if this function is called without a file
 * name.
 */
public class STACKDUMP implements ICallTarget {

    private static final Logger LOGGER = Logger.getLogger(STACKDUMP.class.getName());

    @Override
    public Object call(boolean[] isRef, Object[] parms) throws Throwable {

        // The Throwable is created before the argument check so both the logged warning and the
        // saved trace start at this call.
        Throwable t = new Throwable ();
        if (parms == null || parms.length < 1 || parms[0] == null) {
            LOGGER.log(Level.WARNING, "STACKDUMP", t);
            CONDITION_CODE.setCCE();
            return null;
        }

        String path = ((IDatatype) parms[0]).toText().trim();
        int returnValue = 0;
        try {
            // Any failure to open or write the file lands in the catch below, giving -1 and setCCL
            // instead of setCCE.
            FileOutputStream fos = new FileOutputStream(path);
            PrintWriter pw =
                    new PrintWriter(fos);
            t.printStackTrace(pw);
            pw.close();
            fos.close();
            CONDITION_CODE.setCCE();
        }
        catch (Throwable x) {
            returnValue = -1;
            CONDITION_CODE.setCCL();
        }

        // The result is stored only when a non-null second parameter is supplied; the method
        // itself always returns null.
        if (parms.length >= 2 && parms[1] != null) {
            ((IDatatype) parms[1]).fromInt(returnValue);
        }

        return null;

    }
}
