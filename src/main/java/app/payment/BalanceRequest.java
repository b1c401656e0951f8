/*
 * Builds a balance request body from printNo, balance and, when present, records joined by
 * AppConfig.joinArray. Setters return this for chaining.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class BalanceRequest extends BaseMessage {

    private String printNo;
    private Integer balance;
    private String[] records;

    public BalanceRequest(String key, String seq, Date date){
        super(key, seq, date);
    }

    public BalanceRequest setBalance(Integer val){
        balance = val;
        return this;
    }

    public BalanceRequest setRecords(String[] val){
        records = val;
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);
        root.appendChild(AppConfig.createTextElement(document, "printNo", printNo));
        // balance.toString() throws NullPointerException if setBalance was never called or was
        // given null.
        root.appendChild(AppConfig.createTextElement(document, "balance",balance.toString()));

        // Null or empty records leave out the records element entirely rather than writing an
        // empty one.
        if(records != null && records.length != 0){
            root.appendChild(AppConfig.createTextElement(document, "records", AppConfig.joinArray(records)));
        }
        return root;
    }

    @Override
    public int getType() {
        return 0x53;
    }


    public BalanceRequest setPrintNo(String v){
        printNo = v;
        return this;
    }
}
