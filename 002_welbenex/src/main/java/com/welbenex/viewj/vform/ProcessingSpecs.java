package com.welbenex.viewj.vform;

import com.welbenex.term.Field;

import java.util.Locale;
import java.util.Vector;

/**
 * Processing of a form's three phases. The compiled statements of a form's processing specs (the
 * L record's code) are not described anywhere, so only the edits every VPLUS form has run here:
 * INIT puts each field's initial value in place, FIELD checks each field against its field type
 * (required) and data type and writes the edited value back to the data buffer, FINISH writes
 * every field back to the data buffer.
 */
public class ProcessingSpecs implements FormDataProcessor {

	public ProcessingSpecs() {
	}

	/**
	 * Native language 0 (NATIVE-3000) and 1 (AMERICAN) edit with US conventions, others with the
	 * default locale.
	 */
	private static Locale getLocale(int language) {
		return (language <= 1) ? Locale.US : Locale.getDefault();
	}

	@Override
	public void processINIT(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language) {
		final int n = form.getNumberOfFields();
		// The loop runs over screen orders 1 to n. getField(-i) asks for the field by negated
		// screen order, and setDataBufferItem is given that same i.
		for (int i = 1; i <= n; ++i) {
			VFieldInterface field = form.getField(-i);
			if (field != null) {
				String init = field.getDefaultValue();
				// A missing initial value is passed to the form as an empty string, never as null.
				form.setDefaultValue(field, init == null ? "" : init);
				// The value is read after setDefaultValue, so the buffer gets whatever the field
				// holds once its default is in place.
				form.setDataBufferItem(i, field.getFieldValue());
			}
		}
	}

	@Override
	public void processFIELD(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language) {
		final Locale locale = getLocale(language);
		final int n = form.getNumberOfFields();
		for (int i = 1; i <= n; ++i) {
			VFieldInterface field = form.getField(-i);
			if (field == null || !field.isEditable()) {
				continue;
			}
			String value = field.getFieldValue();
			// A blank field that is not required is not edited.
			if (!field.isRequired() && (value == null || value.trim().length() == 0)) {
				continue;
			}
			// Only a com.welbenex.term.Field is validated here. Other implementations keep
			// whatever error state they already had.
			if (field instanceof Field) {
				((Field) field).validateData(locale);
			}
			// A field in error keeps its old data buffer content, and only a value that passed is
			// written back.
			if (field.getError()) {
				String message = field.getErrorMessage();
				form.setError(field.getFieldOrder(), message == null ? "" : message);
			} else {
				form.setDataBufferItem(i, field.getFieldValue());
			}
		}
	}

	@Override
	public void processFINISH(VFormInterface form, Vector<? extends VFieldInterface> saveFields, int language) {
		final int n = form.getNumberOfFields();
		for (int i = 1; i <= n; ++i) {
			VFieldInterface field = form.getField(-i);
			// Fields still in error are skipped, so FINISH does not write a rejected value into
			// the data buffer.
			if (field != null && !field.getError()) {
				form.setDataBufferItem(i, field.getFieldValue());
			}
		}
	}
}
