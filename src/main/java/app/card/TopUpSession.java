package app.card;

import app.card.Apdu.ApduResponse;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;

public class TopUpSession {
    private Channel channel;

    // 充值交易流水号
    private String sequenceNo;
    // 充值金额（分）
    private int amount;
    // 充值手续费 （分）
    private int fee;

    // 终端机编号.
    private String terminalId;

    // 充值卡类型
    private String cardType;
    // 充值卡状态
    private String cardStatus;
    // PBOC交易认证码
    private String authCode;
    // 充值城市代码
    private String cityCode;

    // 卡号
    private String cardNo;

    public TopUpSession(Channel channel) {
        this.channel = channel;
    }

    /**
     * @return 返回 channel。
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * @param amount 要设置的 amount。
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * @param sequenceNo 要设置的 sequenceNo。
     */
    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    /**
     * @param channel 要设置的 channel。
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Two steps: the init response must parse, setting the fee, before the load command with the
     * amount and terminal number is sent; any failure returns false, and the fields already set from
     * either response stay on this session.
     */
    public boolean loadMoney(int amount, String terminalNo)
            throws IOException {
        boolean success = false;
        ApduResponse rsp = SimCardChannel.initializeForPurchase(channel);
        if (rsp.isSuccess()) {
            success = CardParser.parseChargeInit(rsp, this);
        }

        if (success) {
            rsp = SimCardChannel.initializeForLoad(channel,
                    2, amount, terminalNo);
            success = rsp.isSuccess();
            if (success) {
                success = CardParser.parseChargeResponse(rsp, this);
            }
        }

        return success;
    }

    /**
     * 更新卡片信息.
     * @param tradeTime
     * @param mac2
     * @return
     * @throws IOException
     */
    public boolean writeCard(String tradeTime, String mac2) throws IOException {
        // True only when the card accepts the write and the response has at least 4 bytes, whose
        // hex becomes the card number.
        ApduResponse rsp = SimCardChannel.creditForLoad(channel, tradeTime, mac2);
        return rsp.isSuccess() && CardParser.parseChargeWrite(rsp, this);
    }

    /**
     * @return 返回 sequenceNo。
     */
    public String getSequenceNo() {
        return sequenceNo;
    }

    /**
     * @param fee 要设置的 fee。
     */
    public void setFee(int fee) {
        this.fee = fee;
    }

    /**
     * @param terminalId 要设置的 terminalId。
     */
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * @return 返回 terminalId。
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * @param cardType 要设置的 cardType。
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return 返回 cardType。
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @param cardStatus 要设置的 cardStatus。
     */
    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    /**
     * @return 返回 cardStatus。
     */
    public String getCardStatus() {
        return cardStatus;
    }

    /**
     * @param authCode 要设置的 authCode。
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * @return 返回 authCode。
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @param cityCode 要设置的 cityCode。
     */
    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * @return 返回 cityCode。
     */
    public String getCityCode() {
        return cityCode;
    }

    /**
     * @param cardNo 要设置的 cardNo。
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * @return 返回 cardNo。
     */
    public String getCardNo() {
        return cardNo;
    }

    /**
     * @return 返回 amount。
     */
    public int getAmount() {
        return amount;
    }

    /**
     * @return 返回 fee。
     */
    public int getFee() {
        return fee;
    }
}
