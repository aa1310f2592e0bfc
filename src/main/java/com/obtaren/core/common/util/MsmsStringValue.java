/*
 * Wraps one string as a parameter value, taking equality, hash code and text all from that string.
 */
package com.obtaren.core.common.util;

import java.util.Objects;

/**
 * A single text value. Values with the same text are equal.
 */
public class MsmsStringValue extends MsmsParameterValueAbstract {

	private static final long serialVersionUID = 1L;

	private String value;

	public MsmsStringValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// Objects.equals makes two values that both hold null equal.
		return o instanceof MsmsStringValue && Objects.equals(value, ((MsmsStringValue) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		// Returns the raw value, which may be null.
		return value;
	}
}
