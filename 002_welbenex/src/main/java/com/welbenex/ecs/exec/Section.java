package com.welbenex.ecs.exec;

/**
 * A storage section of a compiled program (working-storage, linkage, file).
 */
public interface Section {
	void _loadRawMemory(byte[] data);

	void doDeclarations();

	void doInitializations();
}
