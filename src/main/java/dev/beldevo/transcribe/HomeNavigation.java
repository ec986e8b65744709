package dev.beldevo.transcribe;

final class HomeNavigation {
    static final String[] PAGES = {
        "home", "settings", "keyboard", "recording", "subtitles",
        "appearance", "privacy", "advanced", "about"
    };

    public HomeNavigation() {}

    /** Root pages return home; child pages return their containing page. */
    public static String parent(String page) {
        // Any other value, including unknown names and null, returns settings; only restore falls
        // back to home.
        return "home".equals(page) || "settings".equals(page) ? "home" : "settings";
    }

    /** Restores only known pages; unknown values fall back to home. */
    public static String restore(String page) {
        // A null page matches nothing and ends at home.
        for (String candidate : PAGES) {
            if (candidate.equals(page)) return candidate;
        }
        return "home";
    }
}
