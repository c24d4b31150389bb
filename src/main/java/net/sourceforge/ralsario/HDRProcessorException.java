package net.sourceforge.ralsario;

/** Thrown when frames handed to HDRProcessor cannot be combined. */
public class HDRProcessorException extends Exception {
    public HDRProcessorException(String message) {
        super(message);
    }
}
