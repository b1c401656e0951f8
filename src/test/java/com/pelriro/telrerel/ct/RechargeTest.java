/*
 * Exercises recharge from amount choice through pay-mode pricing, each payment channel and the
 * result screens, against the BackEnd server. setUp stores a login token, the terminal number, a
 * balance of 95000 and the pay-mode list in the application, which the screens then read. Payment
 * screens create orders in the back end. Tests mark those orders paid with markPaid, then pump the
 * main looper until the expected screen, dialog or toast appears. The last two tests call
 * PayChannels and PayResult directly, with no screen.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.card.CardInfo;
import app.payment.PayChannels;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.util.AppConfig;
import backend.BackEnd;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import pay.PayLauncher;
import util.PayResult;

/** Recharge (amount, pay mode, the payment channels, result screens) against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	static {
		// Touching the shared back end in a static block sets it up when the class loads, before
		// setUp or any test runs.
		BackEnd.shared();
	}

	private TelrerelApplication app;

	/** Logs card A in and loads the pay modes, as the start flow and the recharge button do. */
	@Before
	public void setUp() throws Exception {
		// Reset first, so orders and other back-end state from earlier tests don't leak into this
		// one.
		BackEnd.shared().reset();
		app = (TelrerelApplication) RuntimeEnvironment.getApplication();
		app.setInstallId(AppConfig.newUuid());
		// There is no token before login, so a fresh UUID fills the first slot and 10 is the
		// request type. The encoded value is built from the same print number and card number the
		// request carries.
		ApiResponse login = PaymentApi.login(PaymentApi.buildCommonParams(app, AppConfig.newUuid(), AppConfig.newUuid(),
				app.getInstallId(), 10, new Date()), "2015000001", "3101000000000001",
				NativeCrypto.joinEncoded(app.getPackageManager(), "2015000001", "3101000000000001"));
		app.setToken(login.getContent().getString("token"));
		app.setTerminalNo(login.getContent().getString("terminalNo"));
		CardInfo card = new CardInfo();
		// The balance is set directly rather than read from a card. With 95000, the amount screen
		// allows only 5000 more, as the first test checks.
		card.setBalance(95000);
		app.setCardInfo(card);
		ApiResponse modes = PaymentApi.queryPayMode(PaymentApi.buildCommonParams(app, app.getTerminalNo(),
				AppConfig.newUuid(), app.getInstallId(), 16, new Date()),
				NativeCrypto.joinEncoded(app.getPackageManager(), app.getTerminalNo()));
		// The pay-mode items become the PayChannels that the pay-mode screen uses for visible
		// modes, rates and charges.
		app.setPaymentInfo(new PayChannels(modes.getContent().getJSONArray("items")));
	}

	/** Runs the main looper until the condition holds (background tasks answer in between). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of draining the main looper with a 50 ms sleep between them, about ten
		// seconds, so work on other threads has time to post its results.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static Callable<Boolean> dialogSaying(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && String.valueOf(shadowOf(d).getMessage()).contains(text);
			}
		};
	}

	/**
	 * getNextStartedActivity removes each intent it returns, so intents for other targets are
	 * dropped. The match is kept in out[0], a one-slot array because the anonymous class can only
	 * capture final locals, and later calls keep returning true.
	 */
	private static Callable<Boolean> started(final Activity activity, final String target, final Intent[] out) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(activity).getNextStartedActivity();
				if (i != null && i.getComponent().getClassName().equals(target)) {
					out[0] = i;
				}
				return out[0] != null;
			}
		};
	}

	private static Callable<Boolean> toastSaying(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && t.contains(text);
			}
		};
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the whole body a single token, so next returns the full page.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private RechargeBActivity payModeScreen(int amount) {
		Intent intent = new Intent(app, RechargeBActivity.class).putExtra("rechargeAmount", amount);
		return Robolectric.buildActivity(RechargeBActivity.class, intent).setup().get();
	}

	@Test
	public void amountScreenOffersWhatTheCardCanTake() {
		RechargeAActivity a = Robolectric.buildActivity(RechargeAActivity.class).setup().get();

		String notice = ((TextView) a.findViewById(R.id.tv_rechargeAbility)).getText().toString();
		// The notice shows the 950.00 balance and the 50.00 still allowed. This matches the rule
		// payChannelRules checks: 100000 minus the balance, cut down to whole yuan. So 95000
		// leaves 5000, and only the 50 button stays clickable.
		assertTrue(notice, notice.contains("950.00元") && notice.contains("50.00元"));
		assertTrue(a.findViewById(R.id.rb_amount_50).isClickable());
		assertFalse(a.findViewById(R.id.rb_amount_100).isClickable());
		assertFalse(a.findViewById(R.id.rb_amount_200).isClickable());

		((RadioButton) a.findViewById(R.id.rb_amount_30)).performClick();
		shadowOf(a).clickMenuItem(R.id.action_recharge_a_next);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RechargeBActivity.class.getName(), next.getComponent().getClassName());
		// Picking 30 yuan passes 3000 cents on as rechargeAmount.
		assertEquals(3000, next.getIntExtra("rechargeAmount", 0));
	}

	@Test
	public void payModeScreenShowsChargesOfThePickedMode() {
		RechargeBActivity b = payModeScreen(10000);

		assertEquals(View.GONE, b.findViewById(R.id.paymode_cmpay).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.paymode_cmpay_wap).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.paymode_alipay_wap).getVisibility());
		assertEquals("服务费率：0.6% ， 充值优惠：无",
				((TextView) b.findViewById(R.id.paymode_alipay_wap_desc)).getText().toString());

		((RadioButton) b.findViewById(R.id.paymode_alipay_wap)).performClick();
		// With 10000 cents, the 0.6% rate gives a 60-cent charge, so the pay amount is 100.60. The
		// bestpay app mode below has no charge and takes 1.00 off, giving 99.00.
		assertEquals("0.60元", ((TextView) b.findViewById(R.id.serviceCharge)).getText().toString());
		assertEquals("100.60元", ((TextView) b.findViewById(R.id.pay_amount)).getText().toString());

		((RadioButton) b.findViewById(R.id.paymode_bestpay_app)).performClick();
		assertEquals("0.00元", ((TextView) b.findViewById(R.id.serviceCharge)).getText().toString());
		assertEquals("-1.00元", ((TextView) b.findViewById(R.id.discount)).getText().toString());
		assertEquals("99.00元", ((TextView) b.findViewById(R.id.pay_amount)).getText().toString());
	}

	@Test
	public void bestpayAppAsksToInstallTheMissingPlugInThenConfirmsThePaidOrder() throws Exception {
		RechargeBActivity b = payModeScreen(5000);
		((RadioButton) b.findViewById(R.id.paymode_bestpay_app)).performClick();
		shadowOf(b).clickMenuItem(R.id.action_recharge_b_next);
		Intent[] plugin = new Intent[1];
		// With the plug-in missing, choosing the bestpay app starts the plug-in's payment activity
		// and shows a dialog naming the client plug-in. ORDERAMOUNT is 5000 less the 1% discount:
		// 4950 cents, shown as 49.50.
		waitFor(started(b, "com.chinatelecom.bestpayplugin.PaymentActivity", plugin));
		waitFor(dialogSaying("翼支付客户端插件"));
		assertEquals("49.50", plugin[0].getStringExtra("ORDERAMOUNT"));

		// Marking the pay order paid and handing back RESULT_OK makes the screen start the load
		// screen. It passes the recharge order number that BackEnd maps to that pay order.
		BackEnd.shared().markPaid(BackEnd.shared().lastOrderNo());
		b.onActivityResult(PayLauncher.REQUEST_PAYMENT, Activity.RESULT_OK, new Intent());
		Intent[] load = new Intent[1];
		waitFor(started(b, MoneyLoadActivity.class.getName(), load));
		assertEquals(BackEnd.shared().rechargeOrderNo(BackEnd.shared().lastOrderNo()),
				load[0].getStringExtra("rechargeOrderNo"));
	}

	// The plug-in is staged where only the app can write, and the installer is pointed at it
	@Test
	public void bestpayPlugInIsStagedInTheAppsOwnFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// installPluginApk is not public, so it is reached by reflection. The null receiver works
		// because it is static.
		Method install = PayLauncher.class.getDeclaredMethod("installPluginApk", Context.class, String.class);
		install.setAccessible(true);
		// this build ships no plug-in APK, so a shipped asset stands in for it
		assertEquals(true, install.invoke(null, app, "Roboto-Medium.ttf"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File staged = new File(installer.getData().getPath());
		// Canonical files resolve symlinks and relative parts, so the parent check holds however
		// the files directory is reached.
		assertEquals(app.getFilesDir().getCanonicalFile(), staged.getCanonicalFile().getParentFile());
		assertTrue(staged.canRead() && staged.length() > 0);
	}

	@Test
	public void alipayAppReportsUnpaidAndLoadsWhenPaid() throws Exception {
		RechargeBActivity b = payModeScreen(5000);
		((RadioButton) b.findViewById(R.id.paymode_alipay_app)).performClick();
		shadowOf(b).clickMenuItem(R.id.action_recharge_b_next);
		// The first answer on the Alipay app path is status 6001, shown in a payment-failed
		// dialog.
		waitFor(dialogSaying("支付失败，6001用户中途取消"));

		BackEnd.shared().markPaid(BackEnd.shared().lastOrderNo());
		// the Alipay app's answer for a paid order, which the billing stand-in itself never gives
		b.handler.sendMessage(b.handler.obtainMessage(1, "resultStatus={9000};memo={};result={success=\"true\"}"));
		Intent[] load = new Intent[1];
		// Message 1 with status 9000 counts as paid. The load screen then gets the recharge order
		// number, the 5000 amount and loadNow set to true.
		waitFor(started(b, MoneyLoadActivity.class.getName(), load));
		assertEquals(BackEnd.shared().rechargeOrderNo(BackEnd.shared().lastOrderNo()),
				load[0].getStringExtra("rechargeOrderNo"));
		assertEquals(5000, load[0].getIntExtra("rechargeAmount", 0));
		assertTrue(load[0].getBooleanExtra("loadNow", false));
	}

	@Test
	public void webPaymentPageLeadsToLoadOnceOrderIsPaid() throws Exception {
		// The pay amount of 5030 is the 5000 recharge plus the 30-cent Alipay web charge at 0.6%.
		Intent intent = new Intent(app, RechargeAlipayWapActivity.class).putExtra("rechargeAmount", 5000)
				.putExtra("payAmount", 5030);
		final RechargeAlipayWapActivity w = Robolectric.buildActivity(RechargeAlipayWapActivity.class, intent).setup().get();
		final WebView wv = (WebView) w.findViewById(R.id.wv);
		// The WebView may get its URL only after queued work runs, so the test waits for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(wv).getLastLoadedUrl() != null;
			}
		});
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith(BackEnd.shared().baseUrl() + "/telrerel/ext/alipayWap/order?token="));
		// While the order is unpaid, the order page holds no call to htmlGoMoneyLoad.
		assertFalse(fetch(url).contains("htmlGoMoneyLoad"));

		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(dialogSaying("确认要关闭吗"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w.isFinishing());

		String payOrderNo = BackEnd.shared().lastOrderNo();
		BackEnd.shared().markPaid(payOrderNo);
		String rechargeOrderNo = BackEnd.shared().rechargeOrderNo(payOrderNo);
		// The page is fetched from the back end again after the screen has closed. Once the order
		// is paid, the page calls jsObj.htmlGoMoneyLoad with the recharge order number.
		assertTrue(fetch(url).contains("jsObj.htmlGoMoneyLoad('" + rechargeOrderNo + "')"));
		Object jsObj = shadowOf(wv).getJavascriptInterface("jsObj");
		// The JavaScript interface is called by reflection, as the page would call it.
		// setAccessible lets the call through even if the object's class isn't public.
		Method goLoad = jsObj.getClass().getMethod("htmlGoMoneyLoad", String.class);
		goLoad.setAccessible(true);
		goLoad.invoke(jsObj, rechargeOrderNo);
		Intent load = shadowOf(w).getNextStartedActivity();
		assertEquals(MoneyLoadActivity.class.getName(), load.getComponent().getClassName());
		assertEquals(rechargeOrderNo, load.getStringExtra("rechargeOrderNo"));
	}

	@Test
	public void cmpaySmsPaymentSendsCodeCountsDownAndChecksTheCode() throws Exception {
		Intent intent = new Intent(app, RechargeCmpayActivity.class).putExtra("rechargeAmount", 5000)
				.putExtra("payAmount", 5000);
		final RechargeCmpayActivity c = Robolectric.buildActivity(RechargeCmpayActivity.class, intent).setup().get();
		EditText phone = (EditText) c.findViewById(R.id.phoneNo);
		EditText code = (EditText) c.findViewById(R.id.phoneCode);

		// With no phone number, the send button flags the field with an error and opens no dialog.
		c.findViewById(R.id.btn_sendPhoneCode).performClick();
		assertNotNull(phone.getError());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		phone.setText("13800138000");
		c.findViewById(R.id.btn_sendPhoneCode).performClick();
		waitFor(toastSaying("验证码已经发送"));
		// After sending, the button stays disabled while its countdown text runs. The wait ends on
		// the first text starting with 59, then the timer is cancelled so it stops ticking for the
		// rest of the test.
		assertFalse(c.sendCodeButton.isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.sendCodeButton.getText().toString().startsWith("59");
			}
		});
		c.countdownTimer.cancel();

		String sent = BackEnd.shared().lastSmsCode("13800138000");
		// The entered code always differs from the sent one: 111111 if the sent code is 000000,
		// else 000000. The wrong code gets a toast starting with 91101.
		code.setText(sent.equals("000000") ? "111111" : "000000");
		c.findViewById(R.id.btn_pay).performClick();
		waitFor(toastSaying("91101:"));

		// Once the order is paid, the right code leads to the load screen with the 5000 amount.
		BackEnd.shared().markPaid(BackEnd.shared().lastOrderNo());
		code.setText(sent);
		c.findViewById(R.id.btn_pay).performClick();
		Intent[] load = new Intent[1];
		waitFor(started(c, MoneyLoadActivity.class.getName(), load));
		assertEquals(5000, load[0].getIntExtra("rechargeAmount", 0));
		assertNotNull(load[0].getStringExtra("rechargeOrderNo"));
	}

	@Test
	public void resultScreensShowTheOutcomeAndRefund() throws Exception {
		// A preBalance of 1250 plus 5000 gives 6250, shown as 12.50, 50.00 and 62.50.
		Intent ok = new Intent(app, RechargeSuccessActivity.class).putExtra("preBalance", 1250).putExtra("rechargeAmount", 5000);
		RechargeSuccessActivity s = Robolectric.buildActivity(RechargeSuccessActivity.class, ok).setup().get();
		assertTrue(((TextView) s.findViewById(R.id.tv_rs_info1)).getText().toString().contains("12.50"));
		assertTrue(((TextView) s.findViewById(R.id.tv_rs_info2)).getText().toString().contains("50.00"));
		assertTrue(((TextView) s.findViewById(R.id.tv_rs_info3)).getText().toString().contains("62.50"));
		s.findViewById(R.id.btn_to_record).performClick();
		assertEquals(2, shadowOf(s).getNextStartedActivity().getIntExtra("tabIndex", -1));
		s = Robolectric.buildActivity(RechargeSuccessActivity.class, ok).setup().get();
		s.findViewById(R.id.btn_back_home).performClick();
		assertEquals(0, shadowOf(s).getNextStartedActivity().getIntExtra("tabIndex", -1));

		// A paid order of card A gives the refund button something to refund. After the refund the
		// back end marks it refunded.
		String orderNo = BackEnd.shared().addPaidOrder("2015000001", 5000);
		Intent failed = new Intent(app, RechargeFailureActivity.class).putExtra("errorMsg", "圈存失败")
				.putExtra("rechargeOrderNo", orderNo);
		RechargeFailureActivity f = Robolectric.buildActivity(RechargeFailureActivity.class, failed).setup().get();
		assertEquals("圈存失败", ((TextView) f.findViewById(R.id.tv_warn_2)).getText().toString());
		assertEquals(View.VISIBLE, f.findViewById(R.id.container_refund).getVisibility());
		f.findViewById(R.id.btn_refund).performClick();
		waitFor(dialogSaying("退款申请已经成功提交"));
		assertEquals("refunded", BackEnd.shared().orderState(orderNo));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IndexActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		assertTrue(f.isFinishing());
	}

	@Test
	public void payChannelRules() throws Exception {
		// Rates are fractions of the amount. 0.006 of 999 is 5.994 and 0.01 of 999 is 9.99, and
		// they come back as 5 and 9, so charge and discount are cut down to whole cents.
		PayChannels channels = new PayChannels(new JSONArray("[{code:A,status:1,name:a,serviceCharge:0.006,discount:0.01},"
				+ "{code:B,status:0,name:b,serviceCharge:0,discount:0}]"));
		assertEquals(5, channels.calcServiceCharge("A", 999));
		assertEquals(9, channels.calcDiscount("A", 999));
		assertTrue(channels.isEnabled("A"));
		assertFalse(channels.isEnabled("B"));
		assertEquals("服务费率：无 ， 充值优惠：无", channels.describeRates("B"));
		// A balance of 12345 leaves 87655 below 100000, which is cut to whole yuan as 87600. A
		// balance of 100000 leaves 0.
		assertEquals(87600, channels.calcMaxRecharge(12345));
		assertEquals(0, channels.calcMaxRecharge(100000));
	}

	@Test
	public void payResultParsing() {
		// Each part is the text inside its braces, and the result part keeps the braces nested
		// within it. A null string gives null parts.
		PayResult paid = new PayResult("resultStatus={9000};memo={处理成功};result={partner=\"1\"&sign={x}}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("处理成功", paid.getMemo());
		assertEquals("partner=\"1\"&sign={x}", paid.getResult());
		PayResult none = new PayResult(null);
		assertNull(none.getResultStatus());
		assertNull(none.getMemo());
	}
}
