/*
 * Builds a card record request. A string record id and four Integer counters are set through
 * chained setters and written as text children of the body. All four Integer setters must receive
 * non-null values before buildBody runs.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardRecordRequest extends BaseMessage {
    private String recordId;

    /**
     * Boxed Integer, so it stays null until set; buildBody converts it with toString.
     */
    private Integer hasCardRecord;
    private Integer balance;
    private Integer offlineCount;
    private Integer onlineCount;

    public CardRecordRequest(String key, String seq, Date date){
        super(key, seq, date);
    }

    public CardRecordRequest setHasCardRecord(Integer v){
        hasCardRecord = v;
        return this;
    }

    public CardRecordRequest setBalance(Integer v){
        balance = v;
        return this;
    }

    public CardRecordRequest setOfflineCount(Integer v){
        offlineCount = v;
        return this;
    }

    public CardRecordRequest setOnlineCount(Integer v){
        onlineCount = v;
        return this;
    }

    public CardRecordRequest setRecordId(String v){
        recordId = v;
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);

        root.appendChild(AppConfig.createTextElement(document, "recordId", recordId));
        // Each toString here throws NullPointerException if its counter was left unset; recordId,
        // a String, has no such requirement.
        root.appendChild(AppConfig.createTextElement(document, "hasCardRecord", hasCardRecord.toString()));
        root.appendChild(AppConfig.createTextElement(document, "balance", balance.toString()));
        root.appendChild(AppConfig.createTextElement(document, "offlineCount", offlineCount.toString()));
        root.appendChild(AppConfig.createTextElement(document, "onlineCount", onlineCount.toString()));

        return root;
    }

    @Override
    public int getType() {
        return 0x52;
    }
}
