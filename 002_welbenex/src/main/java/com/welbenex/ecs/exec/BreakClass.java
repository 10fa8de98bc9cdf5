package com.welbenex.ecs.exec;

/**
 * Break-point hook object the compiled programs create; a debugger sets its break points on this
 * class.
 */
public class BreakClass {
	public BreakClass() {
	}
}
