package com.obtaren.core.state;

import java.util.regex.Pattern;

/**
 * Represents a range starting at @start point and ending with an @end point.
 * Includes or excludes (based on @inclusive) the end point. the start point is
 * always included.
 */
public class VersionRange implements Comparable<VersionRange> {
	private Version start;
	private Version end;
	private boolean inclusive;
	/**
	 * ALPHA and OMEGA are matched by identity in compareTo. A separately built Version("OMEGA") is
	 * compared by its parts, not as the sentinel.
	 */
	public final static Version OMEGA = new Version("OMEGA");
	public final static Version ALPHA = new Version("ALPHA");
	/**
	 * Runs from ALPHA to OMEGA with an inclusive end, so it includes every Version.
	 */
	public final static VersionRange ALL = new VersionRange(
			VersionRange.ALPHA, VersionRange.OMEGA);
	/**
	 * Set only by the union constructor. In that case start stays unset, end and inclusive are
	 * those of the member that ends last (for compareTo), and includes() consults only the members.
	 */
	private VersionRange[] ranges;

	public static enum VersionEnum {

		 Version_10_0,
		 Version_10_0_0_c,
		 Version_10_0_0_d,
		 Version_10_0_1,
		 Version_10_0_1_a,
		 Version_10_0_1_b,
		 Version_10_0_1_c,
		 Version_10_1,
		 Version_10_1_0_a,
		 Version_10_1_0_b,
		 Version_10_1_0_c,
		 Version_10_2,
		 Version_10_2_0_a,
		 Version_10_2_0_b,
		 Version_10_2_0_c,
		 Version_10_2_1,
		 Version_10_2_2,
		 Version_10_2_4,
		 Version_10_2_4_a,
		 Version_10_2_5,
		 Version_10_3,
		 Version_11_0,
		 Version_11_0_1,
		 Version_11_1,
		 Version_11_2,
		 Version_11_3,
		 Version_11_4,
		 Version_11_4_1,
		 Version_11_4_1_a,
		 Version_11_5,
		 Version_11_5_0_b,
		 Version_11_5_1,
		 Version_11_5_1_c,
		 Version_11_5_3,
		 Version_11_6,
		 Version_11_6_0,
		 Version_11_6_0_b,
		 Version_11_6_1,
		 Version_11_7,
		 Version_11_7_0,
		
		// Marker for any version later than the last known one
		Version_Unknown,;
		
		/**
		 * Relies on declaration order. New constants must go in version order, before
		 * Version_Unknown.
		 */
		public boolean isHigherOrEquals(VersionEnum other) {
			return this.compareTo(other) >= 0;
		}
		
		public String asVersion() {
			// For example, Version_10_0_1_a becomes "10.0.1.a".
			return this.toString().replace("Version_", "").replace('_', '.');
		}
		
		public boolean isFutureVersion() {
			return this.equals(Version_Unknown);
		}
		
	}

	/**
	 * Represents a point in the continuum of product versions.
	 * <p>
	 * Only the part of the string before the first '-' is compared. It is split
	 * on dots; numeric parts are compared as integers, other parts as strings.
	 * <p>
	 * Two Versions are considered equal if and only if they share the same
	 * origin strings.
	 */
	public static class Version implements Comparable<Version> {
		private String versionString;
		private Comparable[] parts;

		@SuppressWarnings("unchecked")
		public Version(String versionString) {
			this.versionString = versionString;
			// Everything from the first '-' on is dropped, so "11.5-2" compares as "11.5".
			this.parts = getParts(versionString.replaceAll("-.*", ""));
		}

		private static Comparable[] getParts(String ver) {

			// split takes a regex, and an unquoted "." would match every character.
			String[] sParts = ver.split(Pattern.quote("."));

			Comparable[] parts = new Comparable[sParts.length];
			for (int i = 0; i < sParts.length; i++) {
				try {
					// For example, "10.2.4a" gives [10, 2, "4a"].
					parts[i] = Integer.parseInt(sParts[i]);
				} catch (NumberFormatException nfe) {
					parts[i] = sParts[i];
				}
			}
			return parts;
		}

		@Override
		public int compareTo(Version otherVersion) {
			if (otherVersion == this)
				return 0;

			// These checks come before the part loop, so ALPHA sorts before and OMEGA after every
			// other Version.
			if ((this == ALPHA) || (otherVersion == OMEGA))
				return -1;

			if ((this == OMEGA) || (otherVersion == ALPHA))
				return 1;

			for (int i = 0, j = 0; i < parts.length && j < otherVersion.parts.length; i++, j++) {
				Comparable other = otherVersion.parts[j];
				Comparable self = parts[i];

				// If either part is text, both are compared as text: 10 against "b" compares "10"
				// with "b".
				if (self instanceof String || other instanceof String) {
					self = self.toString();
					other = other.toString();
				}
				@SuppressWarnings("unchecked")
				int tc = self.compareTo(other);
				if (tc != 0)
					return tc;
			}

			// With an equal common prefix, the longer version is greater: 10.2 < 10.2.1. Because
			// suffixes after '-' are ignored, compareTo can be 0 while equals is false, as with
			// "1.0-a" and "1.0-b".
			return parts.length - otherVersion.parts.length;
		}

		/**
		 * Returns the version int string form
		 */
		@Override
		public String toString() {
			return versionString;
		}

		@Override
		public int hashCode() {
			return versionString.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (!(o instanceof Version))
				return false;
			return versionString.equals(((Version) o).versionString);
		}
	}

	public VersionRange(Version start, Version end, boolean endInclusive) {
		// Equal start and end are allowed; only start > end is rejected.
		if (start.compareTo(end) > 0)
			throw new IllegalArgumentException(
					"Start of a range can not be greater than the range's end");
		this.start = start;
		this.end = end;
		this.inclusive = endInclusive;
	}

	public VersionRange(String start, String end, boolean endInclusive) {
		Version startVersion = new Version(start);
		Version endVersion = new Version(end);
		if (startVersion.compareTo(endVersion) > 0)
			throw new IllegalArgumentException(
					"Start of a range can not be greater than the range's end");
		this.start = startVersion;
		this.end = endVersion;
		this.inclusive = endInclusive;
	}

	public VersionRange(Version start, Version end) {
		this(start, end, true);
	}

	public VersionRange(String start, String end) {
		this(new Version(start), new Version(end), true);
	}

	public VersionRange(VersionRange... versionRanges) {
		// The array is cloned, so later changes to the caller's array do not alter the union.
		this.ranges = versionRanges.clone();
		for (VersionRange r : ranges)
			if (end == null || r.compareTo(this) > 0) {
				end = r.end;
				inclusive = r.inclusive;
			}
	}

	public boolean includes(Version point) {

		// The union includes a point if any member does. An empty union includes nothing.
		if (ranges != null) {
			for (VersionRange r : ranges)
				if (r.includes(point))
					return true;

			return false;
		}
		// The start point is always included.
		if (start.compareTo(point) > 0)
			return false;
		int compareTo = end.compareTo(point);
		if (compareTo < 0)
			return false;

		// An exclusive end rejects a point equal to the end.
		if (!inclusive && compareTo == 0)
			return false;

		return true;
	}

	@Override
	public int compareTo(VersionRange other) {
		// Only the ends are compared; overlapping ranges such as
		// [start1,end1] [start2,end2] (start1<end2<start2<end1) are not handled

		int c = end.compareTo(other.end);
		// With equal ends, the inclusive range sorts after the exclusive one.
		if (c == 0)
			return (inclusive ? 1 : 0) - (other.inclusive ? 1 : 0);

		return c;
	}

}
