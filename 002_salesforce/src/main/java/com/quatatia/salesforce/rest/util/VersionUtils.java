/*
 * Parses dotted version strings into comparable Version values and answers ordering and equality
 * questions about them. parse fills missing or non-numeric minor and patch parts with defaults,
 * and compareTo orders versions by major, then minor, then patch. The equality helpers chain, each
 * one requiring the coarser parts to match first. isOlderThan also excludes any version equal to
 * ZSalesforceConstants.SCRATCH_ORG_VERSION.
 */
package com.quatatia.salesforce.rest.util;

import com.quatatia.salesforce.rest.ZSalesforceConstants;

import java.io.Serializable;

public class VersionUtils {
	
	/**
	 * An immutable triple that is Serializable, so it can be stored or sent with other
	 * serializable state.
	 */
	public static class Version implements Comparable<Version>, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public final int _majorVersion;
		public final int _minorVersion;
		public final int _patchLevel;

		public Version(int major, int minor, int patchLevel)
		{
			_majorVersion = major;
			_minorVersion = minor;
			_patchLevel = patchLevel;
		}

		public int getMajorVersion() { return _majorVersion; }
		public int getMinorVersion() { return _minorVersion; }
		public int getPatchLevel() { return _patchLevel; }


		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(32);
			sb.append(_majorVersion).append('.')
			.append(_minorVersion).append('.')
			.append(_patchLevel);
			return sb.toString();
		}

		@Override
		public int hashCode() { return _majorVersion - _minorVersion + _patchLevel; }

		@Override
		public boolean equals(Object o)
		{
			if (o == this) return true;
			if (o == null) return false;
			if (o.getClass() != getClass()) return false;
			Version other = (Version) o;
			return (other._majorVersion == _majorVersion)
					&& (other._minorVersion == _minorVersion)
					 && (other._patchLevel == _patchLevel);
		}

		/**
		 * Only the sign of the result matters: 1.2.0 against 1.3.5 gives a minor difference of -1,
		 * so it sorts first, and the patch is never consulted.
		 */
		@Override
		public int compareTo(Version other)
		{
			if (other == this) return 0;

			// Primarily by major version
			int diff = _majorVersion - other._majorVersion;
			if (diff == 0) { // same major version
				diff = _minorVersion - other._minorVersion;
				if (diff == 0) { // same minor version
					diff = _patchLevel - other._patchLevel;
				}
			}
			return diff;
		}
	}
	
	/**
	 * Example traces: "1.2.3" gives 1.2.3; "1.2" gives 1.2.0; "1" gives 1.-1.0, which compares
	 * older than 1.0.0; "1.2.x" gives 1.2.-1. A non-numeric major part makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static Version parse(String versionAsString){
		String[] version = versionAsString.split("\\.");
		int major = 0;
		int minor = -1;
		int patch = -1;
		
		if(version.length > 0) {
			major = Integer.valueOf(version[0]);
		}
		if(version.length > 1 && org.apache.commons.lang3.StringUtils.isNumeric(version[1])) {
			minor = Integer.valueOf(version[1]);
		}
		
		// With no third part the patch defaults to 0, but a third part that is present and
		// non-numeric leaves it at -1.
		if(version.length > 2) {
			if(org.apache.commons.lang3.StringUtils.isNumeric(version[2])) {
				patch = Integer.valueOf(version[2]);
			}
		} else {
			patch = 0;
		}
		
		return new Version(major, minor, patch);
	}
	
	/**
	 * True only when versionBase sorts strictly before versionToCompare and does not compare equal
	 * to the scratch-org version.
	 */
	public static boolean isOlderThan(Version versionBase, Version versionToCompare){
		return versionBase.compareTo(versionToCompare) < 0 && versionBase.compareTo(ZSalesforceConstants.SCRATCH_ORG_VERSION) != 0;
	}
	
	public static boolean areMajorVersionsEquals(Version versionBase, Version versionToCompare){
		return versionBase.getMajorVersion() == versionToCompare.getMajorVersion();
	}
	
	/**
	 * Minor equality implies major equality, so 1.2.x and 2.2.x are not equal here.
	 */
	public static boolean areMinorVersionsEquals(Version versionBase, Version versionToCompare){
		if(areMajorVersionsEquals(versionBase, versionToCompare)){
			return versionBase.getMinorVersion() == versionToCompare.getMinorVersion();
		}
		return false;
	}
	
	/**
	 * True only when all three parts match.
	 */
	public static boolean arePatchVersionsEquals(Version versionBase, Version versionToCompare){
		if(areMinorVersionsEquals(versionBase, versionToCompare)){
			return versionBase.getPatchLevel() == versionToCompare.getPatchLevel();

		}
		return false;
	}
}
