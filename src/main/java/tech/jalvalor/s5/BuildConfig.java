package tech.jalvalor.s5;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "tech.jalvalor.s5";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.4.1";
}
