package app.card;

import app.card.Apdu.ApduResponse;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;

/**
 * 城市通卡验证类.
 *
 */
public class CardVerifier {

    /** 通道实例. */
    private Channel channel;

    /**
     * 卡片验证实例.
     * @param channel
     */
    public CardVerifier(Channel channel) {
        this.channel = channel;
    }


    /**
     * A null response counts as a failed check rather than an exception.
     */
    public boolean verifyPin(String pinKey, String pinData)
            throws IOException {
        ApduResponse rsp = SimCardChannel.transmitStringPair(channel, pinKey, pinData);
        return rsp != null ? rsp.isSuccess() : false;
    }

    /**
     * 验证卡片对数据的MAC加密.
     * @param macKey
     * @param macData
     * @return
     * @throws IOException
     */
    public boolean verifyMac(String macKey, String macData) throws IOException {
        ApduResponse rsp = SimCardChannel.transmitStringPairWide(channel, macKey, macData);
        return rsp != null? rsp.isSuccess() : false;
    }
}
