/*
 * Turns a CommandType into the bytes to send by picking the matching CommandHex string and passing
 * it to ParseUtil.getHexBytes. No state is kept; each call does one lookup and one conversion, so
 * callers may call it as often as they need.
 */
package com.drasavia.etzy.bleCommunication.constant;

import com.drasavia.etzy.utils.ParseUtil;

public class CommandSender {

    /**
     * The result is whatever ParseUtil.getHexBytes returns for the chosen string, or null when no
     * case matches.
     */
    public static byte[] getCommandByte(CommandType commandType) {
        byte[] commandBytes = null;
        // A null commandType throws NullPointerException here, since switching on an enum reads
        // its ordinal.
        switch (commandType) {
            case SEAT_LEFT:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_LEFT);
                break;
            case SEAT_LEFT_STOP:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_LEFT_STOP);
                break;
            case SEAT_RIGHT:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_RIGHT);
                break;
            case SEAT_RIGHT_STOP:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_RIGHT_STOP);
                 break;
            case SEAT_LEFT_ISOFIX:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_LEFT_ISOFIX);
                 break;
            case SEAT_RIGHT_ISOFIX:
                commandBytes = ParseUtil.getHexBytes(CommandHex.SEAT_RIGHT_ISOFIX);
                 break;

            case HEAT_ONE:
                commandBytes = ParseUtil.getHexBytes(CommandHex.HEAT_ONE);
                break;
            case HEAT_TWO:
                commandBytes = ParseUtil.getHexBytes(CommandHex.HEAT_TWO);
                 break;
            case HEAT_THREE:
                commandBytes = ParseUtil.getHexBytes(CommandHex.HEAT_THREE);
                break;
            case HEAT_STOP:
                commandBytes = ParseUtil.getHexBytes(CommandHex.HEAT_STOP);
                break;
            case VENT_ONE:
                commandBytes = ParseUtil.getHexBytes(CommandHex.VENT_ONE);
                break;
            case VENT_TWO:
                commandBytes = ParseUtil.getHexBytes(CommandHex.VENT_TWO);
                break;
            case VENT_THREE:
                commandBytes = ParseUtil.getHexBytes(CommandHex.VENT_THREE);
                break;
            case VENT_STOP:
                commandBytes = ParseUtil.getHexBytes(CommandHex.VENT_STOP);
                break;
            // Reached only by a CommandType value with no case above, and every current value has
            // one; the method then returns null, so a new enum value needs its own case.
            default:
                break;
        }
        return commandBytes;
    }
}
