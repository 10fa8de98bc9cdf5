/*
 * Runs a compiled COBOL program under JDI and checks the debugger's SMAP line mapping and its
 * calls into the COBOL runtime's debugger methods. The SMAP tests convert COBOL lines to Java
 * lines and back, with `javaLine` doing the range arithmetic. The session test handles events in a
 * fixed order: the class-prepare event sets the line breakpoint, and the breakpoint stop reads,
 * edits and watches items by invoking methods in the suspended debuggee through `invoke`. A last
 * test checks breakpoint conditions against the runtime's `compare` and the translation of a blank
 * condition.
 */
package com.welbenex.ecd.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.utils.SMAPReader;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.UnbufferedMemory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The debugger's jobs without the workbench: a generated COBOL program run on the COBOL runtime
 * under JDI, stopped at COBOL lines mapped through its SMAP, its data items read, edited and
 * watched through the runtime's debugger methods as the COBOL views call them.
 */
class CobolDebugSessionTest {

	/**
	 * A relative path resolved against the working directory, so the tests must run from the
	 * project root to find the SMAP.
	 */
	private static final String SMAP = new File("src/test/resources/ecd/debug/PAYDBG.java.smap").getAbsolutePath();

	@Test
	void mapsCobolAndCopybookLinesToJavaAndBack() throws Exception {
		SMAPReader smap = new SMAPReader(SMAP);
		assertEquals(50, javaLine(smap, 1, 13));
		assertEquals(52, javaLine(smap, 1, 14));
		// line 3 of the copybook declares EMP-NAME, in the generated working-storage section
		int copy = smap.getFileId("COBOL", "/ws/pay/copylib/EMPREC.cpy");
		assertEquals(2, copy);
		assertEquals(29, javaLine(smap, copy, 3));
		int[] inCopybook = smap.getReverseMappedLine("COBOL", 29);
		assertEquals(copy, inCopybook[0]);
		assertEquals(3, inCopybook[1]);
		int[] back = smap.getReverseMappedLine("COBOL", 50);
		assertEquals(1, back[0]);
		assertEquals(13, back[1]);
	}

	private static int javaLine(SMAPReader smap, int fileId, int cobolLine) {
		int[] m = smap.getMappedLine("COBOL", fileId, cobolLine);
		return m[3] + (cobolLine - m[1]) * m[4];
	}

