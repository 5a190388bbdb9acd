package tech.jalvalor.s3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "tech.jalvalor.s3";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.4.3";
    public static final String DEPENDENCY_VERSION = "24.4.0";
}
