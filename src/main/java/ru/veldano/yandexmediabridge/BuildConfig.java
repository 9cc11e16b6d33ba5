package ru.veldano.yandexmediabridge;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.veldano.yandexmediabridge";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.5.15-held-key-guard";
}
