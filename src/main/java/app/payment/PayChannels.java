/*
 * Keeps per-channel payment settings parsed from a JSON array, keyed by channel code. It answers
 * rate, name and status lookups and computes fee and discount amounts for a given code. Amounts
 * and balances are integers in hundredths of a yuan, as the division by 100 in the notice shows,
 * and rates are fractions multiplied directly into those amounts. The lookups assume the code was
 * present in the parsed array.
 */
package app.payment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayChannels {
    public static final String CHANNEL_CMPAY = "CMPAY";
    public static final String CHANNEL_CMPAY_WAP = "CMPAY_WAP";
    public static final String CHANNEL_ALIPAY_APP = "ALIPAY_APP";
    public static final String CHANNEL_ALIPAY_WAP = "ALIPAY_WAP";
    public static final String CHANNEL_BESTPAY_WAP = "BESTPAY_WAP";
    public static final String CHANNEL_BESTPAY_APP = "BESTPAY_APP";

    /**
     * Raw map from code string to ChannelInfo; a later array entry with the same code replaces an
     * earlier one.
     */
    private Map channels = new HashMap();

    public class ChannelInfo {
        private Integer status;
        private String code;
        private String name;
        private Double serviceCharge;
        private Double discount;


        public String getCode() {
            return code;
        }

        public void setDiscount(Double discount) {
            this.discount = discount;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Integer getStatus() {
            return status;
        }

        public void setServiceCharge(Double serviceCharge) {
            this.serviceCharge = serviceCharge;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Double getDiscount() {
            return discount;
        }

        public Double getServiceCharge() {
            return serviceCharge;
        }
    }

    /**
     * Each entry must have code, status, name, serviceCharge and discount; a missing or mistyped
     * key makes the org.json getters throw JSONException and stops construction.
     */
    public PayChannels(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject chinfo = jsonArray.getJSONObject(i);
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setCode(chinfo.getString("code"));
            channelInfo.setStatus(chinfo.getInt("status"));
            channelInfo.setName(chinfo.getString("name"));
            channelInfo.setServiceCharge(chinfo.getDouble("serviceCharge"));
            channelInfo.setDiscount(chinfo.getDouble("discount"));
            channels.put(channelInfo.getCode(), channelInfo);
        }
    }

    public int calcServiceCharge(String code, Integer amount) {
        double rate = getServiceChargeRate(code);
        // intValue truncates the product toward zero, e.g. amount 5000 at rate 0.02 gives 100.
        return Double.valueOf(amount.intValue() * rate).intValue();
    }

    public String buildRechargeNotice(int balance) {
        // calculate max amount of recharge
        final int maxCharge = calcMaxRecharge(balance);
        return String.format("注意：武汉通卡片最大卡片余额为1000.0元，您当前余额为%1$.2f元，最多还可充值%2$.2f元。",
                balance / 100f, maxCharge / 100f);
    }

    public boolean isEnabled(String code) {
        ChannelInfo channelInfo = (ChannelInfo) channels.get(code);
        // An unknown code gives null from the map, so this and the other lookups throw
        // NullPointerException; only status 1 counts as enabled.
        return channelInfo.getStatus() == 1;
    }

    public int calcMaxRecharge(int balance) {
        final int maxBalance = 100000; // 1000.0元
        // Dividing and then multiplying by 100 rounds the headroom down to whole yuan, e.g.
        // balance 12345 leaves 87655, reported as 87600; a balance above 100000 yields zero or a
        // negative value.
        return (maxBalance - balance) / 100 * 100;
    }

    public int calcDiscount(String code, Integer amount) {
        double rate = getDiscountRate(code);
        return Double.valueOf(amount.intValue() * rate).intValue();
    }

    public String getChannelName(String code) {
        return ((ChannelInfo) channels.get(code)).getName();
    }

    public double getDiscountRate(String code) {
        return ((ChannelInfo) channels.get(code)).getDiscount();
    }

    public double getServiceChargeRate(String code) {
        return ((ChannelInfo) channels.get(code)).getServiceCharge();
    }

    public String describeRates(String code) {
        StringBuffer stringBuffer = new StringBuffer();
        double serviceCharge = getServiceChargeRate(code);
        double discount = getDiscountRate(code);

        // A rate at or below zero is shown as a label without a percentage; otherwise the fraction
        // is multiplied by 100 and printed with one decimal, e.g. 0.006 becomes 0.6%.
        if (serviceCharge <= 0) {
            stringBuffer.append("服务费率：无");
        } else {
            stringBuffer.append(String.format("服务费率：%1$.1f%%", serviceCharge * 100));
        }
        stringBuffer.append(" ， ");
        if (discount <= 0) {
            stringBuffer.append("充值优惠：无");
        } else {
            stringBuffer.append(String.format("充值优惠：%1$.1f%%", discount * 100));
        }
        return stringBuffer.toString();
    }

}
