package com.velvaro.BorderlandsTPS;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 7, 8 and 16: the keyboard dialog, the other dialogs and pages, and quitting. */
@RunWith(RobolectricTestRunner.class)
public class GameUiTest {

    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.acceptSignature(app);
        TestSupport.clearEngineLog();
        game = Robolectric.buildActivity(UE3JavaApp.class, new Intent(app, UE3JavaApp.class)).setup().get();
    }

    private AlertDialog shown() {
        shadowOf(getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private EditText keyboard(String start, byte type) {
        game.JavaCallback_ShowKeyboard("Name", "Enter a name", start, 5, type);
        AlertDialog d = shown();
        assertEquals("Name", shadowOf(d).getTitle());
        return (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
    }

    @Test
    public void keyboardReportsTrimmedTextOnDoneAndCancelOnBack() throws Exception {
        EditText text = keyboard("Jo", (byte) 1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        game.JavaCallback_ShowKeyboard("Other", "", "", 5, (byte) 0);
        assertSame(first, shown());
        text.setText(" abcdefg");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(TestSupport.engineCalls().contains("NativeCallback_KeyboardFinished abcd 0"));

        TestSupport.clearEngineLog();
        game.onWindowFocusChanged(true);
        assertFalse(TestSupport.engineCalled("NativeCallback_NetworkUpdate"));
        game.onWindowFocusChanged(true);
        assertTrue(TestSupport.engineCalled("NativeCallback_NetworkUpdate"));

        text = keyboard(" xy ", (byte) 0);
        assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType());
        text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertTrue(TestSupport.engineCalls().contains("NativeCallback_KeyboardFinished xy 1"));

        // A tap outside cancels the dialog: touches reach the game again and the next call opens a dialog.
        keyboard("", (byte) 0);
        AlertDialog outside = ShadowAlertDialog.getLatestAlertDialog();
        outside.cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(TestSupport.engineCalls().contains("NativeCallback_KeyboardFinished  1"));
        game.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(TestSupport.engineCalled("NativeCallback_InputEvent"));
        keyboard("", (byte) 0);
        assertNotSame(outside, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closeDialogCancelsOnNoAndEndsTheProcessOnYes() {
        game.JavaCallback_ShowCloseDialog("Leave?", "Yes", "No");
        AlertDialog d = shown();
        assertEquals("Leave?", shadowOf(d).getMessage());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        game.JavaCallback_ShowCloseDialog("Leave?", "Yes", "No");
        shown().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void assertQuitDialog(int message) {
        AlertDialog d = shown();
        assertEquals(game.getString(message), shadowOf(d).getMessage());
        assertEquals(game.getString(R.string.Quit), d.getButton(BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test
    public void licenceAndDriverFailuresShowQuitDialogs() throws Exception {
        game.JavaCallback_NVSIFatalError();
        assertQuitDialog(R.string.NVSIFatalError);
        assertTrue(TestSupport.engineCalls().contains("NativeCallback_InterruptionChanged 1"));
        game.JavaCallback_ShowGLASMUpdateRequired();
        assertQuitDialog(R.string.GLASMUpdateRequired);
    }

    @Test
    public void webPageSplashAndProgressText() throws Exception {
        game.JavaCallback_ShowWebPage("http://127.0.0.1/news");
        shadowOf(getMainLooper()).idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), page.getData());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Over the surface: the splash, the install splash (hidden until the first message) and the progress text.
        ViewGroup content = game.findViewById(android.R.id.content);
        ImageView splash = (ImageView) content.getChildAt(1), install = (ImageView) content.getChildAt(2);
        TextView progress = (TextView) content.getChildAt(3);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, install.getVisibility());
        game.VerifyInstallSplash();
        game.JavaCallback_HideSplash();
        game.MessageUpdate("Installing 50%");
        shadowOf(getMainLooper()).idle();
        assertNull(splash.getParent());
        assertEquals("Installing 50%", progress.getText().toString());
        assertEquals(View.VISIBLE, install.getVisibility());

        install.setVisibility(View.GONE);
        game.JavaCallback_HideSplash();
        game.MessageUpdate("Installing 60%");
        shadowOf(getMainLooper()).idle();
        assertEquals("Installing 60%", progress.getText().toString());
        assertEquals(View.GONE, install.getVisibility());
        assertNotNull(content.getChildAt(0));
    }

    @Test
    public void quitCleansUpTheEngineAndEndsTheProcess() throws Exception {
        assertFalse(game.JavaCallback_IsInAppBillingSupported());
        game.JavaCallback_QuitRequested();
        assertTrue(TestSupport.engineCalled("NativeCallback_Cleanup"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
