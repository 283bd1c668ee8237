/*
 * Shows a one-line text dialog prefilled with the current alias and capped at 40 characters. On
 * save it sends the trimmed text to the server through Api.setRemark on the activity's async
 * worker, and an empty string is sent as is. OnSaved runs only on the Done success path, after the
 * server call returns; a failure only shows its message as a toast.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

/** 给联系人设置/取消备注名，留空即恢复显示对方的昵称。 */
public final class AliasDialog {

    /**
     * Receives the trimmed alias that was just saved, which may be empty when the alias was
     * cleared.
     */
    public interface OnSaved { void saved(String alias); }

    private AliasDialog() {}

    /** @param name        对方当前名字（用来给对话框定标题，可为 null）
     *  @param currentAlias 当前备注（预填，可为 null）
     *  @param onSaved     保存成功回调，带回最终备注；调用方负责刷新自己的状态与界面 */
    public static void show(final BaseActivity activity, final long friendId, String name,
                            String currentAlias, final OnSaved onSaved) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(currentAlias == null ? "" : currentAlias);
        input.setHint("名字（留空恢复对方昵称）");
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(40) });
        // A null or blank name gives an empty who, so the title falls back to the bare label; a
        // name like "  A " gives the title "编辑名字 · A".
        final String who = name == null ? "" : name.trim();
        new AlertDialog.Builder(activity)
                .setTitle(who.isEmpty() ? "编辑名字" : "编辑名字 · " + who)
                .setView(input)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Trimming here turns whitespace-only input into an empty alias, which is
                        // the case that restores the other person's nickname.
                        final String alias = input.getText().toString().trim();
                        activity.async(new BaseActivity.Work<Object>() {
                            @Override public Object run() throws Exception {
                                Api.setRemark(Session.token, friendId, alias);
                                return null;
                            }
                        }, new BaseActivity.Done<Object>() {
                            @Override public void ok(Object v) {
                                Ui.toast(activity, alias.isEmpty() ? "已恢复对方昵称" : "名字已保存");
                                if (onSaved != null) onSaved.saved(alias);
                            }
                            @Override public void fail(String msg) { Ui.toast(activity, msg); }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
