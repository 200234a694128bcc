// Stand-in for the ksoap2 library (org.ksoap2): only the SOAP version constant CaManager uses.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version this stand-in writes. */
    public static final int VER11 = 110;
}
