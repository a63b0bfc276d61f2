package com.drasavia.etzy;

import android.app.Activity;

import com.drasavia.etzy.constant.IConstant;

/**
 * Base of the web app screen and the start pages.
 */
public class BaseActivity extends Activity {

    /**
     * Photo upload address (NativeSavePic). The system property etzy.img_url, read when this class
     * loads, points it elsewhere (e.g. the local upload stand-in).
     */
    public static final String IMG_URL = System.getProperty("etzy.img_url",
            IConstant.COMPANY_A_URL + "/api/upload.php");
}