	@Test
	void stopsAtCobolLineReadsEditsAndWatchesDataItems() throws Exception {
		SMAPReader smap = new SMAPReader(SMAP);
		LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
		Map<String, Connector.Argument> args = connector.defaultArguments();
		args.get("main").setValue(PAYDBG.class.getName());
		// The class path is quoted so that a path containing spaces stays one option of the
		// launched JVM.
		args.get("options").setValue("-cp \"" + System.getProperty("java.class.path") + "\"");
		VirtualMachine vm = connector.launch(args);
		List<String> seen = new ArrayList<>();
		try {
			// Breakpoints need the loaded type, so the line breakpoint is only set once the
			// prepare event for the program class arrives.
			ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
			prepare.addClassFilter(PAYDBG.class.getName());
			prepare.enable();
			// COBOL line 13 (MOVE 42 TO EMP-ID) and the watch point's stop in the runtime
			int line13 = javaLine(smap, 1, 13);
			boolean done = false;
			while (!done) {
				// Waits at most 30 seconds; remove returns null on a timeout, which fails the test
				// instead of hanging it.
				EventSet events = vm.eventQueue().remove(30000);
				assertNotNull(events, "the debuggee did not report in time");
				for (Event e : events) {
					if (e instanceof ClassPrepareEvent) {
						ClassType type = (ClassType) ((ClassPrepareEvent) e).referenceType();
						// Takes the first Java location of the mapped line, which is where that
						// COBOL statement starts.
						Location at = type.locationsOfLine(line13).get(0);
						BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(at);
						bp.enable();
					} else if (e instanceof BreakpointEvent) {
						BreakpointEvent b = (BreakpointEvent) e;
						ThreadReference thread = b.thread();
						// A watch stop lands inside the runtime's watch class and not in the
						// program, so it is recorded by item name and the program-frame steps
						// below are skipped.
						if (b.location().method().name().equals("fireWatchBreakEvent")) {
							ObjectReference set = thread.frame(0).thisObject();
							seen.add("watch " + str(invoke(thread, set, "getCurrentWatchpointBreak")));
							continue;
						}
						int[] cobol = smap.getReverseMappedLine("COBOL", b.location().lineNumber());
						seen.add("line " + cobol[1]);
						ObjectReference program = thread.frame(0).thisObject();
						// Looks the item up by its qualified COBOL name, as a hover does; the
						// lookup of EMP-ID below uses the generated Java field name instead.
						ObjectReference name = (ObjectReference) invoke(thread, program, "_debug_getCobolHoverVariable",
								vm.mirrorOf("EMP-NAME of EMP-REC"), vm.mirrorOf(""));
						seen.add(str(invoke(thread, name, "getNameValue")));
						// Asks for the data names that match "emp"; the expected list has the
						// three items of the record in sorted order.
						seen.add(Arrays.toString(((com.sun.jdi.ArrayReference) invoke(thread, program, "_debug_getCobolNames",
								vm.mirrorOf("emp"))).getValues().stream().map(v -> ((StringReference) v).value()).toArray()));
						// edit a value as the Variables view does, and watch EMP-ID for the MOVE
						invoke(thread, name, "moveNewValue", vm.mirrorOf("JONES"));
						ObjectReference id = (ObjectReference) invoke(thread, program, "_debug_getCobolHoverVariable",
								vm.mirrorOf("emp_id_OF_emp_rec"), vm.mirrorOf(""));
						invoke(thread, id, "setWatchpointBreak", vm.mirrorOf(0), vm.mirrorOf(""));
						// The watch class is looked up only now, after the program has loaded the
						// runtime's watch support, and its stop method gets a breakpoint so the
						// MOVE to EMP-ID is caught.
						ClassType watch = (ClassType) vm.classesByName("com.welbenex.debug.DataWatchPoint").get(0);
						vm.eventRequestManager()
								.createBreakpointRequest(watch.methodsByName("fireWatchBreakEvent").get(0).location()).enable();
					} else if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) {
						done = true;
					}
				}
				// Once the VM has died or disconnected there is nothing left to resume.
				if (!done) {
					events.resume();
				}
			}
			// The debuggee's standard output is read only after it has ended, so this read gets
			// the whole output.
			String out = new String(vm.process().getInputStream().readAllBytes());
			assertEquals(List.of("line 13", "EMP-NAME:SMITH     ", "[EMP-ID of EMP-REC, EMP-NAME of EMP-REC, EMP-REC]",
					"watch EMP-ID of EMP-REC"), seen);
			// EMP-NAME is 10 bytes and EMP-ID 5 display digits, so the edited name is padded and
			// 42 prints as 00042.
			assertTrue(out.startsWith("JONES     00042"), out);
		} finally {
			try {
				// The VM has usually ended already, in which case exit throws and the exception is
				// ignored.
				vm.exit(0);
			} catch (Exception ignored) {
				// already gone
			}
		}
	}

	@Test
	void translatedConditionsCompareNumericItemsWithIntegerLiterals() throws Exception {
		// "EMP-PAY > 200" is set on the Java breakpoint as wrk.emp_pay.compare(new Numeric("200").toInt())>0
		Display pay = new Display();
		// A 5-byte display item over its own 5-byte memory, holding 125.
		pay.declare(new UnbufferedMemory(5, "T.Wrk"), 0, 5, "EMP-PAY", 5, "125", null, null, null, 67108864);
		// compare follows the usual sign convention against an int: negative when the item is
		// below it, zero when equal, positive when above.
		assertTrue(pay.compare(new Numeric("200").toInt()) < 0);
		assertTrue(pay.compare(new Numeric("100").toInt()) > 0);
		assertEquals(0, pay.compare(new Numeric("125").toInt()));
		// a cleared condition translates to no Java condition, not to a bare operator
		Method translate = CobolLineBreakpoint.class.getDeclaredMethod("convertCOBOL2JavaConditional", String.class);
		translate.setAccessible(true);
		// made without its constructor, which needs the workbench's breakpoint manager
		Object breakpoint = sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(CobolLineBreakpoint.class, Object.class.getDeclaredConstructor()).newInstance();
		assertEquals("", translate.invoke(breakpoint, " "));
	}

	/**
	 * Picks the method by name and argument count only; the thread must be suspended by an event,
	 * and INVOKE_SINGLE_THREADED keeps the debuggee's other threads stopped during the call.
	 */
	private static Value invoke(ThreadReference thread, ObjectReference target, String method, Value... args) throws Exception {
		return target.invokeMethod(thread, target.referenceType().methodsByName(method).stream()
				.filter(m -> m.argumentTypeNames().size() == args.length).findFirst().get(), Arrays.asList(args),
				ObjectReference.INVOKE_SINGLE_THREADED);
	}

	/**
	 * Works only on a string mirror; any other value fails with a ClassCastException.
	 */
	private static String str(Value v) {
		return ((StringReference) v).value();
	}
}
