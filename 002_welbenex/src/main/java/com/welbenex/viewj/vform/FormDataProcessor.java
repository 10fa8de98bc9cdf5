package com.welbenex.viewj.vform;

import java.util.Vector;

/**
 * The three phases of a form's processing specs, and the VPLUS status codes the forms engine
 * reports.
 */
public interface FormDataProcessor {
	int MPE_CODE_0 = 0;
	/** forms file cannot be opened */
	int MPE_CODE_50 = 50;
	/** forms file cannot be closed */
	int MPE_CODE_63 = 63;
	/** form not found */
	int MPE_CODE_100 = 100;
	/** field in error without its own code */
	int MPE_CODE_222 = 222;
	/** no such field number */
	int MPE_CODE_500 = 500;
	/** no such screen order */
	int MPE_CODE_510 = 510;
	/** bad field info request */
	int MPE_CODE_601 = 601;
	/** form not found for an info request */
	int MPE_CODE_602 = 602;
	/** info buffer too short */
	int MPE_CODE_603 = 603;
	/** field not found for an info request */
	int MPE_CODE_606 = 606;
	/** bad form number for an info request */
	int MPE_CODE_607 = 607;
	/** cursor cannot be placed in a display-only field */
	int MPE_CODE_800 = 800;
	/** bad field type change */
	int MPE_CODE_850 = 850;
	/** bad data type change */
	int MPE_CODE_851 = 851;
	/** bad enhancement change */
	int MPE_CODE_852 = 852;
	/** bad change operation */
	int MPE_CODE_856 = 856;

	/**
	 * The phases return nothing. ProcessingSpecs reports a field in error through the form's
	 * setError and writes good values through setDataBufferItem. Each call also passes the save
	 * fields and the MPE native language number.
	 */
	void processINIT(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language);
	void processFIELD(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language);
	void processFINISH(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language);
}
