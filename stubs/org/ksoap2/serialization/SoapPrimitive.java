/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (ksoap2 is not served by any
 * reachable registry): a simple SOAP value whose text is its string form.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
