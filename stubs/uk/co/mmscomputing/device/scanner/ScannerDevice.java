// Stand-in für die Geräte-Schnittstelle des mmsc-Scanner-SDK (uk.co.mmscomputing), das kein Repository anbietet.
package uk.co.mmscomputing.device.scanner;

public interface ScannerDevice
{
	void setShowUserInterface(boolean show) throws ScannerIOException;
}
