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
    public boolean writeIssueInfo(String data, String mac)
            throws IOException {
        ApduResponse rsp = SimCardChannel.updateIssueInfo(channel, data, mac);
        return rsp != null ? rsp.isSuccess() : false;
    }

    /**
     * 写卡片应用信息, 带MAC.
     * @param data
     * @param mac
     * @return
     * @throws IOException
     */
    public boolean writeAppInfo(String data, String mac) throws IOException {
        ApduResponse rsp = SimCardChannel.updateAppInfo(channel, data, mac);
        return rsp != null? rsp.isSuccess() : false;
    }
}
