/*
 * Builds, before each test, the logged-in state subclasses start from: a reset back end, card A
 * loaded into the simulated SIM, and a login. The login's token and terminal number go into the
 * application, along with card info read over a logical channel and member info. Helpers build
 * request headers, make unpaid orders, toggle NFC, start activities, and read started intents and
 * alert dialogs. Each helper idles the main looper wherever posted work must run before a check.
 */
package com.pelriro.telrerel.ct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.SimCard;

import app.account.UserInfo;
import app.card.SimCardChannel;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.util.AppConfig;
import backend.BackEnd;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

/** Card A logged in as the start flow leaves it (token, terminal number, card read, member info), NFC on. */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTest {
	static {
		BackEnd.shared(); // before ApiConstants / SignedResponseParser load
	}

	protected static final String PRINT_A = "2015000001";
	protected TelrerelApplication app;

	@Before
	public void logIn() throws Exception {
		BackEnd.shared().reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs in place
		// Point back at the default card file and reload, since a test such as otherCardIsRefused
		// switches card files and the system property outlives the test.
		System.setProperty(SimCard.CARD_PROPERTY, SimCard.DEFAULT_CARD);
		SimCard.reload();
		app = (TelrerelApplication) RuntimeEnvironment.getApplication();
		app.setInstallId(AppConfig.newUuid());
		ApiResponse login = PaymentApi.login(head(AppConfig.newUuid(), 10), PRINT_A, "3101000000000001",
				NativeCrypto.joinEncoded(app.getPackageManager(), PRINT_A, "3101000000000001"));
		app.setToken(login.getContent().getString("token"));
		app.setTerminalNo(login.getContent().getString("terminalNo"));
		Channel channel = SimCardChannel.openLogicalChannelFor(new SEService(app, null));
		app.setCardInfo(SimCardChannel.readCardInfo(channel));
		channel.close();
		// Member info is fetched with request type 13, with the terminal number in the token slot.
		app.setUserInfo(new UserInfo(PaymentApi.queryMemberInfo(head(app.getTerminalNo(), 13), PRINT_A,
				NativeCrypto.joinEncoded(app.getPackageManager(), app.getTerminalNo(), PRINT_A)).getContent()));
		nfc(true);
	}

	protected java.util.Map head(String token, int type) {
		// Each header gets a fresh UUID in its third slot and the current time.
		return PaymentApi.buildCommonParams(app, token, AppConfig.newUuid(), app.getInstallId(), type, new Date());
	}

	/** A new unpaid order of card A (as a payment screen makes it); returns its rechargeOrderNo. */
	protected String unpaidOrder(int amount) throws Exception {
		// The recharge and pay amounts are equal and the order stays unpaid. The return value is
		// the recharge order number BackEnd maps to the pay order just made.
		PaymentApi.applyAlipayApp(head(app.getTerminalNo(), 20), amount, amount, NativeCrypto.joinEncoded(
				app.getPackageManager(), app.getTerminalNo(), String.valueOf(amount), String.valueOf(amount)));
		return BackEnd.shared().rechargeOrderNo(BackEnd.shared().lastOrderNo());
	}

	protected void nfc(boolean on) {
		// The NFC feature is declared whatever the argument, so the default adapter can be found
		// and only its enabled state changes.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 rounds, each advancing the looper clock by 100 ms and then sleeping 50 ms, so
		// delayed posts such as timers can fire.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected Intent intent(Class<?> type) {
		return new Intent(app, type);
	}

	/** The next activity the app started, which must be of the given type. */
	protected Intent nextStarted(Class<?> type) {
		// Read from the application, so an activity started by any screen counts. Each call
		// removes the intent it returns.
		Intent next = shadowOf(app).getNextStartedActivity();
		org.junit.Assert.assertNotNull("nothing started", next);
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling afterwards runs what the click posted.
		idle();
	}

	protected static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into the text null rather than throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
