/*
 * Converts reader-side values for the controller. A CapkData becomes a new CAPK through
 * TlvUtil.copyFields. EventStatus values and enum table entries become their constant names, so
 * the controller sees strings rather than reader enum types.
 */
package com.bbpos.bbdevice;

import com.bbpos.bb03z.CapkData;
import com.bbpos.bb03z.ReaderTypes;

import java.util.Hashtable;
import java.util.Map;

/**
 * Values from the audio reader in the controller's terms. Reader events have no controller type:
 * they are passed on by name.
 */
final class TypeConverter {

	private TypeConverter() {
	}

	static CAPK toCapk(CapkData capk) {
		return TlvUtil.copyFields(capk, new CAPK());
	}

	static String convertEventStatus(ReaderTypes.EventStatus event) {
		return event == null ? null : event.name();
	}

	/**
	 * The same table, with each reader enum value replaced by its name.
	 */
	static Hashtable<String, Object> convertObjectTable(Hashtable<String, Object> data) {
		// A new table comes back and data is left as it is; keys are kept, and values that are not
		// enums pass through unchanged.
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Object value = entry.getValue();
			result.put(entry.getKey(), value instanceof Enum ? ((Enum<?>) value).name() : value);
		}
		return result;
	}

	static Hashtable<String, String> convertEventStatusTable(Hashtable<String, ReaderTypes.EventStatus> data) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		for (Map.Entry<String, ReaderTypes.EventStatus> entry : data.entrySet()) {
			result.put(entry.getKey(), convertEventStatus(entry.getValue()));
		}
		return result;
	}
}
