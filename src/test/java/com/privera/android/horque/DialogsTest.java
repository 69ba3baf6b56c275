/*
 * Tests the engine's dialogs: a message box posts the button pressed, the keyboard dialog
 * completes or cancels, and COMPLAIN shows its text as a toast.
 */
package com.privera.android.horque;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.privera.standin.ShadowNativeBindings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class DialogsTest extends HorqueTestCase
{
	/**
	 * Idles after the click so the answer the dialog posts reaches the engine before the check.
	 */
	private void click(int button)
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private EditText keyboard(int maxLength)
	{
		// Opens the keyboard dialog with default text Horque and the given maximum length, and
		// returns its EditText, the first child of the custom area.
		send("SHOW_KEYBOARD", "Horque", "Name", maxLength, false, true);
		return (EditText)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	@Test
	public void messageBoxPostsTheButton()
	{
		send("SHOW_MESSAGEBOX", "Break?", "Stop here");
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button posts 0 and the negative one posts 1.
		assertEquals(0, result());
		send("SHOW_MESSAGEBOX", "Break?", "Stop here");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, result());
	}

	@Test
	public void keyboardCompletesOrCancels()
	{
		ShadowNativeBindings.reset();
		// A maximum length of 5 cuts the default text to Horqu.
		keyboard(5);
		click(AlertDialog.BUTTON_POSITIVE);
		EditText field = keyboard(10);
		// Of the two appends only the ! shows in the completed text, Horque!.
		field.append("\"x");
		field.append("!");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		keyboard(10);
		click(AlertDialog.BUTTON_NEGATIVE);
		// The negative button, back before the IME, and the pause with a dialog still open each
		// send KEYBOARD_CANCELED.
		keyboard(10).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		keyboard(10);
		controller.pause();
		assertEquals(asList("SendNativeMessage KEYBOARD_COMPLETED [Horqu]", "SendNativeMessage KEYBOARD_COMPLETED [Horque!]",
				"SendNativeMessage KEYBOARD_CANCELED", "SendNativeMessage KEYBOARD_CANCELED", "SendNativeMessage KEYBOARD_CANCELED", "OnPause"), received());
	}

	@Test
	public void complainShowsAToast()
	{
		send("COMPLAIN", "net", "The connection is slow");
		assertEquals("The connection is slow", ShadowToast.getTextOfLatestToast());
	}
}
