/*
 * Returns the fixed version string that the launcher logs at startup.
 */
package de.dalredor.evaarchiv;

public final class Version {
	
	public static String getVersion() {
        return "256.9.0";
	}

}
