/*
 * Drives the start flow under Robolectric from MainActivity through StartActivity to the screen
 * that follows, against the shared BackEnd and a SimCard loaded from a text file. Each test resets
 * BackEnd, makes AsyncTask bodies run inline, picks a card file and launches. It then follows
 * started screens through the application's started-activity queue with next or assertNextIs.
 * Dialogs are read through the latest AlertDialog and clicked with click, which drains the main
 * looper so the work a button triggers has finished before the assertions run.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackEnd;

import com.pelriro.telrerel.ct.offline.OfflineMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimCard;

/** Launch, card read, update gate, activation, login, binding and offline screen, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    static {
        BackEnd.shared(); // before ApiConstants / SignedResponseParser load
    }

    /**
     * Relative to the working directory: launch hands it to SimCard, and
     * alreadyIssuedCardGoesToLogin also opens it with File, so the tests must run from the project
     * root.
     */
    private static final String CARD_A = "stubs/card/card-a.txt";
    /**
     * Directory prefix for the other card files (short, B, C); a file name is appended to it.
     */
    private static final String CARDS = "src/test/resources/cards/";

    private TelrerelApplication app;

    @Before
    public void setUp() {
        // BackEnd.shared() is one instance for all tests, so update settings, gateway failures,
        // activations and SMS codes from an earlier test would otherwise carry over.
        BackEnd.shared().reset();
        // With bodies running on the calling thread, a single idle finishes the card read and the
        // server checks; updateWithdrawnBeforeSecondCheckStillLogsIn installs its own executor
        // over this one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs in place
        app = (TelrerelApplication) RuntimeEnvironment.getApplication();
    }

    private void useCard(String path) throws Exception {
        // The property must be set before reload, since reload is what reads the card file; it
        // stays set for later tests until the next useCard.
        System.setProperty(SimCard.CARD_PROPERTY, path);
        SimCard.reload();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the next started screen and brings it up. */
    private <T extends Activity> T next(Class<T> type) {
        // Each call removes the oldest recorded intent, so calling next or assertNextIs twice
        // checks the second screen started, not the same one again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and the idle after it lets anything those posted to
        // the main looper run before the caller asserts.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Like next but only checks the target class, for screens whose own behaviour is not exercised
     * here (IndexActivity, BindActivity, OfflineMainActivity).
     */
    private void assertNextIs(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private StartActivity launch(String card) throws Exception {
        useCard(card);
        // MainActivity is expected to start StartActivity, which does the card read and server
        // calls once it is built by next.
        Robolectric.buildActivity(MainActivity.class).setup();
        return next(StartActivity.class);
    }

    private static AlertDialog dialog() {
        // Always the most recently shown dialog, so after a click that opens a new dialog
        // (refusedActivationShowsError) a second dialog() call returns the new one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void noNetworkShowsCardOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what sends the flow to the offline screen, which shows only
        // data read from the card.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(CARD_A);
        OfflineMainActivity offline = next(OfflineMainActivity.class);
        // Print number, balance, validity date and the four records all come from card A's file;
        // none of them needs BackEnd.
        assertEquals("2015000001", ((TextView) offline.findViewById(R.id.tv_print_no)).getText().toString());
        assertTrue(((TextView) offline.findViewById(R.id.tv_balance)).getText().toString().startsWith("50.00"));
        assertEquals("2030年12月31日", ((TextView) offline.findViewById(R.id.tv_valid)).getText().toString());
        assertEquals(4, ((ListView) offline.findViewById(R.id.lv_records)).getAdapter().getCount());
    }

    @Test
    public void unreadableCardShowsErrorAndCloses() throws Exception {
        // card-short cannot be parsed, so StartActivity shows the error dialog and the positive
        // button finishes it.
        StartActivity start = launch(CARDS + "card-short.txt");
        assertEquals("卡片无法识别!", shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void boundCardLogsInToIndex() throws Exception {
        // Card A is already bound to a phone, so the flow logs in and goes straight to
        // IndexActivity, leaving token, terminal number and user info on the application.
        launch(CARD_A);
        assertNextIs(IndexActivity.class);
        assertNotNull(app.getToken());
        assertEquals("102015000001", app.getTerminalNo());
        assertEquals("13800138000", app.getUserInfo().getPhoneNo());
    }

    @Test
    public void unboundCardBindsPhoneThenLogsIn() throws Exception {
        launch(CARDS + "card-b.txt");
        // Card B has no phone bound, so BindActivity opens with the card's print number filled in.
        BindActivity bind = next(BindActivity.class);
        assertEquals("2015000002", ((EditText) bind.findViewById(R.id.printNo)).getText().toString());
        ((EditText) bind.findViewById(R.id.phoneNo)).setText("13900139000");
        bind.findViewById(R.id.btn_sendPhoneCode).performClick();
        idle();
        Button send = (Button) bind.findViewById(R.id.btn_sendPhoneCode);
        // Sending a code disables the button while the resend countdown runs.
        assertFalse(send.isEnabled());
        Thread.sleep(1500);
        idle();
        // The timer is cancelled before the check so it stops changing the button text; the
        // pattern only needs some number of seconds.
        bind.countdownTimer.cancel();
        assertTrue(send.getText().toString().matches("\\d+秒后重发"));

        String code = BackEnd.shared().lastSmsCode("13900139000");
        ((EditText) bind.findViewById(R.id.phoneCode)).setText("000000".equals(code) ? "111111" : "000000");
        bind.findViewById(R.id.btn_bind).performClick();
        idle();
        // The wrong code is refused with a toast starting 91101 and no screen is started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("91101"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        ((EditText) bind.findViewById(R.id.phoneCode)).setText(code);
        bind.findViewById(R.id.btn_bind).performClick();
        idle();
        assertNextIs(IndexActivity.class);
        assertEquals("13900139000", app.getUserInfo().getPhoneNo());
    }

    @Test
    public void offeredUpdateCanBePostponed() throws Exception {
        // Offers version 166 against the installed 1.6.5; a second value of 0 keeps the offer
        // optional, as SettingsTest shows 165 makes it forced.
        BackEnd.shared().setUpdate(166, 0);
        launch(CARD_A);
        // While the update dialog waits for an answer the flow starts no screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals("稍后更新", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNextIs(IndexActivity.class);
    }

    @Test
    public void updateWithdrawnBeforeSecondCheckStillLogsIn() throws Exception {
        BackEnd.shared().setUpdate(166, 0);
        // Counts AsyncTask executions in the order they are handed to the executor.
        AtomicInteger tasks = new AtomicInteger(); // read card, status check, version check
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Before the third body runs the offer drops to 165, the installed version, so tasks
            // one and two saw 166 but the version check sees no newer release and the toast says
            // the app is current.
            if (tasks.incrementAndGet() == 3) BackEnd.shared().setUpdate(165, 0);
            r.run();
        });
        launch(CARD_A);
        assertEquals("示例钱包为最新版", ShadowToast.getTextOfLatestToast());
        assertNextIs(IndexActivity.class);
    }

    @Test
    public void inactiveCardIsActivatedThenLogsIn() throws Exception {
        // Card C is not activated, so StartActivity first asks whether to activate it.
        launch(CARDS + "card-c.txt");
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("是否激活"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Offsets are into the file's hex text, two characters per byte, so 24..26 is byte 12 of
        // file 0x05 and 16..18 below is byte 8 of file 0x15.
        assertEquals("01", SimCard.current().getFile(0x05).substring(24, 26)); // enable flag
        assertEquals("01", SimCard.current().getFile(0x15).substring(16, 18)); // app status
        assertTrue(BackEnd.shared().isActivated("2015000003"));
        assertNextIs(BindActivity.class); // C has no phone bound
    }

    @Test
    public void activationCancelCloses() throws Exception {
        StartActivity start = launch(CARDS + "card-c.txt");
        // Declining activation finishes StartActivity without starting anything.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void refusedActivationShowsError() throws Exception {
        // Makes BackEnd's gateway fail with the given code, so the activation request is refused.
        BackEnd.shared().failGateway(0x55);
        launch(CARDS + "card-c.txt");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The refusal replaces the prompt with an error dialog, and BackEnd keeps the card
        // unactivated.
        assertEquals("应用启用失败!", shadowOf(dialog()).getMessage().toString());
        assertFalse(BackEnd.shared().isActivated("2015000003"));
    }

    @Test
    public void alreadyIssuedCardGoesToLogin() throws Exception {
        // card A as the server knows it (issued), but its app file still says "not activated"
        String text = new String(Files.readAllBytes(new File(CARD_A).toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("card-a-inactive", ".txt");
        file.deleteOnExit();
        // Only the app line's last byte changes from 01 to 00; if card A's file no longer holds
        // this exact text, the copy stays activated, no prompt appears and the click fails.
        Files.write(file.toPath(), text.replace("app=4200 4201 0001 0000 01", "app=4200 4201 0001 0000 00")
                .getBytes(StandardCharsets.UTF_8));
        launch(file.getPath());
        // Confirming activation of a card the server already has as issued continues to login
        // instead of failing.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNextIs(IndexActivity.class);
    }

    @Test
    public void badSignatureGoesOffline() throws Exception {
        // Only the next signed response carries a bad signature; the start flow rejects it and
        // falls back to the offline screen.
        BackEnd.shared().badSignatureOnce();
        launch(CARD_A);
        assertNextIs(OfflineMainActivity.class);
    }
}
