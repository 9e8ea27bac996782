package com.milatro.exception;

/**
 * Thrown when the SDK is used without what it needs, such as a call without a client.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
