// Stands in for FastBle's com.clj.fastble.exception.BleException (library not served): why a connect or write failed.
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
