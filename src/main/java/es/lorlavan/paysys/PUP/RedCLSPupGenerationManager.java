/*
 * Turns a request for a numbered PUP message into the bytes to send, choosing the message builder
 * from the PUP version held in the pin-pad configuration. Every MSG method reads
 * config.getPupVersion(). For RedCLSPupUtils.PUPv14, PUPv15, PUPv16 or PUPv18 it returns the
 * result of the matching call on PupMessageBuilder, PupBaseMessageBuilder,
 * PupServiceMessageBuilder or PupTimestampedMessageBuilder, in that order, forwarding the caller's
 * arguments without change. Any other version makes the method throw RedCLSProcesoErroneoException
 * with RedCLSErrorCodes.invalidPUPVersion. All members are static and the only fields are
 * constants, so there is no shared state and no required call order. The two finalizacion methods
 * take no configuration and call PupMessageBuilder directly.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

/**
 * Genera las tramas PUP delegando en el constructor de mensajes
 * correspondiente a la versión PUP configurada (14, 15, 16 o 18).
 */
public class RedCLSPupGenerationManager {

    /**
     * Three distinct int codes, 0, 1 and 2; MSG0112 forwards its tipo argument to the builder
     * without checking it against them.
     */
    public static final int MSG0112_ERROR = 0;
    public static final int MSG0112_RECIBIDO_SIN_FIRMA = 1;
    public static final int MSG0112_RECIBIDO_CON_FIRMA = 2;

