// Stand-in für die Listener-Schnittstelle des mmsc-Scanner-SDK (uk.co.mmscomputing), das kein Repository anbietet.
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener
{
	void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
