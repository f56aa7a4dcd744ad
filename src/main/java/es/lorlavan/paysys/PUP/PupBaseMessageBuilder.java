package es.lorlavan.paysys.PUP;

/**
 * Declares nothing, so subclasses get exactly PupMessageBuilder's static helpers through it.
 */
class PupBaseMessageBuilder extends PupMessageBuilder {
    // Reuses the shared framing helpers from PupMessageBuilder.
}
