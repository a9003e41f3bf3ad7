/*
 * Checked exception that carries only a message, with no cause or error code.
 */
package com.yy.android.udbopensdk.utils;

public class UdbException extends Exception {

    public UdbException(String message) {
        super(message);
    }
}
