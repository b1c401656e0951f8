/*
 * Builds an APDU script request. Callers set persoSeq and apduPacNo and pass ApduItem objects to
 * setItems, which concatenates each item's encoding into swList. buildBody writes the three values
 * as child elements of the body. Each ApduItem renders as its encoded length, then its header,
 * then its data hex.
 */
package app.payment;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class ApduScriptRequest extends BaseMessage {
    public static class ApduItem {
        String data;
        String header;
        int length;

        public ApduItem(String data, String header) {
            this.data = data == null ? "" : data;
            this.header = header;
            // Halving the hex length gives the data byte count, and 2 is always added whatever the
            // header; for example, data AABB gives 2 + 2 = 4, and null data gives 2.
            this.length = this.data.length() / 2 + 2;
        }

        @Override
        public String toString() {
            // substring(6) drops the first six hex characters of the encoded length, keeping only
            // its trailing part.
            return AppConfig.bytesToHex(AppConfig.intToBytes(length))
                    .substring(6) + header +
                    (data.length() == 0 ? "" : data);
        }
    }

    private String persoSeq;
    private String apduPacNo;
    private String swList;

    public ApduScriptRequest(String key, String seq, Date date) {
        super(key, seq, date);
    }

    public ApduScriptRequest setItems(List items) {
        // An empty list leaves swList as it was; a null list throws NullPointerException at
        // isEmpty.
        if (!items.isEmpty() && items.size() > 0) {
            StringBuffer sb = new StringBuffer();
            // The raw List is cast, so an element that is not an ApduItem throws
            // ClassCastException inside this loop.
            for (ApduItem item : (List<ApduItem>) items) {
                sb.append(item.toString());
            }
            this.swList = sb.toString();
        }
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);
        root.appendChild(AppConfig.createTextElement(document, "persoSeq", persoSeq));
        root.appendChild(AppConfig.createTextElement(document, "apduPacNo", apduPacNo));
        root.appendChild(AppConfig.createTextElement(document, "swList", swList));
        return root;
    }

    @Override
    public int getType() {
        return 0x5a;
    }

    public ApduScriptRequest setPersoSeq(String persoSeq) {
        this.persoSeq = persoSeq;
        return this;
    }

    public ApduScriptRequest setApduPacNo(String apduPacNo) {
        this.apduPacNo = apduPacNo;
        return this;
    }
}
