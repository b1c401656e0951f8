/*
 * Captures what PaymentDemo.main prints by swapping System.out for a UTF-8 buffer, then checks the
 * printed request's type, message id and empty body fields.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The command-line demo prints the card-issue request as a gateway message. */
public class PaymentDemoTest {

    @Test
    public void printsRequestTypeAndBody() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PaymentDemo.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String xml = out.toString("UTF-8");
        assertTrue(xml, xml.contains("<type>84</type>"));
        assertTrue(xml, xml.contains("<msgId>123</msgId>"));
        assertTrue(xml, xml.contains("<body><cardNo/><cardMainType/><cardSubType/><deposit/></body>"));
    }
}
