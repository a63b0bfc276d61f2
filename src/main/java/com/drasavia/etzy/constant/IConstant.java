/*
 * Shared string constants: keys for values kept through SharedPrefUtil, the three skin names that
 * GlobalBaseActivity compares with the saved SP_SKIN value, company codes, and an intent extra
 * key.
 */
package com.drasavia.etzy.constant;

public interface IConstant {
    String AGREEMENT_URL = "http://www.agreement.example/newsinfo/424902.html";

    String SP_AGREEMENT = "SP_AGREEMENT";
    String SP_COMPANY = "SP_COMPANY";
    String SP_LAST_BLE_NAME = "SP_LAST_BLE_NAME";
    String SP_LAST_BLE_ADDRESS = "SP_LAST_BLE_ADDRESS";
    String SP_BABY_INFO = "SP_BABY_INFO";
    String SP_LANGUAGE = "language";
    String SP_USERNAME = "username";
    String SP_AVATAR = "avatar";
    String SP_SKIN = "skin";



    /**
     * Key of the JSON array of device-history records that DeviceHistoryManager reads and
     * rewrites.
     */
    String GLOBAL_KIDS_HISTORY_DEVICES = "global_kids_history_devices";

    String SKIN_PINK = "pink";
    String SKIN_BLUE = "blue";
    String SKIN_GREEN = "green";

    // 公司标识
    String COMPANY_GLOBALKIDS = "AQY10001";
    String COMPANY_B = "AQY10002";
    String COMPANY_A = "AQY10003";
    String COMPANY_A_URL = "http://www.company-a.example";
    String COMPANY_VOLKSWAGEN = "AQY10004";
    String COMPANY_BENTLEY = "AQY10005";


    String INTENT_KEY_COMPANY = "INTENT_KEY_COMPANY";

}
