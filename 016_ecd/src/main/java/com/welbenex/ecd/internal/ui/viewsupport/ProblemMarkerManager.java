/*
 * Collects, after each workspace POST_CHANGE event, the resources whose problem markers (subtypes
 * included) were added, changed or removed, and hands that set to every registered consumer. The
 * manager registers itself with the workspace only while it has listeners: the first addListener
 * subscribes it and a removeListener that empties the list unsubscribes it.
 */
package com.welbenex.ecd.internal.ui.viewsupport;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Tells listeners which resources had problem markers added, changed or removed, after each
 * workspace change.
 */
public class ProblemMarkerManager implements IResourceChangeListener {

	/**
	 * A copy-on-write list, so resourceChanged iterates a snapshot even if listeners are added or
	 * removed during notification.
	 */
	private final CopyOnWriteArrayList<Consumer<Set<IResource>>> listeners = new CopyOnWriteArrayList<Consumer<Set<IResource>>>();

	public ProblemMarkerManager() {
	}

	public void addListener(Consumer<Set<IResource>> listener) {
		// Checked before the add, so the workspace subscription happens once, when going from zero
		// listeners to one.
		if (listeners.isEmpty()) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		listeners.addIfAbsent(listener);
	}

	public void removeListener(Consumer<Set<IResource>> listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
	}

	/**
	 * A resource with several changed markers appears once in the set; events without problem
	 * marker deltas notify no one, and all consumers receive the same set instance.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		Set<IResource> changed = new HashSet<IResource>();
		for (IMarkerDelta delta : event.findMarkerDeltas(IMarker.PROBLEM, true)) {
			changed.add(delta.getResource());
		}
		if (!changed.isEmpty()) {
			for (Consumer<Set<IResource>> l : listeners) {
				l.accept(changed);
			}
		}
	}
}
