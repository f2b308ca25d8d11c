package de.dalredor.evaarchiv.util;

/**
 * Klasse, um Versionen segmentweise nach x.y.z.a-Logik zu vergleichen, z.B. 3.9.13 und 3.10.0.
 */
public class Version implements Comparable<Version>{
	private int major = 0;
	private int minor = 0;
	private int patch = 0;
	private int patch2 = 0;

	/**
	 * Konstruktor
	 * 
	 * @param versionString versionstring, erwarte x.y.z.a
	 */
	public Version(String versionString) {
		// Line breaks are removed so a version read from a text line still parses. Other
		// whitespace is not trimmed, so "3.9 " yields minor 0.
		versionString = versionString.replace("\r", "").replace("\n", "");
		// A null string throws here. Segments beyond the fourth are ignored.
		String[] versionSegs = versionString.split("\\.");
		if (versionSegs.length > 0) {
		    try {
		        major = Integer.parseInt(versionSegs[0]);
		    } catch (NumberFormatException nfe) { }
		}
        if (versionSegs.length > 1) {
            try {
                minor = Integer.parseInt(versionSegs[1]);
            } catch (NumberFormatException nfe) { }
        }
        if (versionSegs.length > 2) {
            try {
                patch = Integer.parseInt(versionSegs[2]);
            } catch (NumberFormatException nfe) { }
        }
        if (versionSegs.length > 3) {
            try {
                patch2 = Integer.parseInt(versionSegs[3]);
            } catch (NumberFormatException nfe) { }
        }
	}

	/**
	 * Vergleichen mit anderer Version, liefert true falls this nach otherVersion nach x.y.z.a-Logik
	 * 
	 * @param otherVersion die version, mit welcher comparet werden soll
	 * @return true, falls this nach otherVersion nach x.y.z.a-Logik
	 */
	public boolean isGreaterThan(Version otherVersion) {
			return compareTo(otherVersion) > 0;
	}

	/**
	 * Vergleichen mit anderer Version, liefert true falls this vor otherVersion nach x.y.z.a-Logik
	 * 
	 * @param otherVersion die version, mit welcher comparet werden soll
	 * @return true, falls this vor otherVersion nach x.y.z.a-Logik
	 */
	public boolean isSmallerThan(Version otherVersion) {
			return compareTo(otherVersion) < 0;
	}

	/**
	 * Vergleichen mit anderer Version 
	 * 
	 * @param otherVersion die version, mit welcher comparet werden soll
	 * @return 1, wenn this nach otherVersion nach x.y.z.a-Logik größer ist, -1 wenn kleiner, sonst 0
	 */
	@Override
	public int compareTo(Version otherVersion) {
		// Segments are compared numerically, most significant first. So 3.10.0 is greater than
		// 3.9.13, unlike a plain string comparison.
		if (major > otherVersion.major) {
			return 1;
		} else if (otherVersion.major > major) {
			return -1;
		}
		
		if (minor > otherVersion.minor) {
			return 1;
		} else if (otherVersion.minor > minor) {
			return -1;
		}
		if (patch > otherVersion.patch) {
			return 1;
		} else if (otherVersion.patch > patch) {
			return -1;
		}
		if (patch2 > otherVersion.patch2) {
			return 1;
		} else if (otherVersion.patch2 > patch2) {
			return -1;
		}
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + patch;
		result = prime * result + patch2;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Version)) {
			return false;
		}
		Version other = (Version) obj;
		return other.compareTo(this) == 0;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + "." + patch2;
	}
}
