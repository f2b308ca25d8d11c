// Stand-in für Aspose.Email (com.aspose.email.MailMessage), das kein Repository anbietet: EML/MSG
// werden nicht umgewandelt; save() gibt die gelesenen Bytes unverändert weiter (EML ist wie MHTML
// ein MIME-Dokument), die Seiten liefert dann der Words-Stand-in.
package com.aspose.email;

import java.io.InputStream;
import java.io.OutputStream;

public class MailMessage
{
	private byte[] content;

	private MailMessage(byte[] content)
	{
		this.content = content;
	}

	public static MailMessage load(InputStream stream) throws Exception
	{
		return new MailMessage(stream.readAllBytes());
	}

	public void save(OutputStream stream, SaveOptions options) throws Exception
	{
		stream.write(content);
	}

	public void dispose()
	{
		content = null;
	}
}
