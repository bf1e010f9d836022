/**
 * Entry i of languageCodes pairs with entry i of languageIds, so both arrays must keep the same
 * order and length.
 */
public final class LanguageCodes {
    // Language code strings
    public static final String[] languageCodes = {
        "en", "fr", "de", "it", "es", "pt"
    };

    // Language IDs, in the same order as the codes
    public static final int[] languageIds = {
        1, 2, 3, 4, 5, 6
    };
}
