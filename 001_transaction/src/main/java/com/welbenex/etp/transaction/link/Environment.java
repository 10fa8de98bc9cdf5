package com.welbenex.etp.transaction.link;

/**
 * The environment of the linking program; programs receive it on LINK and do not use it.
 */
public class Environment {
}
