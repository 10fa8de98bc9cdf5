/*
 * Fills in default DD cards on a parsed job and settles a disposition conflict in sort steps,
 * changing the JobCard's steps in place. addDefaultDDCards acts only on JCL-flavor jobs and gives
 * each step a SYSOUT and a SYSERR card when it lacks one. checkForSortExtentConflict walks SORT
 * and HSORT steps and copies an input DD's disposition onto a matching output DD. Assignment text
 * is turned into DD cards through JCSParser, both for the standard SYSOUT/SYSERR assignments and
 * for the punch assignment. Steps, and any expanded procs, must already be attached to the job
 * when these methods run.
 */
package com.welbenex.jcl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class JCLDefaultDDCardsEnhancer {

    /**
     * Keyed by DD name; each value is a full ASSGN statement ending in the platform line
     * separator, ready to be parsed into a card. The HashMap's iteration order is unspecified, so
     * cards built from it may be added in either order.
     */
    private static final Map<String,String> STANDARD_ASSIGN_STATEMENT_MAP;
    static
    {
        STANDARD_ASSIGN_STATEMENT_MAP = new HashMap<>();
        STANDARD_ASSIGN_STATEMENT_MAP.put("SYSOUT", "// ASSGN SYSOUT,PRINTER " + System.lineSeparator());
        STANDARD_ASSIGN_STATEMENT_MAP.put("SYSERR", "// ASSGN SYSERR,PRINTER " + System.lineSeparator());
    }

    /**
     * Parsed on demand by createDefaultPunCard; the trailing line separator is part of the text
     * handed to the parser.
     */
    private static final String DEFAULT_PUN_ASSIGN = "// ASSGN SYS099,PUNCH,TEMP " + System.lineSeparator();

    //special case handling of z/OS JCL
    public void addDefaultDDCards(JobCard jobCard)
    {
        if (jobCard.jobFlavor == JobCard.Flavor.JCS) {
        }
        // Only JCL-flavor jobs get defaults here; jobs of any other flavor, JCS included, leave
        // their steps untouched.
        if (jobCard.jobFlavor == JobCard.Flavor.JCL) {
            //add SYSOUT and SYSERR
            addDefaultSysOUT(jobCard);
            addDefaultSysErr(jobCard);
        }
    }

    @SuppressWarnings("squid:S3776")
    public void checkForSortExtentConflict(JobCard jobCard)
    {
        for(StepCard sc : jobCard.jobSteps)
        {
            //only sort steps
            if (Objects.toString(sc.stepPgm,"").equalsIgnoreCase("HSORT") ||
                    Objects.toString(sc.stepPgm,"").equalsIgnoreCase("SORT"))
            {
                // Only the first DD whose name starts with SORTOUT and that has an extent is
                // considered; the prefix test is case-sensitive.
                DDCard sortOutWithExtent = sc.stepDDs.stream()
                        .filter(s -> Objects.toString(s.ddName,"").startsWith("SORTOUT") && s.ddCardHasExtentStatement())
                        .findFirst()
                        .orElse(null);
                if (sortOutWithExtent!=null)
                {
                    // The input must also have an extent and an equal DSN, and Objects.equals
                    // treats two null DSNs as equal. Example: SORTOUT with DSN A.B, and SORTIN
                    // with DSN A.B and status OLD, leaves SORTOUT with OLD; a SORTIN for C.D
                    // leaves SORTOUT unchanged.
                    DDCard sortInWithExtent = sc.stepDDs.stream()
                            .filter(s -> Objects.toString(s.ddName,"").startsWith("SORTIN") && s.ddCardHasExtentStatement() && Objects.equals(s.ddDSN,sortOutWithExtent.ddDSN))
                            .findFirst()
                            .orElse(null);
                    if (sortInWithExtent!=null)
                    {
                        //same dsn, so use the same disposition status
                        sortOutWithExtent.ddDispStatus = sortInWithExtent.ddDispStatus;
                    }
                }
            }
        }
    }

    private void addDefaultSysErr(JobCard theJob)
    {
        // One card object is built, and that same instance is attached to every step lacking a
        // SYSERR. Names compare case-insensitively. Only top-level steps are checked, not steps
        // inside an expanded proc.
        DDCard defaultSYSERR = new DDCard(null,theJob.jobID);
        defaultSYSERR.setDDSysout("*",null,null);
        defaultSYSERR.setDDName("SYSERR");

        for(StepCard stepCard : theJob.jobSteps)
        {
            if (stepCard.stepDDs.stream().noneMatch(dd -> defaultSYSERR.getDDName().equalsIgnoreCase(dd.getDDName())))
            {
                //not already there, add
                stepCard.add(defaultSYSERR);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void addDefaultSysOUT(JobCard theJob)
    {
        DDCard defaultSYSOUT = new DDCard(null,theJob.jobID);
        defaultSYSOUT.setDDSysout("*",null,null);
        defaultSYSOUT.setDDName("SYSOUT");

        for(StepCard stepCard : theJob.jobSteps)
        {
            // When a step has an expanded proc, the default goes into each proc step that lacks
            // one, not into the calling step itself.
            if (stepCard.expandedProc!=null)
            {
                //check for sysout in proc steps
                for(StepCard procStepCard : stepCard.expandedProc.procSteps)
                {
                    if (procStepCard.stepDDs.stream().noneMatch(dd -> defaultSYSOUT.getDDName().equalsIgnoreCase(dd.getDDName())))
                    {
                        //not already there, add
                        procStepCard.add(defaultSYSOUT);
                    }
                }
            } else
            {
                if (stepCard.stepDDs.stream().noneMatch(dd -> defaultSYSOUT.getDDName().equalsIgnoreCase(dd.getDDName())))
                {
                    //not already there, add
                    stepCard.add(defaultSYSOUT);
                }
            }
        }
    }

    private void addJCSAssignStatements(JobCard jobCard) {

        //attach standard assign statements if user has not already created this assign
        for(Map.Entry<String,String> assignStatement : STANDARD_ASSIGN_STATEMENT_MAP.entrySet())
        {
            // A null assignment list counts as having none, so every standard assignment is added.
            // Existing names are matched case-sensitively against the map key.
            if ( (jobCard.jobASSGNs==null) || (jobCard.jobASSGNs.stream().noneMatch(dd -> assignStatement.getKey().equals(dd.getDDName()))) )
            {
                DDCard assignCard = JCSParser.createDDCardForAssignStatement(assignStatement.getValue(),jobCard.jobID);
                jobCard.add(assignCard);
            }
        }

        // Runs only after the job-level cards above have been added, so each step's copyAssgns
        // call comes after them.
        jobCard.jobSteps.forEach(StepCard::copyAssgns);
    }

    public DDCard createDefaultPunCard(int jobId)
    {
        // Any exception from parsing is swallowed and reported as null, so callers must check for
        // null before using the card.
        try
        {
            return JCSParser.createDDCardForAssignStatement(DEFAULT_PUN_ASSIGN, jobId);
        } catch (Exception e)
        {
            return null;
        }

    }

}
