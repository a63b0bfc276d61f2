/*
 * A callback with no arguments, run by GlobalKidsActionDialog's buttons before the dialog
 * dismisses.
 */
package com.drasavia.etzy.globalKids.dialog;

public interface OnAlertDialogClickListener {
    void onClick();
}
