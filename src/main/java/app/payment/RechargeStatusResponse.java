/*
 * Parses a recharge status response. Two text fields are read as strings and two as integers.
 * hasValidBody then checks that all four were filled.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class RechargeStatusResponse extends ResponseMessage {
    private Integer status;
    private String printNo;
    private String rechargeOrderNo;
    private Integer rechargeAmount;

    public RechargeStatusResponse(String responseStr, boolean encoded) throws UnsupportedEncodingException {
        super(responseStr, encoded);
    }

    @Override
    protected void parseBody(Element body) {
        // Integer.parseInt accepts only a plain decimal such as "100"; empty or space-padded text
        // throws NumberFormatException from parseBody.
        status = Integer.parseInt(body.getElementsByTagName("status").item(0).getTextContent());
        printNo = body.getElementsByTagName("printNo").item(0).getTextContent();
        rechargeOrderNo = body.getElementsByTagName("rechargeOrderNo").item(0).getTextContent();
        rechargeAmount = Integer
                .parseInt(body.getElementsByTagName("rechargeAmount").item(0).getTextContent());
    }

    @Override
    protected boolean hasValidBody() {
        // status and rechargeAmount are null only before parseBody has filled them. Once parsing
        // succeeds, only an empty printNo or rechargeOrderNo can fail this check.
        return status != null && rechargeAmount != null &&
                !AppConfig.anyEmpty(new String[]{printNo, rechargeOrderNo});
    }

    public Integer getStatus() {
        return status;
    }

    public String getPrintNo() {
        return printNo;
    }

    public String getRechargeOrderNo() {
        return rechargeOrderNo;
    }

    public Integer getRechargeAmount() {
        return rechargeAmount;
    }
}
