/*
 * Unchecked exception type that carries only a message, passed straight to RuntimeException.
 */
package com.priralin.sdk;

public class PriraLinRuntimeException extends RuntimeException {

    public PriraLinRuntimeException(String message) {
        super(message);
    }
}
