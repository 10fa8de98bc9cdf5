/*
 * Turns a JES2 VS command with MVS verb F into an HTTP GET against a CICS region and feeds the
 * reply to the JCL include parser. The constructor keeps the command, verb and operand list.
 * execute resolves the region and program operands through systemParms and adds Basic credentials
 * when both a user and a password are configured for the region. It then hands the response stream
 * to JCLParser.processInclude. Both failure paths and the success path also append an HCI message
 * to errorList.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public class JES2Command {
    private String jes2Command;
    private String mvsCommand;
    private NameValue jes2cmdopers;

    public JES2Command(String jes2Command, String mvsCommand,
                       NameValue jes2cmdopers) {
        this.jes2Command = jes2Command;
        this.mvsCommand = mvsCommand;
        this.jes2cmdopers = jes2cmdopers;
    }
    public ProcCard execute(NameValue systemParms, int jobid,
	                        LinkedList<String> errorList,
                            int cardOffset, StepCard inStep) {
        // Any other command or verb, or a missing operand list, is rejected with HCI185W and a
        // null result; a null verb is shown as an empty string in the message.
        if (jes2Command == null || mvsCommand == null ||
            jes2cmdopers == null || !"VS".equals(jes2Command) || !"F".equals(mvsCommand)) {
            errorList.add(cardOffset++ + ":0:" + EBP.log(false, "HCI185W", new Object[]{jes2Command, (mvsCommand==null?"":mvsCommand)}));
            return null;
        }

		// These are for JES2 VS commands
	    ProcCard procLikeCard   = null;
        // Each operand's name is used as a key into systemParms; a hit replaces it with the
        // parameter's string value, otherwise the literal name is used as is.
        String   cicsRegion     = jes2cmdopers.get(0).name;
		NameValue tmpNV         = systemParms.get(cicsRegion);
		if (null != tmpNV) {
			cicsRegion          = tmpNV.toString();
		}
        String   cicsProgram    = jes2cmdopers.get(1).name;
		tmpNV                   = systemParms.get(cicsProgram);
		if (null != tmpNV) {
			cicsProgram         = tmpNV.toString();
		}
        String   user           = null;
		// Credentials are keyed by the region after substitution, so a region resolving to CICSA
		// looks up CICSAUSER and CICSAPASSWORD.
		tmpNV                   = systemParms.get(cicsRegion + "USER");
		if (null != tmpNV) {
			user                = tmpNV.toString();
		}
        String   password = null;
		tmpNV                   = systemParms.get(cicsRegion + "PASSWORD");
		if (null != tmpNV) {
			password            = tmpNV.toString();
		}

        // The request is the region followed by ?programid= and the program, so the resolved
        // region must already be a full URL with a protocol for new URL to accept it.
        StringBuilder httpRequest = new StringBuilder(cicsRegion);
		httpRequest.append("?programid=");
		httpRequest.append(cicsProgram);

        int getCode = 0;
        URL url; InputStream is;
        HttpURLConnection connection;
        try {
            url = new URL(httpRequest.toString()); // Can throw MalformedURLException
            connection = (HttpURLConnection)
                    url.openConnection(); // Can throw IOException

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            if (null != user && null != password) {
                String EBPPlexAuth;
	            // The header value is Basic plus the Base64 encoding of user:password taken as
	            // UTF-8 bytes.
	            EBPPlexAuth = "Basic " + DatatypeConverter.printBase64Binary((user+":"+password).getBytes("UTF-8"));
                connection.setRequestProperty("Authorization", EBPPlexAuth);
            }

            is = connection.getInputStream(); // Can throw IOException

            getCode = connection.getResponseCode(); // Can throw IOException

            // The parsed include result becomes the return value; the reply code read just above
            // is only logged.
            procLikeCard = JCLParser.processInclude(jobid, is, errorList, cardOffset, inStep);
            is.close();
        } catch (MalformedURLException mue) {
            errorList.add(cardOffset++ + ":0:" + EBP.log(false, "HCI186I", new Object[]{jes2Command, mvsCommand, httpRequest.toString(), "MalformedURLException: " + mue.getMessage()}));
            return null;
        } catch (IOException ioe){
            errorList.add(cardOffset++ + ":0:" + EBP.log(false, "HCI186I", new Object[]{jes2Command, mvsCommand, httpRequest.toString(), "IOException: " + ioe.getMessage()}));
            return null;
        }
        // Success also adds an HCI186I entry carrying the HTTP reply code to errorList, so
        // errorList receives informational entries as well as errors.
        errorList.add(cardOffset++ + ":0:" + EBP.log(false, "HCI186I", new Object[]{jes2Command, mvsCommand, httpRequest.toString(), "HTTP reply code: " + getCode}));
        return procLikeCard;
    }
}
