package com.belrofen.bankmill;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belrofen.bankmill.pmna.customer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pmnaCustomer";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0-pmna-customer";
}
