/*
 * A callback carrying the option string chosen in GlobalKidsTimeDialog, which may be null on
 * cancel.
 */
package com.drasavia.etzy.globalKids.dialog;

public interface OnAlertTimeDialogClickListener {
    void onClick(String selectTime);
}
