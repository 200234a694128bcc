// Stand-in for the authreal face check SDK's FormatException: the check was started without its parts.
package com.authreal.api;

public class FormatException extends Exception {
    public FormatException(String message) {
        super(message);
    }
}
