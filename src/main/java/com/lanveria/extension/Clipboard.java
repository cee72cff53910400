/*
 * Static wrapper over the system ClipboardManager for plain text. init must get a Context before
 * setText or getText, since both use the manager it stores.
 */
package com.lanveria.extension;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板, 供 Lua 复制和粘贴文字
 */
public class Clipboard {
    private static ClipboardManager sManager;

    public static void init(Context context) {
        sManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void setText(String text) {
        // Replaces the primary clip; "text" is only the clip's label.
        sManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 剪贴板里的文字, 没有时为 ""
     */
    public static String getText() {
        ClipData clip = sManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }
}
