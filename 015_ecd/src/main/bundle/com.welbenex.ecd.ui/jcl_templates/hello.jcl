//HELLO    JOB (ACCT),'SAMPLE JOB',CLASS=A,MSGCLASS=X,NOTIFY=&SYSUID
//*
//* Sample job: copies the in-stream lines to the job output.
//*
//STEP1    EXEC PGM=IEBGENER
//SYSPRINT DD SYSOUT=*
//SYSIN    DD DUMMY
//SYSUT1   DD *
HELLO, WORLD
/*
//SYSUT2   DD SYSOUT=*
//
