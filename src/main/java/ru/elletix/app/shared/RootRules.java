/*
 * Pure rules of the root check, with no Android types: the places where an su binary is usually
 * installed, and the verdict from the build tags, whether su was found in one of them and the
 * ro.debuggable / ro.secure system properties. Protect probes the files and reads the properties
 * and keeps the verdict for the process.
 */
package ru.elletix.app.shared;

/** Признаки root-доступа. */
final class RootRules {
    private RootRules() {}

    /** Где обычно лежит su. */
    static final String[] PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
        "/su/bin/su", "/system/su", "/system/bin/failsafe/su", "/system/sd/xbin/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/cache/su", "/data/su",
    };

    /**
     * Рут: найден su, сборка подписана тестовыми ключами или это отладочная сборка с adb от root
     * (ro.debuggable=1 и ro.secure=0). Неизвестные свойства (null, "") рутом не считаются.
     */
    static boolean rooted(String buildTags, boolean suFound, String roDebuggable, String roSecure) {
        if (suFound) return true;
        // Release builds carry "release-keys"; a build signed with the public test keys lets
        // anyone sign system updates for it.
        if (buildTags != null && buildTags.contains("test-keys")) return true;
        // A userdebug build alone (debuggable, secure) is not rooted; together with ro.secure=0
        // adbd runs as root.
        return "1".equals(roDebuggable) && "0".equals(roSecure);
    }
}
