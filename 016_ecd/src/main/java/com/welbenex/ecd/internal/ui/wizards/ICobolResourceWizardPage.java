package com.welbenex.ecd.internal.ui.wizards;

/**
 * A page of the COBOL resource export wizard: the wizard calls finish() on each page when the export
 * runs, so the page can keep its settings for the next export.
 */
public interface ICobolResourceWizardPage {

	/**
	 * Called on every page before the export runs, whether it then succeeds or not.
	 */
	void finish();
}
