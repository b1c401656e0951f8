/*
 * Reads a card over an open channel by sending select, read and verify commands through
 * SimCardChannel and handing each successful response to CardParser. readBalance is a short
 * select-then-balance sequence; readCardInfo walks the master file, then the application
 * directory, gathering whatever parses into one CardInfo.
 */
package app.card;

import app.card.Apdu.ApduResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simalliance.openmobileapi.Channel;

/**
 * 城市通卡片读取类.
 *
 */
public class CardReader {
    /** 调试日志标记. */
    private static String logTag = AppUtils.getLogTag(CardReader.class);

    /** 通道实例. */
    private Channel channel;

    /**
     * 卡片读写实例.
     * @param channel
     */
    public CardReader(Channel channel) {
        this.channel = channel;
    }

    /**
     * 查询卡片余额
     * @return
     * @throws IOException
     */
    public Integer readBalance() throws IOException {
        // Null when the directory select, the balance command or its parsing fails.
        ApduResponse appRsp = SimCardChannel.selectFile(channel, ApduConstants.SELECT_DF_16);
        if (appRsp.isSuccess()) {
            ApduResponse rsp = SimCardChannel.getBalance(channel, true);
            if (rsp.isSuccess()) {
                return CardParser.parseBalance(rsp);
            }
        }
        return null;
    }

    /**
     * 查询卡片信息.
     * @return
     * @throws IOException
     */
    public CardInfo readCardInfo() throws IOException {
        DebugLog.logInfo(logTag, "读取卡片信息.");
        CardInfo card = new CardInfo();

        ApduResponse mfRsp = SimCardChannel.selectFile(channel, ApduConstants.SELECT_MF);
        if (!mfRsp.isSuccess()) {
            // The only null result; every later failure just leaves fields unset.
            return null;
        }

        // 读取卡片发行信息.
        ApduResponse rsp = SimCardChannel.readBinary(channel, 5);
        if (rsp.isSuccess()) {
            CardParser.parseIssueInfo(rsp, card);
        }

        rsp = SimCardChannel.readBinary(channel, 10);
        if (rsp.isSuccess()) {
            CardParser.parseUserInfo(rsp, card);
        }

        ApduResponse appRsp = SimCardChannel.selectFile(channel, ApduConstants.SELECT_DF_16);
        if (appRsp.isSuccess()) {
            rsp = SimCardChannel.getBalance(channel, true);
            if (rsp.isSuccess()) {
                CardParser.parseBalanceInto(rsp, card);
            }

            // App info and records are read only after the PIN check passes; otherwise
            // transactions stay empty.
            rsp = SimCardChannel.verifyPin(channel);
            if (rsp.isSuccess()) {
                rsp = SimCardChannel.readBinary(channel, ApduConstants.FILE_ID_21);
                if (rsp.isSuccess()) {
                    CardParser.parseAppInfo(rsp, card);
                }

                List txs = new ArrayList();
                // Records 1 to 10 in order, skipping failures, so list index 0, used by
                // CardInfo.getFirstTerminalId, is the lowest-numbered parsed record.
                for (int i = 1; i <= 10; i++) {
                    rsp = SimCardChannel.readRecord(channel, ApduConstants.FILE_ID_24, i);
                    if (rsp.isSuccess()) {
                        TransactionRecord tx = CardParser.parseTransaction(rsp);
                        if (tx != null)
                            txs.add(tx);
                    }
                }
                card.setTransactions(txs);
            }
        }

        return card;
    }
}
