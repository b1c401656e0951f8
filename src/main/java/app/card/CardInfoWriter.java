package app.card;

import app.card.Apdu.ApduResponse;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;

/**
 * 城市通卡信息写入类.
 *
 */
public class CardInfoWriter {

    /** 通道实例. */
    private Channel channel;

    /**
     * 卡片信息写入实例.
     * @param channel
     */
    public CardInfoWriter(Channel channel) {
        this.channel = channel;
    }


    /**
     * A null response counts as a failed write rather than an exception.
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
