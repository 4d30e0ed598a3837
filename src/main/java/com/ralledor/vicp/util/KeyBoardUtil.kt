package com.ralledor.vicp.util

import android.view.KeyEvent

/**
 * Keys as the receiver's writeStrScreen takes them: a printable key is its character; a special
 * key (no character of its own) is its X keysym name, sent with typeKey 1.
 */
object KeyBoardUtil {
    private val specialKeys = mapOf(
        KeyEvent.KEYCODE_DEL to "BackSpace",
        KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
        KeyEvent.KEYCODE_ENTER to "Return",
        KeyEvent.KEYCODE_NUMPAD_ENTER to "KP_Enter",
        KeyEvent.KEYCODE_TAB to "Tab",
        KeyEvent.KEYCODE_ESCAPE to "Escape",
        KeyEvent.KEYCODE_DPAD_LEFT to "Left",
        KeyEvent.KEYCODE_DPAD_UP to "Up",
        KeyEvent.KEYCODE_DPAD_RIGHT to "Right",
        KeyEvent.KEYCODE_DPAD_DOWN to "Down",
        KeyEvent.KEYCODE_MOVE_HOME to "Home",
        KeyEvent.KEYCODE_MOVE_END to "End",
        KeyEvent.KEYCODE_PAGE_UP to "Page_Up",
        KeyEvent.KEYCODE_PAGE_DOWN to "Page_Down",
        KeyEvent.KEYCODE_INSERT to "Insert",
        KeyEvent.KEYCODE_SHIFT_LEFT to "Shift_L",
        KeyEvent.KEYCODE_SHIFT_RIGHT to "Shift_R",
        KeyEvent.KEYCODE_CTRL_LEFT to "Control_L",
        KeyEvent.KEYCODE_CTRL_RIGHT to "Control_R",
        KeyEvent.KEYCODE_ALT_LEFT to "Alt_L",
        KeyEvent.KEYCODE_ALT_RIGHT to "Alt_R",
        KeyEvent.KEYCODE_CAPS_LOCK to "Caps_Lock"
    ) + (1..12).associate { KeyEvent.KEYCODE_F1 + it - 1 to "F$it" }

    fun isSpecialKey(keyCode: Int): Boolean = keyCode in specialKeys

    /** The text this key press stands for; "" for a key that is neither printable nor special. */
    fun keyCode2Str(event: KeyEvent): String {
        specialKeys[event.keyCode]?.let { return it }
        val unicode = event.unicodeChar
        return if (unicode == 0) "" else String(Character.toChars(unicode))
    }
}
