/*
 * Renders one PayRecord as an expandable list card with four parts: a header with the recharge
 * amount, a logo thumbnail picked by payment channel, a main area with card number, pay and load
 * status and trade time, and an expandable section with fees, paying account, paid amount and
 * order number. The constructor stores the record and then builds the header, thumbnail and expand
 * parts. The card library later calls each part's setupInnerViewElements, which fills its views
 * from the shared record field. Code values become text by indexing the static name arrays, with a
 * fallback label when a code is out of range.
 */
package app.payrecord;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelriro.telrerel.ct.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class PayRecordCard extends Card {

    /**
     * Indexed directly by payChannel in the expand section; index 0 is never used there because
     * the channel must be above 0.
     */
    public static String[] channelNames = { "其他", "和包(短信)支付", "汉口银行", "支付宝", "和包(WAP)支付",
            "汉口银行协议支付", "翼支付", "支付宝WAP", "和包电子券支付", "翼支付APP" };

    /**
     * Indexed by payStatus; codes outside 0..6 show the fallback label instead.
     */
    public static String[] statusNames = { "其他", "成功", "失败", "取消", "等待支付", "申请退款",
            "已退款" };

    /**
     * Indexed by loadStatus; codes outside 0..5 show the fallback label.
     */
    public static String[] loadStatusNames = { "等待支付", "未确认", "失败", "成功", "异常",
            "已撤销" };

    private PayRecord record;

    protected TextView cardNoView;
    protected TextView statusView;
    protected TextView timeView;

    public PayRecordCard(Context context, PayRecord record) {
        super(context, R.layout.cardui_payrecord_content);
        // The record must be assigned before buildCard, which reads its pay channel to choose the
        // logo.
        this.record = record;
        this.buildCard();
    }

    public PayRecord getRecord() {
        return record;
    }

    /**
     * Only replaces the data read the next time views are set up; the logo chosen in buildCard at
     * construction stays as it was.
     */
    public void setRecord(PayRecord record) {
        this.record = record;
    }

    private void buildCard() {

        PayRecordHeader header = new PayRecordHeader(getContext());

        header.setButtonExpandVisible(true);

        addCardHeader(header);

        // Channel 0, channel 5 and any other unlisted code leave the thumbnail with no drawable
        // set; getPayChannel is unboxed, so a null channel throws here.
        CardThumbnail thumb = new CardThumbnail(mContext);

        // Logo chosen by payment channel
        if( record.getPayChannel() == 1 )
            thumb.setDrawableResource(R.drawable.ic_cmpay_logo);
        else if( record.getPayChannel() == 2 )
            thumb.setDrawableResource(R.drawable.ic_hkbc_logo);
        else if( record.getPayChannel() == 3 )
            thumb.setDrawableResource(R.drawable.ic_alipay_logo);
        else if( record.getPayChannel() == 4 )
            thumb.setDrawableResource(R.drawable.ic_cmpay_logo);
        else if( record.getPayChannel() == 6 )
            thumb.setDrawableResource(R.drawable.ic_bestpay_logo);
        else if( record.getPayChannel() == 7 )
            thumb.setDrawableResource(R.drawable.ic_alipay_logo);
        else if( record.getPayChannel() == 8 )
            thumb.setDrawableResource(R.drawable.ic_cmpay_logo);
        else if( record.getPayChannel() == 9 )
            thumb.setDrawableResource(R.drawable.ic_bestpay_logo);
        addCardThumbnail(thumb);

        PayRecordExpand expand = new PayRecordExpand(getContext());
        addCardExpand(expand);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        cardNoView = (TextView) parent.findViewById(R.id.cardui_mycard_inner_content_row1);
        statusView = (TextView) parent.findViewById(R.id.cardui_mycard_inner_content_row2);
        timeView = (TextView) parent.findViewById(R.id.cardui_mycard_inner_content_row3);

        cardNoView.setText(String.format("武汉通卡号：%1$s", record.getCardNo()));
        String payStatus = "其他";
        // Both bounds are checked so that negative or too-large codes fall back instead of
        // throwing ArrayIndexOutOfBoundsException; a null code would still fail on unboxing.
        if (record.getPayStatus() < statusNames.length
              && record.getPayStatus() >= 0) {
            payStatus = statusNames[record.getPayStatus()];
        }
        
        String loadStatus = "其他";
        if (record.getLoadStatus() < loadStatusNames.length
              && record.getLoadStatus() >= 0) {
            loadStatus = loadStatusNames[record.getLoadStatus()];
        }

        statusView.setText(String.format("状态：支付(%1$s),圈存(%2$s)",
              payStatus,loadStatus));
        timeView.setText(String.format("交易时间：%1$s",
              record.getTradeTime()));
    }

    /**
     * Inner rather than static, so it reads the enclosing card's current record.
     */
    class PayRecordHeader extends CardHeader {

        public PayRecordHeader(Context context) {
            super(context, R.layout.cardui_payrecord_inner_header);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            if (view != null) {
                TextView headerTitle = (TextView) parent
                        .findViewById(R.id.header_title);
                // rechargeAmount is in cents: 2000 becomes 20.00 here.
                headerTitle
                        .setText("充值金额："
                                + String.format("￥%1$.2f 元",
                                        record.getRechargeAmount()/ 100.0f));
            }
        }
    }
    
    /**
     * Expanded section; its rows are looked up by id, and each is filled only if it is present in
     * the inflated layout.
     */
    class PayRecordExpand extends CardExpand {

        public PayRecordExpand(Context context) {
            super(context, R.layout.cardui_payrecord_inner_expand);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            if (view != null) {
                TextView row1 = (TextView) parent.findViewById(R.id.cardui_expand_row1);
                TextView row2 = (TextView) parent.findViewById(R.id.cardui_expand_row2);
                TextView row3 = (TextView) parent.findViewById(R.id.cardui_expand_row3);
                 TextView row4 = (TextView) parent.findViewById(R.id.cardui_expand_row4);

                if (row1 != null) {
                    row1.setText(String.format("服务费：￥%1$.2f元,折扣金额：￥%2$.2f元", 
                            record.getServiceFee()/ 100.0f,
                            record.getDiscountAmount()/ 100.0f));
                }

                if (row2 != null) {
                	   // Channel 0 and codes outside 1..9 fall to the generic label, so the first
                	   // channelNames entry is never displayed here.
                	   if( record.getPayChannel() < channelNames.length 
                     		  && record.getPayChannel() > 0)
                            row2.setText(String.format("支付账户：%1$s(%2$s)", 
                            	      channelNames[record.getPayChannel()],
                            	      record.getPayAccount()));
                   else
                	   row2.setText(String.format("支付账户：%1$s(%2$s)", 
                    		      "其他支付方式",
                    		      record.getPayAccount()));
                }

                if (row3 != null) {
                    row3.setText(String.format("支付金额：￥%1$.2f元", 
                            record.getAmount() / 100.0f));
                }

                if (row4 != null) {
                    row4.setText(String.format("支付订单号：%1$s", 
                            record.getOrderNo() ));
                }
            }
        }

    }
}
