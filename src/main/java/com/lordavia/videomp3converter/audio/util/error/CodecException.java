package com.lordavia.videomp3converter.audio.util.error;

/**
 * Thrown when two audio regions cannot be combined because of their encoding.
 */
public class CodecException extends Exception {
    /**
     * Checked, so callers must catch it or declare it.
     */
    public CodecException(String message) {
        super(message);
    }
}
