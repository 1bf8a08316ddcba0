/*
 * Drives GBox3's input paths and checks what reaches the engine: multi-touch on the game view,
 * back and menu key-ups, the IME field that forwards typing, and the edit-box dialog. The touch
 * and key tests await their last expected line before they compare the whole list in order.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	private GBox3 activity;
	private Engine engine;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GBox3.class).setup().get();
		engine = new Engine();
	}

	/**
	 * Builds an event whose pointers get ids 0, 1 and so on, in the order of the x, y pairs.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachEngineByPointerId() {
		GBox3View view = activity.mView;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The pointer index in the action's upper bits selects pointer 1, so only that pointer is
		// reported as down. The move that follows reports all pointers as parallel arrays of ids,
		// x values and y values.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// With no index bits, ACTION_POINTER_UP refers to pointer 0, which is reported as a plain
		// up at its last position.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
		// A cancel reports its pointers as arrays, like a move.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 31, 41));
		engine.await("handleActionUp(0, 31, 41)");
		assertEquals(Arrays.asList(
				"handleActionDown(0, 10, 20)",
				"handleActionDown(1, 30, 40)",
				"handleActionMove([0, 1], [11, 31], [21, 41])",
				"handleActionUp(0, 11, 21)",
				"handleActionCancel([0], [31], [41])",
				"handleActionUp(0, 31, 41)"), engine.calls("handleAction"));
	}

	@Test
	public void backAndMenuKeyUpsBecomeEngineKeys() {
		// onKeyUp must return false for both keys. Back becomes engine key 1 and menu becomes
		// engine key 2.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		engine.await("handleKeyDown(2, 0)");
		assertEquals(Arrays.asList("handleKeyDown(1, 0)", "handleKeyDown(2, 0)"), engine.calls("handleKeyDown("));
	}

	/**
	 * Searches depth-first in child order and returns the first view of the type, or null if there
	 * is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void imeFieldForwardsOnlyNewTextKeysAndActions() {
		GBox3.openIMEKeyboard(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		GEditText edit = find(activity.getWindow().getDecorView(), GEditText.class);
		edit.setText("ab");
		// Only text beyond what was already sent goes out, so "abcd" after "ab" sends "cd". The
		// shorter "a" is sent whole.
		edit.setText("abcd");
		edit.setText("a");
		// Key events are forwarded with Android's key code for A, which is 29.
		edit.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		edit.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		GBox3.closeIMEKeyBoard();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativePopSoftKey()", "nativeInsertText(ab)", "nativeInsertText(cd)",
				"nativeInsertText(a)", "nativeOnKeyDown(29)", "nativeOnKeyUp(29)", "nativeOnAction()", "nativeOnSysImeClosed()"),
				engine.calls("native"));
		// Closing the keyboard also clears the field.
		assertEquals("", edit.getText().toString());
		// Reopening with 7 as the first argument must switch the same field to email input.
		GBox3.openIMEKeyboard(7, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
	}

	@Test
	public void editBoxCutsToMaxLengthAndReturnsText() {
		// With these arguments the field keeps at most three characters and masks its text as a
		// password.
		GBoxEditBoxDialog dialog = new GBoxEditBoxDialog(activity, "onName", "Name", "", 0, 0, 1, 3);
		dialog.show();
		EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
		edit.setText("abcdef");
		assertEquals("abc", edit.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		// Done sends the cut text to the named callback and closes the dialog.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("OnEditDown(onName, abc)"), engine.calls("OnEditDown("));
		assertFalse(dialog.isShowing());
		GBoxEditBoxDialog url = new GBoxEditBoxDialog(activity, "onUrl", "Url", "", 4, 1, 0, 0);
		url.show();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
				find(url.getWindow().getDecorView(), EditText.class).getInputType());
	}
}
