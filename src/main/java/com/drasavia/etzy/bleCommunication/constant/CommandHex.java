/*
 * Holds each device command as a hex string constant, which CommandSender converts to bytes, plus
 * short two-digit hex codes for heat and vent states and power levels.
 */
package com.drasavia.etzy.bleCommunication.constant;

public interface CommandHex {

    /**
     * Every command string here holds 18 hex digits, and commands in one group differ only in
     * their later digits.
     */
    String SEAT_LEFT = "3C6906AE01EFFF1000";
    /**
     * Same string as SEAT_RIGHT_STOP, but a separate constant, so editing one leaves the other
     * unchanged.
     */
    String SEAT_LEFT_STOP = "3C6906AE01EFFF0000";

    String SEAT_RIGHT = "3C6906AE01EFFF2000";
    String SEAT_RIGHT_STOP = "3C6906AE01EFFF0000";

    String SEAT_LEFT_ISOFIX="3C6806AE0501FFFFFF";
    String SEAT_RIGHT_ISOFIX="3C6806AE0510FFFFFF";


    String HEAT_STOP = "3C6906AE03FEFF2000";

    String HEAT_ONE = "3C6906AE03FEFF0100";
    String HEAT_ONE_STATE = "01";

    String HEAT_TWO = "3C6906AE03FEFF0200";
    String HEAT_TWO_STATE = "02";

    String HEAT_THREE = "3C6906AE03FEFF0400";
    String HEAT_THREE_STATE = "04";

    // 风扇
    String VENT_STOP = "3C6906AE03FBFF0020";

    String VENT_ONE = "3C6906AE03FBFF0001";
    String VENT_ONE_STATE = "01";

    String VENT_TWO = "3C6906AE03FBFF0002";
    String VENT_TWO_STATE = "02";

    String VENT_THREE = "3C6906AE03FBFF0004";
    String VENT_THREE_STATE = "04";


    String LOW_POWER = "01";    //功率
    String HALF_POWER = "02";
    String FULL_POWER = "03";


}
