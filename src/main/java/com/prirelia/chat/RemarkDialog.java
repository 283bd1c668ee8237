/*
 * Shows a dialog with a multi-line box prefilled with the current remark. On save, the trimmed
 * text for friendUid is sent through the activity's async helper, then a toast confirms it and
 * onSaved receives the text. Cancel closes the dialog without any request.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;

/**
 * 给好友加「备注」。
 * 用多行输入框，可以写电话、地址、公司之类的备注信息。
 */
public final class RemarkDialog {

    private RemarkDialog() {}

    public interface OnSaved {
        void saved(String remark);
    }

    /**
     * @param activity   用于显示对话框和执行异步请求
     * @param friendUid  备注对象的 uid
     * @param name       对方昵称（只用于标题提示，可传 null）
     * @param current    当前已有的备注，可为 null
     */
    public static void show(final BaseActivity activity, final long friendUid,
                            String name, String current, final OnSaved onSaved) {
        final EditText input = new EditText(activity);
        // A null current remark starts the box empty.
        input.setText(current == null ? "" : current);
        input.setHint("备注（可多行，写电话/地址/其他信息都行）");
        input.setMinLines(3);
        input.setMaxLines(8);
        input.setGravity(Gravity.TOP);
        // 备注最长 2000 字
        input.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(2000) });

        // A null or blank name gives the plain title; otherwise the trimmed name is appended after
        // a separator.
        String who = name == null ? "" : name.trim();
        new AlertDialog.Builder(activity)
                .setTitle(who.isEmpty() ? "设置备注" : "设置备注 · " + who)
                .setView(input)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The text is trimmed before sending, and an empty result is still sent.
                        final String remark = input.getText().toString().trim();
                        activity.async(new BaseActivity.Work<Object>() {
                            public Object run() throws Exception {
                                Api.setRemark(Session.token, friendUid, remark);
                                return null;
                            }
                        }, new BaseActivity.Done<Object>() {
                            public void ok(Object x) {
                                Ui.toast(activity, "备注已保存");
                                // onSaved is optional; when given, it receives the same trimmed
                                // text that was sent.
                                if (onSaved != null) onSaved.saved(remark);
                            }
                            public void fail(String error) {
                                Ui.toast(activity, error);
                            }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
