package com.valvavo.keloop.admin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valvavo.keloop.admin";
    public static final String BUILD_TYPE = "release";
    public static final String UTSVersion = "39313938443644";
    public static final String OAK = "YOUR_OAK_KEY";
    public static final int VERSION_CODE = 21000;
    public static final String VERSION_NAME = "2.1.0";
}
