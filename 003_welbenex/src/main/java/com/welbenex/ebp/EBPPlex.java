/*
 * Keeps job dataset locks consistent across a group of nodes that post small XML documents to each
 * other's "/lock" path over HTTP. All state is static: this node's own address, the known peers,
 * two top peers that receive LOCK and UNLK requests, and an optional Basic authorization header.
 * Init reads the configuration and starts one background thread that sends HELO to the configured
 * peer, backing off, until it answers or a peer gets added. Response is the receiving side and
 * dispatches the six operations. Lock and Unlock are the job-facing calls, and unreachable peers
 * are dropped through RemovePeer, which picks a replacement top peer and tells the others with
 * GDAY.
 */
package com.welbenex.ebp;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Instances exist only to run the startup thread; every other member is static, so one node's
 * EBPPlex state is shared by the startup thread and by every incoming Response call.
 */
public class EBPPlex implements Runnable {

    /**
     * This node's own address as peers reach it; it is sent as "from" and compared with the top
     * peers. Null means EBPPlex is off for this node, and most entry points check it first.
     */
    private static String EBPPlexNode = null;
    /**
     * Peers known to this node, without duplicates because AddPeer checks before adding. A
     * non-empty list is what ends the startup HELO loop in Start.
     */
    private static ArrayList<String> EBPPlexPeers = new ArrayList<String>();
    /**
     * The two top peers are the nodes that SendLocks and SendUnlocks contact; either may be this
     * node itself, in which case it is skipped.
     */
    private static String TopPeer1 = null;
    private static String TopPeer2 = null;
    /**
     * Value of "ebpplexpeer": the node this one sends its first HELO to.
     */
    private static String ConfiguredPeer = null;
    /**
     * The complete Authorization header value, or null to send none.
     */
    private static String EBPPlexAuth = null;

    /**
     * Each name is sent verbatim inside the oper element, and Response maps the received text back
     * with string comparisons.
     */
    private enum EBPPlexOp {
        HELO,
        CHEK,
        LOCK,
        UNLK,
        LIST,
        GDAY,
    }
    /**
     * The only reply elements Request parses back into the caller's attribute map.
     */
    private static final String[] RESPONSEPARMS = {"status", "code", "message"};

    /**
     * Non-null while the startup thread is pending; Status then reports "looking", and AddPeer
     * calls shutdown on it so the HELO loop stops.
     */
    private static EBPPlex Startup = null;

