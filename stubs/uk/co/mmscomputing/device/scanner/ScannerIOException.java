// Stand-in für die Ausnahme des mmsc-Scanner-SDK (uk.co.mmscomputing), das kein Repository anbietet.
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException
{
	public ScannerIOException(String message)
	{
		super(message);
	}
}
