package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.payment.CardApplyRequest;
import app.payment.CardInfoResponse;
import app.payment.CardIssueRequest;
import app.payment.ConsumeRequest;
import app.payment.RechargeRequest;
import app.payment.RechargeResponse;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;

import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the back-end replacement the app's jobs rest on, through the app's own PaymentApi. */
@RunWith(RobolectricTestRunner.class)
public class BackEndTest {
    private static final String INSTALL_ID = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";
    private Activity activity;

    @BeforeClass
    public static void server() {
        BackEnd.shared();
    }

    @Before
    public void setUp() {
        BackEnd.shared().reset();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        ((TelrerelApplication) activity.getApplication()).setInstallId(INSTALL_ID);
    }

    private Map head(String token, int type) {
        return PaymentApi.buildCommonParams(activity, token, "m1", INSTALL_ID, type, new Date());
    }

    private String sign(String... parts) {
        return NativeCrypto.joinEncoded(activity.getPackageManager(), parts);
    }

    private ApiResponse login(String printNo, String cardNo) {
        return PaymentApi.login(head(null, 10), printNo, cardNo, sign(printNo, cardNo));
    }

    @Test
    public void gatewayActivatesCardC() throws Exception {
        CardInfoResponse issue = PaymentApi.requestCardIssue(new CardIssueRequest(null, "m1", new Date())
                .setCardNo("3101000000000003"), activity, head(null, 0x54));
        assertTrue(issue.isSuccessCode() && issue.isSuccess());
        assertEquals("102015000003", issue.getTerminalNo());
        assertEquals("91001", login("2015000003", "3101000000000003").getReturnCode());

        assertTrue(PaymentApi.requestCardApply(new CardApplyRequest(null, "m2", new Date())
                .setTerminalNo(issue.getTerminalNo()).setCardNo("3101000000000003"), activity, head(null, 0x57))
                .isSuccessCode());
        assertEquals("98404", PaymentApi.requestCardIssue(new CardIssueRequest(null, "m3", new Date())
                .setCardNo("3101000000000003"), activity, head(null, 0x54)).getReturnCode());
        assertEquals("91004", login("2015000003", "3101000000000003").getReturnCode());
    }

    @Test
    public void signedAnswersAreChecked() throws Exception {
        assertEquals("91004", login("2015000002", "3101000000000002").getReturnCode());
        ApiResponse ok = login("2015000001", "3101000000000001");
        assertTrue(ok.isSuccess());
        assertEquals(12, ok.getContent().getString("token").length());
        assertEquals("90001", PaymentApi.login(head(null, 10), "2015000001", "3101000000000001",
                "0000000000000000").getReturnCode());
        BackEnd.shared().badSignatureOnce();
        assertNull(login("2015000001", "3101000000000001"));
    }

    @Test
    public void orderStaysUnpaidUntilMarkedThenLoadsOnce() throws Exception {
        String t = login("2015000001", "3101000000000001").getContent().getString("terminalNo");
        ApiResponse applied = PaymentApi.applyAlipayApp(head(t, 26), 1000, 1000, sign(t, "1000", "1000"));
        String payOrderNo = applied.getContent().getString("payOrderNo");
        assertNotNull(applied.getContent().getString("orderInfo"));
        assertEquals("91801", PaymentApi.confirmAlipayApp(head(t, 27), payOrderNo, sign(t, payOrderNo)).getReturnCode());
        assertEquals("00000", PaymentApi.checkRecharge(head(t, 17), 2, sign(t, "2")).getReturnCode());

        BackEnd.shared().markPaid(payOrderNo);
        ApiResponse check = PaymentApi.checkRecharge(head(t, 17), 2, sign(t, "2"));
        assertEquals("91702", check.getReturnCode());
        String orderNo = check.getContent().getString("rechargeOrderNo");
        RechargeResponse load = PaymentApi.requestRecharge(new RechargeRequest(t, "m4", new Date())
                .setRechargeOrderNo(orderNo).setTerminalNo(t).setCardNo("3101000000000001").setAmount("1000"),
                activity, head(t, 80));
        assertTrue(load.isSuccessCode() && load.isSuccess());
        assertEquals(8, load.getMac2().length());
        assertEquals(14, load.getSystemTime().length());
        assertEquals("91701", PaymentApi.checkRecharge(head(t, 17), 1, sign(t, "1")).getReturnCode());

        assertNotNull(PaymentApi.requestConsume(new ConsumeRequest(t, "m5", new Date()).setRechargeOrderNo(orderNo)
                .setSystemTradeSeq(load.getSystemTradeSeq()).setResult("0"), activity, head(t, 81)));
        assertEquals("loaded", BackEnd.shared().orderState(orderNo));
        assertEquals("92201", PaymentApi.applyRefund(head(t, 22), orderNo, sign(t, orderNo)).getReturnCode());
        assertTrue(!PaymentApi.requestRecharge(new RechargeRequest(t, "m6", new Date()).setRechargeOrderNo(orderNo)
                .setCardNo("3101000000000001").setAmount("1000"), activity, head(t, 80)).isSuccessCode());
    }
}