    /**
     * Selects the type-20 frame builder for the configured version. Only PUPv18 calls a
     * differently named method, buildMessageType20Alt, while the other three call
     * buildMessageType20; all four receive the same method and transactionId arguments. A null
     * config throws NullPointerException before any version check.
     */
    public static byte[] MSG0020(
            RedCLSConfigurationPinPadData config,
            int method,
            String transactionId)
            throws RedCLSProcesoErroneoException {
        // Each case returns, so no case falls through into the next; only a version matching no
        // case reaches the throw below.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType20(method, transactionId);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType20(method, transactionId);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType20(method, transactionId);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType20Alt(method, transactionId);
            }
        }
        // Reached only when the configured version equals none of the four RedCLSPupUtils
        // constants; the caller then gets a checked exception carrying invalidPUPVersion instead
        // of a frame.
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0030(
            RedCLSConfigurationPinPadData config,
            String data) throws RedCLSProcesoErroneoException {
        // The frame comes from a no-argument buildInitMessage call, so only the PUP version in
        // config changes the result, and the call has the same shape in all four versions.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildInitMessage();
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildInitMessage();
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildInitMessage();
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildInitMessage();
            }
        }
        // The text and error code are the same in every MSG method, so the exception alone does
        // not tell which message type was being built; the caller's context must.
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0050(
            RedCLSConfigurationPinPadData config,
            String data) throws RedCLSProcesoErroneoException {
        // data is handed unchanged to frameRawPayload of the selected builder; this method adds
        // nothing to it.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawPayload(data);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawPayload(data);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawPayload(data);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawPayload(data);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0070(
            RedCLSConfigurationPinPadData config,
            String trxData) throws RedCLSProcesoErroneoException {
        // trxData is passed unchanged to frameRawMessage. The four builders share the method name,
        // so adding a version means one more case here and in every sibling method.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawMessage(trxData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawMessage(trxData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawMessage(trxData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawMessage(trxData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0101(
            RedCLSConfigurationPinPadData config,
            String trxData) throws RedCLSProcesoErroneoException {
        // trxData goes to buildMessageType101FromXml in every version; this method neither parses
        // nor validates the string.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType101FromXml(trxData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType101FromXml(trxData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType101FromXml(trxData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType101FromXml(trxData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0110(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // respData is forwarded unchanged to frameRawData of the builder that matches the version.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawData(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawData(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawData(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawData(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG0111(
            RedCLSConfigurationPinPadData config,
            int ack,
            String userSign)
            throws RedCLSProcesoErroneoException {
        // The int ack and the userSign string are forwarded, in that order, to
        // buildMessageType111, and neither is checked here.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType111(ack, userSign);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType111(ack, userSign);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType111(ack, userSign);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType111(ack, userSign);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Builds the type-112 frame for the configured version by forwarding tipo and response
     * unchanged to buildMessageType112; an unknown version throws like the other MSG methods.
     */
    public static byte[] MSG0112(
            RedCLSConfigurationPinPadData config,
            int tipo,
            String response)
            throws RedCLSProcesoErroneoException {
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType112(tipo, response);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType112(tipo, response);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType112(tipo, response);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType112(tipo, response);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config  Configuración del TPV físico
     * @return Array de bytes a enviar
     */
    public static byte[] MSG0210(
            RedCLSConfigurationPinPadData config,
            int code,
            String message)
            throws RedCLSProcesoErroneoException {
        // code and message reach buildMessageType210 unchanged; MSG0310 below has the same
        // signature and differs only in calling buildMessageType310.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType210(code, message);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType210(code, message);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType210(code, message);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType210(code, message);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config  configuración del TPV físico
     * @return byte[] to send
     */
    public static byte[] MSG0310(
            RedCLSConfigurationPinPadData config,
            int code,
            String message)
            throws RedCLSProcesoErroneoException {
        // Mirrors MSG0210 case for case, and only the builder method name differs, so the two must
        // be kept in step when a version is added.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType310(code, message);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType310(code, message);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType310(code, message);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType310(code, message);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG1000(
            RedCLSConfigurationPinPadData config,
            double amount,
            String proprietaryData) throws RedCLSProcesoErroneoException {
        // amount is passed as a double, without rounding or scaling here, together with
        // proprietaryData to buildAmountMessage.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildAmountMessage(amount, proprietaryData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildAmountMessage(amount, proprietaryData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildAmountMessage(amount, proprietaryData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildAmountMessage(amount, proprietaryData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Las versiones 14 y 15 no usan el texto.
     *
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG1001(
            RedCLSConfigurationPinPadData config,
            int num,
            String txt,
            String userCode)
            throws RedCLSProcesoErroneoException {
        // PUPv14 and PUPv15 call buildMessageType1001 with only num and userCode. PUPv16 calls
        // buildServiceMessage1001 and PUPv18 calls buildMessageType1001Alt, both with num, txt and
        // userCode in that order.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType1001(num, userCode);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType1001(num, userCode);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildServiceMessage1001(num, txt, userCode);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType1001Alt(num, txt, userCode);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG1002(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // respData is forwarded unchanged to frameRawBody of the selected builder.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawBody(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawBody(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawBody(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawBody(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG2000(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // The only method here that reads config beyond the version: getTimeOutMsg and
        // getTimeOutUser are passed, in that order, ahead of respData. They are read on every
        // call, so a changed configuration affects the next frame built.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildTimestampedMessage(
                        config.getTimeOutMsg(),
                        config.getTimeOutUser(),
                        respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildTimestampedMessage(
                        config.getTimeOutMsg(),
                        config.getTimeOutUser(),
                        respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildTimestampedMessage(
                        config.getTimeOutMsg(),
                        config.getTimeOutUser(),
                        respData);
            }
            case RedCLSPupUtils.PUPv18: {
                // PUPv18 alone uses buildTimestampedMessageWithFlag, with the same three arguments
                // in the same order as the buildTimestampedMessage calls above.
                return PupTimestampedMessageBuilder.buildTimestampedMessageWithFlag(
                        config.getTimeOutMsg(),
                        config.getTimeOutUser(),
                        respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG2001(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // respData goes unchanged to buildMessageType2001, a method name that all four versions
        // share.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.buildMessageType2001(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.buildMessageType2001(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.buildMessageType2001(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.buildMessageType2001(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return Array de bytes que contiene la trama
     */
    public static byte[] MSG2002(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // respData is forwarded unchanged to frameRawChunk of the selected builder.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawChunk(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawChunk(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawChunk(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawChunk(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Builds a frame from respData through frameRawEntry of the builder for the configured
     * version; an unknown version throws like the other MSG methods.
     */
    public static byte[] MSG2003(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawEntry(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawEntry(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawEntry(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawEntry(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG3000(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // respData is forwarded unchanged to frameRawRecord of the selected builder.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawRecord(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawRecord(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawRecord(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawRecord(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * @param config   configuración del TPV físico
     * @return El array de bytes del mensaje
     */
    public static byte[] MSG4001(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        // Calls frameRawSegment, the same builder method that MSG4003 and MSGSWithoutHeaders use,
        // so for the same version and respData the three reach the same builder call.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawSegment(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * The terminadorEtb flag is passed unchanged to the builder for the configured version.
     */
    public static byte[] MSG4002(
            RedCLSConfigurationPinPadData config,
            String respData,
            boolean terminadorEtb) throws RedCLSProcesoErroneoException {
        // The only MSG method with a boolean input. Every version goes to frameNormalizedAlt,
        // whereas finalizacionMSGSinCabeceraNormalizado below calls frameNormalized on
        // PupMessageBuilder alone.
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameNormalizedAlt(respData, terminadorEtb);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameNormalizedAlt(respData, terminadorEtb);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameNormalizedAlt(respData, terminadorEtb);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameNormalizedAlt(respData, terminadorEtb);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Same dispatch and builder method as MSG4001; only the method name differs.
     */
    public static byte[] MSG4003(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawSegment(respData);
            }
        }
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect"
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Also dispatches to frameRawSegment, like MSG4001 and MSG4003, but its error message is the
     * only one that includes the rejected version.
     */
    public static byte[] MSGSWithoutHeaders(
            RedCLSConfigurationPinPadData config,
            String respData) throws RedCLSProcesoErroneoException {
        switch (config.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                return PupMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv15: {
                return PupBaseMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv16: {
                return PupServiceMessageBuilder.frameRawSegment(respData);
            }
            case RedCLSPupUtils.PUPv18: {
                return PupTimestampedMessageBuilder.frameRawSegment(respData);
            }
        }
        // The rejected value is appended to the text; for example, a configured version of 17
        // would give a message ending in ", 17".
        throw new RedCLSProcesoErroneoException(
                "GenerationMSG: PUP Version Incorrect, " + config.getPupVersion()
                , RedCLSErrorCodes.invalidPUPVersion);
    }

    /**
     * Does not check the PUP version; it always uses the version 14 builder, and terminadorEtb is
     * passed straight through.
     */
    public static byte[] finalizacionMSGSinCabecera(String payload, boolean terminadorEtb) {
        // Declares no checked exception because no version lookup takes place; frameFramed
        // receives the payload and flag unchanged.
        return PupMessageBuilder.frameFramed(payload, terminadorEtb);
    }

    /**
     * Like finalizacionMSGSinCabecera, it ignores the configured PUP version and always calls
     * PupMessageBuilder, here its frameNormalized method. It takes no config, so it cannot reject
     * a version and declares no checked exception.
     */
    public static byte[] finalizacionMSGSinCabeceraNormalizado(String payload, boolean terminadorEtb) {
        return PupMessageBuilder.frameNormalized(payload, terminadorEtb);
    }

}
