/*
 * Builds the one text line sent to the server for each request: EIO, request length, request text,
 * parameter byte length and parameter, separated by spaces.
 */
package de.dalredor.evaarchiv.net;

import de.dalredor.evaarchiv.Constants;

import java.text.DecimalFormat;

public class Protocol {

    private static DecimalFormat decimalFormat00 = new DecimalFormat("00");
    private static DecimalFormat decimalFormat000000 = new DecimalFormat("000000");

    /**
     * Rejects an EIO that is not exactly three characters, an empty request text and a param over
     * 999999 characters, the limit of the six-digit length field.
     */
    public static String processRequest(String EIO, Constants.CLI_REQUEST request, String param) throws ProtocolException {
        if (EIO.length() != 3)
            throw new ProtocolException("CLI_BAD_REQUEST");
        if (request.toString().isEmpty())
            throw new ProtocolException("CLI_BAD_REQUEST");
        if (param.length() > 999999)
            throw new ProtocolException("CLI_BAD_REQUEST");

        // For EIO "ABC", a 12-character request text and param "STARTUP" (7 bytes), the result is
        // "ABC 12 <request> 000007 STARTUP", with no line end.
        StringBuilder toSend = new StringBuilder(50);
        // EIO
        toSend.append(EIO);
        toSend.append(" ");
        // Requestlänge
        toSend.append(decimalFormat00.format( request.toString().length() ));
        toSend.append(" ");
        // Request
        toSend.append(request);
        toSend.append(" ");
        // Parameterlänge in Bytes
        toSend.append(decimalFormat000000.format( (param.getBytes(Constants.evaCharset).length)) );
        toSend.append(" ");
        // Parameter
        toSend.append(param);

        return toSend.toString();
    }
}
