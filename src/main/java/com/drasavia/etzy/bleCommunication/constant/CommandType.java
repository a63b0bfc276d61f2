/*
 * Lists the commands CommandSender can build; each value selects one CommandHex string.
 */
package com.drasavia.etzy.bleCommunication.constant;

public enum CommandType {

    SEAT_LEFT,
    SEAT_LEFT_STOP,
    SEAT_RIGHT,
    SEAT_RIGHT_STOP,

    HEAT_STOP,
    HEAT_ONE,
    HEAT_TWO,
    HEAT_THREE,

    VENT_STOP,
    VENT_ONE,
    VENT_TWO,
    VENT_THREE,

    SEAT_LEFT_ISOFIX,
    SEAT_RIGHT_ISOFIX


}
