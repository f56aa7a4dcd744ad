/*
 * Decodes a framed reply from a PIN pad and hands its message body to a parser picked by two keys:
 * the four-digit message type read from the body and the protocol version held in the
 * configuration object. responseProcess checks the DLE STX header, scans for the DLE ETX trailer,
 * checks the CRC, strips the framing, reads the type and calls one private handleMsg helper per
 * type. Each helper switches on config.getPupVersion() and calls the matching static method on one
 * of four parser classes, throwing invalidPUPVersion for any other version. Every method is static
 * and keeps no state between calls, so results depend only on the arguments.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

/**
 * Main Data Processing Manager for the PUP protocol.
 * <p>
 * Routes incoming PUP messages to the version-specific parser based on the
 * PUP protocol version (14, 15, 16 or 18) configured in
 * {@link RedCLSConfigurationPinPadData}.
 *</p>
 */

public class RedCLSPupProcessingManager {

    /**
     * Parses message 0200 according to the configured PUP version.
     */
    private static String handleMsg0200(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // The version is read from config on every call, so config must be non-null. rawData here
        // is the unframed message built by responseProcess, whose first four bytes are the type
        // digits. Versions 14, 15, 16 and 18 map to the four parser classes. Any other value, such
        // as 17, reaches default and throws invalidPUPVersion before any parser runs.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseCardData(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseCardData(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseCardDataResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseCardDataResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 1011 according to the configured PUP version.
     */
    private static String handleMsg1011(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Same version dispatch as the 0200 helper. The string returned by the chosen
        // parseReadStatus is passed back unchanged.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseReadStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseReadStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseReadStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseReadStatus(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 1010 according to the configured PUP version.
     */
    private static String handleMsg1010(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Type 1010 goes to the parse...Basic methods while 1011 goes to the plain parseReadStatus
        // ones. Keeping the two helpers apart lets each parser class decode the two types
        // independently.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseReadStatusBasic(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseReadStatusBasic(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseReadStatusBasic(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseReadStatusBasic(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 0040 according to the configured PUP version.
     */
    private static String handleMsg0040(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Dispatches type 0040 by version. The unsupported-version branch throws before any
        // parsing, so no partial result is ever returned.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseSignature(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseSignature(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseSignature(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseSignature(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 0101 according to the configured PUP version.
     */
    private static String handleMsg0101(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Type 0101 uses parseSignedResponse in all four parser classes. Type 0102, handled next,
        // uses different method names.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseSignedResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseSignedResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseSignedResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseSignedResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 0102 according to the configured PUP version.
     */
    private static String handleMsg0102(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // The method name differs by version: v15 calls parseResponseWithSignature while v14, v16
        // and v18 call parseSignedResponseAlt. A rename in any parser class has to be mirrored in
        // the matching case here.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseSignedResponseAlt(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseResponseWithSignature(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseSignedResponseAlt(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseSignedResponseAlt(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 0010 according to the configured PUP version.
     */
    private static String handleMsg0010(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Versions 14 and 15 call parseChipCardResponse, but 16 and 18 call parseCardReadResponse.
        // The switch key is still only the configured version.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseChipCardResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseChipCardResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseCardReadResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseCardReadResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 0300 according to the configured PUP version.
     */
    private static String handleMsg0300(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Reached from case 300 in responseProcess, because the digits "0300" parse to the int
        // 300. Versions 16 and 18 use parseChipDataResponse rather than parseCardStatus.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseCardStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseCardStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseChipDataResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseChipDataResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 1012 according to the configured PUP version.
     */
    private static String handleMsg1012(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Dispatches type 1012 by version to each parser's parseSelection.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseSelection(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseSelection(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseSelection(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseSelection(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Determines whether the given PUP message represents a confirmation.
     *
     * @param config  PIN Pad configuration containing the active PUP version
     * @param rawData Raw response bytes received from the PIN Pad
     * @return {@code true} if the message is a confirmation message, {@code false} otherwise
     * @throws RedCLSProcesoErroneoException with code {@code 1020} when an unsupported PUP version is selected
     */
    public static boolean isConfirmation(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Unlike the handlers, this check receives the bytes exactly as the caller supplies them.
        // No header check or framing removal happens here, so the caller decides what form reaches
        // the parser. The error text starts with "isConfirmation:" instead of "ResponseProccess:",
        // which tells the two failure paths apart in logs.
        boolean parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.isConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.isConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.isConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.isConfirmation(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("isConfirmation: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Confirmation check using the PUP v14 parser.
     */
    public static boolean isConfirmation(byte[] rawData)  throws RedCLSProcesoErroneoException {
        // Always uses the version 14 parser, whatever version is configured. It matches the
        // two-argument form only when the configured version is 14.
        return	RedCLSPupV14TratamientoRespuesta.isConfirmation(rawData);
    }

    /**
     * Parses message 0100 according to the configured PUP version.
     */
    private static String handleMsg0100(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Dispatches type 0100 by version to each parser's parseOperationResponse.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseOperationResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseOperationResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseOperationResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseOperationResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 2013 according to the configured PUP version.
     */
    private static String handleMsg2013(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Dispatches type 2013 by version to each parser's parseProcessIndicator.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseProcessIndicator(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseProcessIndicator(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseProcessIndicator(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseProcessIndicator(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 2011 according to the configured PUP version.
     */
    private static String handleMsg2011(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Dispatches type 2011 by version to each parser's parseIdleStatus.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseIdleStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseIdleStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseIdleStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseIdleStatus(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 2010 according to the configured PUP version.
     */
    private static String handleMsg2010(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Versions 14 and 15 call parseTerminalInfo, but 16 and 18 call
        // parseDeviceVersionResponse.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseTerminalInfo(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseTerminalInfo(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseDeviceVersionResponse(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseDeviceVersionResponse(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 3010 according to the configured PUP version.
     */
    private static String handleMsg3010(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException {
        // Dispatches type 3010 by version to each parser's parseUpdatedData.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseUpdatedData(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseUpdatedData(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseUpdatedData(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseUpdatedData(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 4011 according to the configured PUP version.
     */
    private static String handleMsg4011(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Dispatches type 4011 by version to each parser's parseProgramFiles.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseProgramFiles(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseProgramFiles(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseProgramFiles(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseProgramFiles(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 4012 according to the configured PUP version.
     */
    private static String handleMsg4012(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Dispatches type 4012 by version to each parser's parseProgramStatus.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseProgramStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseProgramStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseProgramStatus(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseProgramStatus(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Parses message 4013 according to the configured PUP version.
     */
    private static String handleMsg4013(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Dispatches type 4013 by version to each parser's parseConfirmation. This returns a
        // String, unlike the boolean isConfirmation methods.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseConfirmation(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseConfirmation(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }

    /**
     * Main response processing entry point for the PUP protocol.
     * <p>
     * A response frame has the form DLE STX, message, DLE ETX, 2 CRC bytes.
     * The first four characters of the message give the message type, which selects the parser.
     *</p>
     * @param config  PIN Pad configuration (PUP version)
     * @param rawData Raw response bytes from the PIN Pad
     * @return the parsed data, or an empty string for message types without a parser
     * @throws RedCLSProcesoErroneoException Thrown when the PUP frame is invalid or when an unsupported
     * protocol version is selected. Error codes include:
     * {@code 1011} (Incorrect header or end of message not found) and {@code 1020} (PUP version incorrect).
     * An incorrect CRC is only logged.
     */
    public static String responseProcess(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Starting at the empty string means a type with no case returns "" rather than null.
        // crcIndex stays 0 until the trailer scan sets it to the index just past the closing DLE
        // pair.
        String response = "";
        int crcIndex = 0;

        // Logging happens before any validation, so malformed frames are still logged. When no DLE
        // ETX is present, the helper yields an empty string and the log shows only "-r:".
        Log.i("RedCLSMSGTratamientoRespuesta", "-r:" + RedCLSPupUtils.recuperaMsgSinCabeceras(rawData));
        //Comprobaciones generales
        //Cabecera

        if ((rawData[0] != RedCLSPupUtils.DLE) || (rawData[1] != RedCLSPupUtils.STX)) {
            // Byte 0 must be DLE (0x10) and byte 1 STX (0x02). Both constants are below 0x80, so
            // comparing a signed byte with the int constant is exact. rawData must be non-null and
            // hold at least two bytes for this check to run at all.
            throw new RedCLSProcesoErroneoException("response: La cabecera no se encuentra formada correctamente", RedCLSErrorCodes.malformedPinPadResponse);
        }

        //Comprobación del ETX; un DLE+ETB (0x17) en la última posición no se considera error
        boolean encontradoETX = false;
        // Walks each adjacent byte pair from index 0 up to the pair ending at the last byte. The
        // scan stops at the first DLE ETX, so the end-of-message checks in the later branches run
        // only when no DLE ETX appears before the final pair.
        for (int i = 0; (i < rawData.length - 1) && !encontradoETX; i++) {
            if ((rawData[i] == RedCLSPupUtils.DLE) && (rawData[i + 1] == RedCLSPupUtils.ETX)) {
                encontradoETX = true;
                // crcIndex points at the first of the two CRC bytes after DLE ETX. For example, a
                // 10-byte frame DLE STX '0' '2' '0' '0' DLE ETX c1 c2 finds the pair at i = 6,
                // giving crcIndex = 8.
                crcIndex = i + 2;
                //Comprobación del CRC
                if (RedCLSPupUtils.verifyCrc(rawData, crcIndex)) {
                    // The verifyCrc result only selects this log line. A mismatch is logged inside
                    // verifyCrc, and processing continues either way.
                    Log.i("RedCLSPupProcessingManager", "CRC - Correcto");
                }
            } else if (!((rawData[i] == RedCLSPupUtils.DLE) && (rawData[i + 1] == 0x17)) && i == rawData.length - 2)
            {
                // Thrown only when the scan reaches the last pair without finding DLE ETX and that
                // pair is not DLE followed by 0x17 (ETB). A DLE ETB earlier in the frame does not
                // count. In the accepted ETB case, crcIndex becomes the array length.
                throw new RedCLSProcesoErroneoException("response: No se han encontrado caracteres de final de mensaje.", RedCLSErrorCodes.malformedPinPadResponse);
            } else if (i == rawData.length - 2) {
                // El mensaje llega hasta el DLE+ETB final
                crcIndex = i + 2;
            }
        }

        byte[] responseBytes = new byte[9999];
        System.arraycopy(rawData, 0, responseBytes, 0, RedCLSPupUtils.findEtxIndex(rawData) + 2 + 2);

        //Cabeceras y CRC quitados
        byte[] rawDataClean = new byte[crcIndex - RedCLSPupUtils.longitudCabecerasYCrc() + RedCLSPupUtils.longitudCabecerasYCrc() / 3];
        // The buffer length works out as crcIndex - 6 + 6/3 = crcIndex - 4, which equals the copy
        // length. The buffer therefore holds exactly the bytes after DLE STX and before the
        // closing DLE pair. In the 10-byte example, crcIndex 8 gives 4 bytes, "0200". In the DLE
        // ETB case, crcIndex equals the array length, so the trailing DLE ETB is dropped.
        System.arraycopy(rawData, 2, rawDataClean, 0, crcIndex - 2 - 2);

        // Recuperamos el tipo de mensaje que llega
        byte[] bytesIdMsgCode = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The message body must hold at least four bytes; a shorter one raises
            // ArrayIndexOutOfBoundsException here. The same cleaned array, type digits included,
            // is what every helper passes to its parser.
            bytesIdMsgCode[i] = rawDataClean[i];
        }
        // Uses the platform default charset, which decodes ASCII digits the same way as any common
        // default.
        String tipoString = new String(bytesIdMsgCode);
        // Leading zeros are lost, so "0200" becomes 200 and "0010" becomes 10. That is why the
        // constants hold values such as 200 and 10. A type that is not all digits raises
        // NumberFormatException, which is unchecked and is not wrapped in
        // RedCLSProcesoErroneoException.
        int tipo = Integer.parseInt(tipoString);

        //---RESPONSE PROCESS--------------------------------------------------------------------------------------------------------------------------
        // Segun el mensaje llama al parse que lo procesa
        switch (tipo)
        {
            // Case labels are plain ints, so the literals 1011 and 300 match exactly like the
            // named constants. Types with no case, such as MSG0060 (60), MSG0080 (80) and MSG0110
            // (110), fall through to default.
            case RedCLSPupUtils.MSG0200:
                response = handleMsg0200(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG1010 :
                response = handleMsg1010(config, rawDataClean);
                break;
            case 1011 :
                response = handleMsg1011(config, rawDataClean);
                break;
            case 300:
                response = handleMsg0300(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG1012 :
                response = handleMsg1012(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG0040:
                response = handleMsg0040(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG0100:
                response = handleMsg0100(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG0101:
                response = handleMsg0101(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG0102:
                response = handleMsg0102(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG2010 :
                response = handleMsg2010(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG0010 :
                response = handleMsg0010(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG2012 :
                response = handleMsg2012(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG2013 :
                response = handleMsg2013(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG2011 :
                response = handleMsg2011(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG3010 :
                response = handleMsg3010(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG4011 :
                response = handleMsg4011(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG4012 :
                response = handleMsg4012(config, rawDataClean);
                break;
            case RedCLSPupUtils.MSG4013 :
                response = handleMsg4013(config, rawDataClean);
               break;
            default:
                // An unrecognised type is not treated as an error: it returns an empty string
                // without throwing, once the frame checks have passed.
                response = "";
                break;
        }

        // Holds either a parser's string or the empty default. Every failure before this point
        // leaves by an exception, not by a return value.
        return response;
    }

    /**
     * Parses message 2012 according to the configured PUP version.
     */
    private static String handleMsg2012(RedCLSConfigurationPinPadData config, byte[] rawData) throws RedCLSProcesoErroneoException
    {
        // Declared after responseProcess, which is fine because Java resolves static methods
        // regardless of their order in the class. Dispatches type 2012 by version to each parser's
        // parseDeviceInfo.
        String parsed;
        switch (config.getPupVersion())
        {
            case RedCLSPupUtils.PUPv14:
                parsed = RedCLSPupV14TratamientoRespuesta.parseDeviceInfo(rawData);
                break;
            case RedCLSPupUtils.PUPv15:
                parsed =	PupResponseParser.parseDeviceInfo(rawData);
                break;
            case RedCLSPupUtils.PUPv16:
                parsed =	PupFieldParser.parseDeviceInfo(rawData);
                break;
            case RedCLSPupUtils.PUPv18:
                parsed = PupV18ResponseParser.parseDeviceInfo(rawData);
                break;
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return parsed;
    }



}