    // Reads the EBPPlex configuration.  Without a configured peer, any running EBPPlex is finished;
    // otherwise the startup thread is launched to contact the configured peer
    public static void Init() {
        
        // Outside that mode EBPPlex stays untouched, whatever the configuration says.
        if (!EBP.HC_INSIDE_EBP)
            return;
        
        ConfiguredPeer = EBPConfig.getPropertyString("ebpplexpeer");
        // An empty or missing peer turns EBPPlex off, saying GDAY to current peers first if it was
        // on.
        if (ConfiguredPeer == null || ConfiguredPeer.isEmpty()) {
            if (EBPPlexNode != null) {
                Finish();
                EBPPlexNode = null;
            }
            return;
        }
        
        EBPPlexNode = EBPConfig.getPropertyString("ebpplexnode");
        // A configured peer without a configured own address is an error; the node stays off and
        // the peer list is emptied.
        if (EBPPlexNode == null || EBPPlexNode.isEmpty()) {
            EBP.log(true, "HCI903E");
            EBPPlexNode = null;
            EBPPlexPeers.clear();
            return;
        }

        String auth = EBPConfig.getPropertyString("ebpplexauth");
        if (auth == null || auth.isEmpty())
            EBPPlexAuth = null;
        else {
            try {
                // The configured value is encoded as-is, so "a:b" gives the header "Basic YTpi".
                EBPPlexAuth = "Basic " + DatatypeConverter.printBase64Binary(auth.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Ignore this exception, since it should not occur
            }
        }

        // At most one startup thread is launched; a second Init while it is still pending does not
        // start another.
        if (Startup == null) {
            Startup = new EBPPlex();
            Startup.startup();
            // When the thread starts, it calls Start(), which contacts the configured peer
        }
    }

    /**
     * Runs on the startup thread. Between failed HELOs it sleeps 1, 2, 4, 8, 16, 32 and 64
     * seconds, then 60 seconds each time, because the doubling stops only after the value has
     * passed 60.
     */
    public static void Start() {
        int seconds = 1;

        // The loop stops once the peer or own address is cleared, EBP stops running, shutdown was
        // called, or any peer has been added. Startup must be set here, which run guarantees.
        while ((ConfiguredPeer != null && !ConfiguredPeer.isEmpty()) && EBP.HC_EBP_RUNNING && 
               (EBPPlexNode != null && !EBPPlexNode.isEmpty()) && 
               (Startup.keepGoing) && (EBPPlexPeers.size() == 0)) {

            EBP.ParmsDict response = new EBP.ParmsDict();
            // Request returns true when the peer could not be reached; a reached peer must also
            // answer code "0".
            boolean rc = Request(ConfiguredPeer, EBPPlexOp.HELO, response);
            String code = response.get("code");
            if (code == null)
                code = "";
            // Before answering HELO the peer sends CHEK back to this node, and handling that CHEK
            // adds the peer and calls shutdown. A successful reply therefore normally arrives with
            // the loop condition already false.
            if (rc || !"0".equals(code)) {
                String message = response.get("message");
                if (message == null)
                    message = "communication error";
                EBP.log(true, "HCI906E", EBPPlexNode, ConfiguredPeer, code, message);
                try {
                    Thread.sleep(1000 * seconds);
                    if (seconds < 60)
                        seconds *= 2;
                    else
                        seconds = 60;
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                EBP.log(true, "HCI902I", EBPPlexNode, "with", ConfiguredPeer);
                break;
            }
        }
    }

    /**
     * GDAY names this node as "from", so each peer removes it. Replies are not read, and all state
     * is cleared afterwards whatever the peers answered.
     */
    public static void Finish() {
        if (EBPPlexNode == null || EBPPlexNode.isEmpty())
            return;

        for (String aPeer: EBPPlexPeers) {
            EBPPlex.Request(aPeer, EBPPlexOp.GDAY, null);
        }

        EBPPlexNode = null;
        EBPPlexPeers.clear();
        EBPPlexAuth = null;
        Startup = null;
        TopPeer1 = null;
        TopPeer2 = null;
    }

    // When Lock is called, all the DSNs of the job are sent to the top peers to be locked there too
    static int heartbeat = 4;

    /**
     * Returns true when the job may run. With EBPPlex off it always does. Otherwise a job-name
     * lock must first pass locally, and then the job's datasets must be locked on the top peers.
     * The failure paths release tryLock, so passing the local check is treated as holding it.
     */
    public static boolean Lock(String jobName, int jobID, Resource.ResourceGroup allLocks) {
        if (EBPPlexNode != null) {
            Resource tryLock = new Resource("JOBNAME=" + jobName, Resource.LockType.EXC, jobID, Resource.Term.LONG);
            // If the local node itself says no, then we say no
            if (!Resource.canLockResource(tryLock)) {
                // The static heartbeat starts at 4, so refusals one to three only return false;
                // the fourth brings it to 0 and probes the top peers. It is reset to 4 afterwards
                // and after each successful SendLocks.
                if (--heartbeat <= 0) {
                    // make sure we are still connected to the top nodes.
                    // Take any errors out as peers
                    if (TopPeer1 != null && !EBPPlexNode.equals(TopPeer1) && Request(TopPeer1, EBPPlexOp.HELO, null)) {
                        // A HELO that fails to connect drops that top peer; RemovePeer picks a
                        // replacement without telling the other peers.
                        EBP.log(true, "HCI908I", EBPPlexNode, TopPeer1, 500, "Can't connect");
                        RemovePeer(TopPeer1, false);
                    }
                    if (TopPeer2 != null && !EBPPlexNode.equals(TopPeer2) && Request(TopPeer2, EBPPlexOp.HELO, null)) {
                        EBP.log(true, "HCI908I", EBPPlexNode, TopPeer2, 500, "Can't connect");
                        RemovePeer(TopPeer2, false);
                    }
                    // With no peers left EBPPlex is switched off for this node. The return below
                    // then gives true, so the job is no longer held back.
                    if (EBPPlexPeers.isEmpty()) {
                        EBP.log(true, "HCI909W");
                        Resource.releaseResource(tryLock);
                        EBPPlexNode = null;
                    }
                    else
                        heartbeat = 4;
                }
                
                // other networks may have the resource locked.  Return false to pause
                // before trying again
                return (EBPPlexNode == null);
            }

            // Each dataset becomes one element named after it, whose value is its lock intent.
            EBP.ParmsDict attr = new EBP.ParmsDict();
            Enumeration<Resource> iter = allLocks.elements(); 
            while (iter.hasMoreElements()) {
                Resource aResource = iter.nextElement();
                Resource.LockType lt = aResource.getIntent();
                // national characters, which no XML name may hold, go as _xHHHH_ (ReceiveLocks decodes them)
                attr.put("dsn_" + aResource.getDSN().replace("$", "_x0024_").replace("#", "_x0023_").replace("@", "_x0040_").replace('.', '_'), lt.toString());
            }
            // ReceiveLocks on the top peer ignores the whole request when jobid is missing or not
            // a number.
            attr.put("jobname", jobName);
            attr.put("jobid", jobID+"");
            
            // A refusal releases the local job-name lock, so the caller's next attempt starts from
            // the local check again.
            if (!SendLocks(attr)) {
                Resource.releaseResource(tryLock);
                return false;
            }
            else
                heartbeat = 4;
        }

        return true;
    }

    /**
     * Rebuilds a Resource equal to the one Lock created so it can be released locally, then sends
     * UNLK to the top peers.
     */
    public static void Unlock(String jobName, Integer jobID) {
        if (EBPPlexNode != null) {
            Resource.releaseResource(new Resource("JOBNAME=" + jobName, Resource.LockType.EXC, jobID, Resource.Term.LONG));
            EBP.ParmsDict attr = new EBP.ParmsDict();
            attr.put("jobname", jobName);
            attr.put("jobid", jobID+"");
            SendUnlocks(attr);
        }
    }
    
    /**
     * Sends with this node as "from"; the four-argument form lets a node speak on behalf of
     * another one.
     */
    private static boolean Request(String toPeer, EBPPlexOp op, EBP.ParmsDict attr) {
        return Request(toPeer, op, EBPPlexNode, attr);
    }

    // Returns true when the peer could not be reached
    private static boolean Request(String toPeer, EBPPlexOp op, String from, EBP.ParmsDict attr) {
        // Builds for example <lock
        // timestamp="..."><from>nodeA</from><oper>LOCK</oper><jobname>J</jobname>...</lock>.
        // Values are inserted as they are, and attr entries follow in the map's iteration order.
        try {
            EBP.log(true, "HCI907D", EBPPlexNode, op.toString(), toPeer);
            String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            msg += "<lock timestamp=\"" + EBP.getTimestamp(null) + "\"><from>" + from + "</from>"; 
            switch (op) {
            case HELO:
                msg += "<oper>HELO</oper><to>" + toPeer + "</to>";
                break;
            case CHEK:
                msg += "<oper>CHEK</oper><to>" + toPeer + "</to>";
                // The first CHEK a node sends also settles the top peers: if no top peers are
                // known yet, the sender becomes TopPeer1 and the receiver TopPeer2. The receiver
                // adopts both from top1 and top2 in Response.
                if (TopPeer1 == null)
                    TopPeer1 = EBPPlexNode;
                msg += "<top1>" + TopPeer1 + "</top1>"; 
                if (TopPeer2 == null)
                    TopPeer2 = toPeer;
                msg += "<top2>" + TopPeer2 + "</top2>";
                break;
            case LOCK:
                msg += "<oper>LOCK</oper>"; 
                break;
            case UNLK:
                msg += "<oper>UNLK</oper>"; 
                break;
            case LIST:
                msg += "<oper>LIST</oper>"; 
                break;
            case GDAY:
                msg += "<oper>GDAY</oper>"; 
                break;
            }

            if (attr != null) {
                Iterator<Map.Entry<String, String>> iter = attr.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> tagValue = iter.next();
                    String tag = tagValue.getKey();
                    msg += "<" + tag + ">" + tagValue.getValue() + "</" + tag + ">";
                }
            }
            msg += "</lock>";

            // Peer strings are base addresses; "/lock" is appended to each one.
            URL U = new URL(toPeer + "/lock");
            HttpURLConnection UC = (HttpURLConnection) U.openConnection();
            UC.setDoOutput(true);
            UC.setDoInput(true);
            UC.setRequestMethod("POST");
            UC.setRequestProperty("Content-Type", "text/xml");
            // Content-Length is the number of UTF-8 bytes, which is larger than the character
            // count for non-ASCII text.
            byte[] flow = new byte[0];
            try {
                flow = msg.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // I think this cannot happen
            }
            UC.setRequestProperty("Content-Length", "" + flow.length);
            if (EBPPlexAuth != null)
                UC.setRequestProperty("Authorization", EBPPlexAuth);

            OutputStream os = UC.getOutputStream();
            os.write(flow);
            os.flush();

            // HttpURLConnection throws IOException here for error statuses, so such replies count
            // as unreachable.
            InputStream is = UC.getInputStream();
            // read the response
            if (attr != null) {
                attr.clear();
                EBPJavax.parseXmlPropertyStream(new InputStreamReader(is), RESPONSEPARMS, attr);
            }
            os.close();
            is.close();
            return false;
        } catch (MalformedURLException e) {
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Handles one incoming request whose elements were parsed into attr, and writes the reply into
     * the same map. Returns true when the reply is an error. userName is passed on when this call
     * writes configuration.
     */
    public static boolean Response(EBP.ParmsDict attr, String userName) {
        // Gives a configured but idle node the chance to set itself up before handling the
        // request.
        if (EBPPlexNode == null)
            Init();

        String oper = attr.get("oper");
        EBPPlexOp op;
        if ("LOCK".equals(oper))
            op = EBPPlexOp.LOCK;
        else if ("UNLK".equals(oper))
            op = EBPPlexOp.UNLK;
        else if ("HELO".equals(oper))
            op = EBPPlexOp.HELO;
        else if ("CHEK".equals(oper))
            op = EBPPlexOp.CHEK;
        else if ("LIST".equals(oper))
            op = EBPPlexOp.LIST;
        else if ("GDAY".equals(oper))
            op = EBPPlexOp.GDAY;
        else {
            attr.put("status", "500");
            attr.put("code", "HCI912E");
            attr.put("message", EBP.log(false, "HCI912E", "Bad"));
            return true;
        }

        String from = attr.get("from");
        // Only LIST may arrive without a sender.
        if (from == null && op != EBPPlexOp.LIST) {
            attr.put("status", "500");
            attr.put("code", "HCI911E");
            attr.put("message", EBP.log(false, "HCI911E"));
            return true;
        }

        String to = attr.get("to");
        String top1 = attr.get("top1");
        String top2 = attr.get("top2");

        // An unconfigured node that gets a request adopts the "to" address as its own and the
        // sender as its configured peer, and saves both. For example, a CHEK to nodeB from nodeA
        // makes nodeB a node whose peer is nodeA.
        if (EBPPlexNode == null && op != EBPPlexOp.LIST) {
            if (to == null) {
                attr.put("status", "500");
                attr.put("code", "HCI912E");
                attr.put("message", EBP.log(false, "HCI912E", "EBPPlex Not Configured or out of sequence"));
                return true;
            }
            
            // This situation happens to a system that is not configured.  Then a call is received
            // from another system that is configured.
            EBPPlexNode = to;
            EBPConfig.setPropertyString("ebpplexpeer", from, userName);
            EBPConfig.setPropertyString("ebpplexnode", EBPPlexNode, userName);
            EBP.log(true, "HCI902I", EBPPlexNode, "by", from);
        }

        EBP.log(true, "HCI905D", EBPPlexNode, oper, from);

        switch (op) {
        case HELO:
            // The sender is accepted only if this node can reach it with CHEK, and that CHEK also
            // sends it the top peers. For a proxy HELO "from" is the new node, so the check goes
            // straight to it. The proxy flag stops AddPeer from spreading the introduction again.
            if (Request(from, EBPPlexOp.CHEK, null)) {
                attr.put("status", "500");
                attr.put("code", "HCI912E");
                attr.put("message", EBP.log(false, "HCI912E", "No"));
                return true;
            }
            AddPeer(from, (attr.get("proxy") != null));
            attr.put("status", "200");
            attr.put("code", "0");
            attr.put("message", "OK");
            break;
        case CHEK:
            // A node must not be its own peer.
            if (from.equals(EBPPlexNode)) {
                attr.put("status", "500");
                attr.put("code", "HCI913E");
                attr.put("message", EBP.log(false, "HCI913E"));
                break;
            }
            if (!EBPPlexPeers.contains(from)) {
                AddPeer(from, false);
            }
            // top2 is applied only when top1 is also present.
            if (top1 != null) {
                TopPeer1 = top1;
                if (top2 != null)
                    TopPeer2 = top2;
            }
            attr.put("status", "200");
            attr.put("code", "0");
            attr.put("message", "OK");
            break;
        case LOCK:
            // ReceiveLocks sets code and message. Status is 200 even when refused, and code "100"
            // tells the requester it was a refusal and not an error.
            ReceiveLocks(attr);
            attr.put("status", "200");
            break;
        case UNLK:
            ReceiveUnlocks(attr);
            attr.put("status", "200");
            attr.put("code", "0");
            attr.put("message", "OK");
            break;
        case LIST:
            ListLocks(attr);
            attr.put("status", "200");
            attr.put("code", "0");
            attr.put("message", "OK");
            break;
        case GDAY:
            // A GDAY may carry a replacement top peer in top1; it fills the first empty slot only.
            if (top1 != null) {
                if (TopPeer1 == null)
                    TopPeer1 = top1;
                else if (TopPeer2 == null)
                    TopPeer2 = top1;
            }
            // In a GDAY, "from" names the node to drop. That is the sender when a node finishes,
            // or a dead node when AddPeer or RemovePeer pass the news on.
            RemovePeer(from, false);
            attr.put("status", "200");
            attr.put("code", "0");
            attr.put("message", "OK");
            break;
        }

        return false;
    }

    /**
     * For example "on: nodeA; is top peer; peers: [nodeB]; top peers: nodeA, nodeB".
     */
    public static String Status() {
        if (EBPPlexNode == null)
            return "off";

        if (Startup != null)
            return "looking";

        String status = "on: " + EBPPlexNode;
        if (isTopPeer(EBPPlexNode)) {
            status += "; is top peer";
        }
        status += "; peers: " + EBPPlexPeers.toString();
        if (TopPeer1 != null || TopPeer2 != null) {
            status += "; top peers: ";
            if (TopPeer1 != null)
                status += TopPeer1;
            if (TopPeer1 != null && TopPeer2 != null)
                status += ", ";
            if (TopPeer2 != null)
                status += TopPeer2;
        }
        return status;
    }

    /**
     * The argument must not be null; a null top slot never matches.
     */
    private static boolean isTopPeer(String peer) {
        return (peer.equals(TopPeer1) || peer.equals(TopPeer2));
    }

    /**
     * A missing or non-numeric jobid returns without setting code or message, so the reply lacks
     * code "0" and SendLocks counts it as a refusal.
     */
    private static void ReceiveLocks(EBP.ParmsDict attr) {
        String jobName = attr.get("jobname");
        Integer jobId = null;
        try {
            String jobIdStr = attr.get("jobid");
            if (jobIdStr == null)
                return;
            jobId = Integer.parseInt(jobIdStr);
        } catch (NumberFormatException e) {
            return;
        }

        Enumeration<String> iter = attr.keys();
        Resource.ResourceList resources = new Resource.ResourceList();
        
        while (iter.hasMoreElements()) {
            String aKey = iter.nextElement();
            if (aKey.startsWith("dsn_")) {
                // Any intent other than "EXC" is taken as shared.
                Resource.LockType lt = "EXC".equals(attr.get(aKey)) ? Resource.LockType.EXC : Resource.LockType.SHR;
                // The hex escapes are decoded before underscores turn back into dots, so their own
                // underscores survive. "dsn_SYS1_A_x0024_B" gives "SYS1.A$B", which is how Lock
                // encoded it.
                resources.add(new Resource(aKey.substring(4).replace("_x0024_", "$").replace("_x0023_", "#").replace("_x0040_", "@").replace('_', '.'), lt, jobId, Resource.Term.SHORT));
            }
        }

        // The job-name lock is checked together with the datasets in one call, so a second request
        // for the same job is refused while the first holds it.
        resources.add(new Resource("JOBNAME=" + jobName, Resource.LockType.EXC, jobId, Resource.Term.LONG));
        
        if (Resource.canLockResource(resources)) {
            attr.put("message", "OK");
            attr.put("code", "0");
        }
        else {
            attr.put("message", "Can't lock");
            // This code will be returned to the caller, so it needs to be distinguished from rc=500 that
            // is returned when we have a fatal error
            attr.put("code", "100");
        }
    }
    
    /**
     * Only the job id is used: everything held under it is released, including the job-name lock.
     */
    private static void ReceiveUnlocks(EBP.ParmsDict attr) {
        if (attr == null)
            return;

        Integer jobId = null;
        try {
             String jobIdStr = attr.get("jobid");
             if (jobIdStr == null)
                 return;
             jobId = Integer.parseInt(jobIdStr);
        } catch (NumberFormatException e) {
            return;
        }

        Resource.releaseAllResources(jobId);
    }

    /**
     * Returns false only when a top peer explicitly refuses. An unreachable top peer, or one that
     * answers with a non-200 status, is removed and treated as if it had granted.
     */
    private static boolean SendLocks(EBP.ParmsDict attr) {
        // ask TopPeer1 first if it is valid and not us
        if (TopPeer1 != null && !TopPeer1.equals(EBPPlexNode)) {
            // Request replaces attr with the reply, so the request is kept here to send again to
            // TopPeer2.
            EBP.ParmsDict attrCopy = new EBP.ParmsDict(attr);
            if (Request(TopPeer1, EBPPlexOp.LOCK, attr) || (attr != null && attr.get("status") != null && !attr.get("status").equals("200"))) {
                RemovePeer(TopPeer1, true);
                attr = attrCopy;
            }
            else {
                String code = attr.get("code");
                if (!"0".equals(code)) {
                    // TopPeer1 can't lock
                    return false;
                }
                else
                    // TopPeer1 granted the lock.  Restore the attr to ask TopPeer2 as well
                    attr = attrCopy;
            }
        }

        // A missing second top peer, or this node in that slot, completes the lock with what
        // TopPeer1 answered.
        if (TopPeer2 == null || TopPeer2.equals(EBPPlexNode))
            return true;
        String jobID = attr.get("jobid");
        String jobName = attr.get("jobname");
        // The ids are needed to undo TopPeer1's lock if TopPeer2 refuses.
        if (jobID == null || jobName == null)
            return true;

        // Reached with a 200 or absent status counts as answered; code "0" means granted, and any
        // other code falls through to undo.
        if (!Request(TopPeer2, EBPPlexOp.LOCK, attr) && (attr == null || attr.get("status") == null || attr.get("status").equals("200"))) {
            String code = attr.get("code");
            if ("0".equals(code))
                return true;
        }
        else {
            // Like TopPeer1 above, an unreachable TopPeer2 is dropped and does not block the job.
            RemovePeer(TopPeer2, true);
            return true;
        }

        // TopPeer2 can't lock.  Release whatever TopPeer1 has locked for this job
        if (TopPeer1 != null) {
            attr.clear();
            attr.put("jobid", jobID);
            attr.put("jobname", jobName);
            if (Request(TopPeer1, EBPPlexOp.UNLK, attr) || (attr != null && attr.get("status") != null && !attr.get("status").equals("200"))) {
                RemovePeer(TopPeer1, true);
            }                
        }

        return false;
    }

    /**
     * Both ids must be present. Each top peer that is not this node gets an UNLK, and a failing
     * one is removed and reported to the rest.
     */
    private static void SendUnlocks(EBP.ParmsDict attr) {
        String jobId = attr.get("jobid");
        String jobName = attr.get("jobname");
        if (jobId == null || jobName == null)
            return;

        if (TopPeer1 != null && !TopPeer1.equals(EBPPlexNode)) {
            if (Request(TopPeer1, EBPPlexOp.UNLK, attr) || (attr != null && attr.get("status") != null && !attr.get("status").equals("200"))) {
                RemovePeer(TopPeer1, true);
            }
            // Clear the attr so we don't send stuff the second time that we sent the first time
            attr.clear();
        }
        // The ids are put back because the first Request replaced the map with TopPeer1's reply
        // and it was then cleared.
        if (TopPeer2 != null && !TopPeer2.equals(EBPPlexNode)) {
            attr.put("jobid", jobId);
            attr.put("jobname", jobName);
            if (Request(TopPeer2, EBPPlexOp.UNLK, attr) || (attr != null && attr.get("status") != null && !attr.get("status").equals("200"))) {
                RemovePeer(TopPeer2, true);
            }
        }
    }

    /**
     * Adding a peer already known does nothing. For a direct newcomer every other known peer is
     * sent a HELO on the newcomer's behalf, so each of them checks and adds it too. Peers that
     * fail are dropped, and every remaining peer, the newcomer included, is sent a GDAY naming
     * each dropped one.
     */
    private static void AddPeer(String newPeer, boolean isProxy) {
        if (EBPPlexPeers.contains(newPeer))
            return;

        EBP.log(true, "HCI904I", EBPPlexNode, newPeer);
        EBPPlexPeers.add(newPeer);

        // isProxy tells us that the peer was introduced by another node.  Otherwise, the other known
        // peers need to know about the new peer.  We send them a HELO with "proxy" attribute.
        if (!isProxy) {
            EBP.ParmsDict proxy = new EBP.ParmsDict();
            
            Iterator<String> iter = EBPPlexPeers.iterator(); 
            ArrayList<String> quietNodes = new ArrayList<String>();
            while (iter.hasNext()) {
                String anotherPeer = iter.next();
                if (!anotherPeer.equals(newPeer)) {
                    proxy.clear();
                    proxy.put("proxy", "yes");
                    // The map is refilled each time because Request replaces it with the previous
                    // reply.
                    boolean rc = Request(anotherPeer, EBPPlexOp.HELO, newPeer, proxy);
                    String code = proxy.get("code");
                    if (code == null)
                        code = "";
                   
                    if (rc || !"0".equals(code)) {
                        String message = proxy.get("message");
                        if (message == null)
                            message = "communication error";
                        EBP.log(true, "HCI908I", EBPPlexNode, anotherPeer, code, message);
                        quietNodes.add(anotherPeer);
                        // Removing through the iterator keeps the loop valid while the list
                        // shrinks.
                        iter.remove();
                    }
               }
            }
            if (quietNodes.size() > 0) {
                iter = EBPPlexPeers.iterator(); 
                while (iter.hasNext()) {
                    String anotherPeer = iter.next();
                    for (String aDeadNode: quietNodes) {
                        // The result is ignored; a peer that misses this GDAY is not retried.
                        if (Request(anotherPeer, EBPPlexOp.GDAY, aDeadNode, null)) {
                        }
                    }
                }
            }
        }

        // Any added peer ends the startup HELO loop.
        if (Startup != null)
            Startup.shutdown();
    }

    // Removes a peer.  If it was a top peer, another reachable peer (or this node) is chosen in its
    // place.  With tellEveryone, the remaining peers are sent a GDAY naming the removed peer
    private static void RemovePeer(String oldPeer, boolean tellEveryone) {
        String candidateTopPeer = null;
        EBPPlexPeers.remove(oldPeer);
        // Only removing a top peer needs a replacement. Request's CHEK case fills an empty
        // TopPeer1 with this node before sending, so after the first probe the slots below may
        // already be set.
        if (isTopPeer(oldPeer)) {
            if (oldPeer.equals(TopPeer1))
                TopPeer1 = null;
            if (oldPeer.equals(TopPeer2))
                TopPeer2 = null;

            // We need to pick a new top.  Check the other peers to make sure they are up
            ArrayList<String> removeMe = new ArrayList<String>();
            for (String anotherPeer: EBPPlexPeers) {
                // This node and the remaining top peer cannot be the replacement.
                if (anotherPeer.equals(EBPPlexNode) || isTopPeer(anotherPeer))
                    continue;
                // The first peer that answers CHEK becomes the candidate. Peers that fail are
                // collected and removed after the loop, each with its own reselection and notices.
                if (!Request(anotherPeer, EBPPlexOp.CHEK, null)) {
                    candidateTopPeer = anotherPeer;
                    break;
                }
                else
                    removeMe.add(anotherPeer);
            }
            // we are operating within an iterator, so deferring the updates until out of the loop
            for (String removePeer: removeMe) 
                RemovePeer(removePeer, tellEveryone);
            // Without a reachable candidate this node takes the slot, unless it is a top peer
            // already.
            if (candidateTopPeer == null && !isTopPeer(EBPPlexNode))
                candidateTopPeer = EBPPlexNode;
            if (TopPeer1 == null)
                TopPeer1 = candidateTopPeer;
            else if (TopPeer2 == null)
                TopPeer2 = candidateTopPeer;
        }

        // Each other peer gets a GDAY naming the removed node, plus the candidate as top1 when
        // there is one. A peer that cannot be reached is removed the same way after the loop.
        if (tellEveryone) {
            ArrayList<String> removeMe = new ArrayList<String>();
            for (String anotherPeer: EBPPlexPeers) {
                EBP.ParmsDict attr = null;
                // tells other peers about the new top peer candidate
                if (candidateTopPeer != null) {
                    // A fresh map is built per peer because Request overwrites it with each reply.
                    attr = new EBP.ParmsDict();
                    attr.put("top1", candidateTopPeer);
                }
                if (!anotherPeer.equals(oldPeer) && !anotherPeer.equals(EBPPlexNode)) {
                    if (Request(anotherPeer, EBPPlexOp.GDAY, oldPeer, attr))
                        removeMe.add(anotherPeer);
                }
            }
            // we are operating within an iterator, so deferring the updates until out of the loop
            for (String removePeer: removeMe)
                RemovePeer(removePeer, tellEveryone);
        }
    }

    /**
     * Fills the reply with "ebpplex" on or off, numbered peers and "~"-joined lock descriptions.
     * With TopPeer1 A, TopPeer2 B and peers [B, C] it gives peer.1=A, peer.2=B and peer.3=C,
     * because top peers come first and are skipped in the list.
     */
    private static void ListLocks(EBP.ParmsDict attr) {
        Integer jobID = null;
        try {
           // A missing or non-numeric jobid leaves jobID null, which means no filter by id.
           String intStr = attr.get("jobid"); 
           if (intStr != null)
               jobID = Integer.valueOf(intStr);
        }
        catch (NumberFormatException e) {
        }
        String jobName = attr.get("jobname");
        // A blank job name also means no filter.
        if (jobName != null && jobName.trim().isEmpty())
            jobName = null;

        attr.put("ebpplex", EBPPlexNode == null ? "off" : "on");
        if (EBPPlexNode != null) {
            int peers = 1;
            if (TopPeer1 != null)
                attr.put("peer." + peers++, TopPeer1);
            if (TopPeer2 != null)
                attr.put("peer." + peers++, TopPeer2);
            if (EBPPlexPeers != null) {
                for (String aPeer : EBPPlexPeers) {
                    if (!aPeer.equals(TopPeer1) && !aPeer.equals(TopPeer2))
                        attr.put("peer." + peers++, aPeer);
                }
            }
        }
        
        Iterator<Map.Entry<String, Resource>> iter = Resource.LockedResourceIter();
        String resources = "";
        while (iter.hasNext()) {
            Map.Entry<String, Resource> entry = iter.next();
            Resource resource = entry.getValue();
            if (jobID != null && !resource.getJobID().equals(jobID))
                continue;
            // This is a prefix match: jobname "PAY" also selects "JOBNAME=PAYROLL".
            if (jobName != null && !resource.getDSN().startsWith("JOBNAME=" + jobName))
                continue;
            // Every entry is preceded by "~", so a non-empty value starts with "~".
            resources += "~" + resource.repr();
        }
        if (!resources.isEmpty())
            attr.put("resources", resources);
    }

    
    // housekeeping for the thread that performs Start()

    static final int DEFIB = 4;
    
    /**
     * Registered in EBP.runningThreads under a fixed key.
     */
    private Thread theThread = null;

    /**
     * Read by Start's loop through Startup; shutdown clears it.
     */
    private boolean keepGoing;

    private void startup() {
        keepGoing = true;
        theThread = new Thread(this);
        EBP.runningThreads.put(1001, theThread);
        theThread.start();
    }

    private void shutdown() {
        this.keepGoing = false;
    }

    /**
     * Waits two seconds, runs the HELO loop, and then clears Startup so Status stops reporting
     * "looking". If the thread is interrupted during the wait, it returns before Start and Startup
     * stays set.
     */
    public void run() {
        try {
            // short delay before contacting the configured peer
            Thread.sleep(2000);
            Start();
            Startup = null;
        } catch (InterruptedException e) {
            //...otherwise we're done
            return;
        }
    }

    /**
     * Only Init creates an instance, for the startup thread.
     */
    private EBPPlex() {
    }
}
