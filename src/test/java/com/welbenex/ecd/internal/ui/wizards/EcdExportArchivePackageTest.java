/*
 * Checks how the runtime export sorts the classes of a runtime jar into categories and
 * subcategories, and which jar entries a selection copies. `runtimeJar` writes a jar with empty
 * entries under the temporary directory. The package under test derives packages, class names,
 * descriptions and the selection test from those entry names alone.
 */
package com.welbenex.ecd.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The runtime elements the COBOL resource export offers and copies: the classes of the runtime jar. */
class EcdExportArchivePackageTest {

	@TempDir
	Path dir;

	/**
	 * Only entry names matter here, so every entry is written without content.
	 */
	private File runtimeJar(String... entries) throws Exception {
		File jar = dir.resolve("ecobol.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String e : entries) {
				out.putNextEntry(new JarEntry(e));
				out.closeEntry();
			}
		}
		return jar;
	}

	@Test
	void runtimeElementsAreTheRuntimeClassesByPackage() throws Exception {
		// The categories are the packages under com/welbenex/ecs; a class directly in that
		// package, a directory entry, a nested class and a foreign package each appear nowhere.
		ArchivePackage p = new ArchivePackage(runtimeJar("com/welbenex/ecs/exec/", "com/welbenex/ecs/exec/Variable.class",
				"com/welbenex/ecs/exec/Variable$1.class", "com/welbenex/ecs/exec/Context.class", "com/welbenex/ecs/isamsql/DCB.class",
				"com/welbenex/ecs/isamsql/sql/Conn.class", "com/welbenex/ecs/Top.class", "org/other/X.class"));
		assertArrayEquals(new String[] { "exec", "isamsql" }, p.getAllCategories());
		assertArrayEquals(new String[] { "Context", "Variable" }, p.getAllSubcategories("exec"));
		// A class in a deeper package is named relative to its category, with a dot.
		assertArrayEquals(new String[] { "DCB", "sql.Conn" }, p.getAllSubcategories("isamsql"));
		assertNull(p.getAllSubcategories("util"));
		assertEquals("Conn", p.getShortDescription("isamsql.sql.Conn"));
		// The count is 2 because Variable$1 is not counted as a class of its own.
		assertEquals("com.welbenex.ecs.exec: 2 runtime classes", p.getLongDescription("exec"));
		assertEquals("com.welbenex.ecs.exec.Variable", p.getLongDescription("exec.Variable"));

		// a checked class takes its nested classes along, nothing else
		p.setSelectedRuntimeElements(Arrays.asList("exec.Variable"));
		assertTrue(p.isSelectedRuntimeEntry("com/welbenex/ecs/exec/Variable.class"));
		assertTrue(p.isSelectedRuntimeEntry("com/welbenex/ecs/exec/Variable$1.class"));
		assertFalse(p.isSelectedRuntimeEntry("com/welbenex/ecs/exec/Context.class"));
		// Directory entries are never selected, even inside the selected class's package.
		assertFalse(p.isSelectedRuntimeEntry("com/welbenex/ecs/exec/"));
	}

	@Test
	void noRuntimeJarOffersNoElements() {
		// The jar file is never created, and both lookups return null rather than empty arrays.
		ArchivePackage p = new ArchivePackage(dir.resolve("missing.jar").toFile());
		assertNull(p.getAllCategories());
		assertNull(p.getAllSubcategories("exec"));
	}
}
