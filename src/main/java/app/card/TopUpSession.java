package app.card;

import app.card.Apdu.ApduResponse;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;

public class TopUpSession {
    private Channel channel;

    // 充值交易流水号
    private String sequenceNo;
    // 联机交易序号
    private int onlineCount;
    // 脱机交易序号
    private int offlineCount;

    // 终端机编号.
    private String terminalId;

    // 充值卡类型
    private String cardType;
    // 充值卡状态
    private String cardStatus;
    // 卡片随机数
    private String cardRandom;
    // MAC1
    private String mac1;

    // TAC
    private String tac;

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
     * @param onlineCount 要设置的 onlineCount。
     */
    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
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
     * Two steps: the init response must parse, setting the offline count, before the load command with
     * the amount and terminal number is sent; any failure returns false, and the fields already set from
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
        // hex becomes the TAC.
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
     * @param offlineCount 要设置的 offlineCount。
     */
    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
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
     * @param cardRandom 要设置的 cardRandom。
     */
    public void setCardRandom(String cardRandom) {
        this.cardRandom = cardRandom;
    }

    /**
     * @return 返回 cardRandom。
     */
    public String getCardRandom() {
        return cardRandom;
    }

    /**
     * @param mac1 要设置的 mac1。
     */
    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    /**
     * @return 返回 mac1。
     */
    public String getMac1() {
        return mac1;
    }

    /**
     * @param tac 要设置的 tac。
     */
    public void setTac(String tac) {
        this.tac = tac;
    }

    /**
     * @return 返回 tac。
     */
    public String getTac() {
        return tac;
    }

    /**
     * @return 返回 onlineCount。
     */
    public int getOnlineCount() {
        return onlineCount;
    }

    /**
     * @return 返回 offlineCount。
     */
    public int getOfflineCount() {
        return offlineCount;
    }
}
