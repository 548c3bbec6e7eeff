package com.pribetro;

/**
 * An error that the service reported, with the service's own message.
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
