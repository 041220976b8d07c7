/*
 * Turns an integer code into a language code string. Each nested test checks one code; on a
 * mismatch it falls inward to the next test, and on a match it returns the string written after
 * that test's closing brace. For example, 6 fails the outermost condition and returns "zh", while
 * 34 passes the first four tests, fails the fifth and returns "hi".
 */
package pellevan.saykit.ads;

public final class LanguageCodeMapper implements LanguageMapping {
    public final String toLanguageCode(int i) {
        if (i != 6) {
            if (i != 10) {
                if (i != 14) {
                    if (i != 15) {
                        if (i != 34) {
                            if (i != 43) {
                                if (i != 1) {
                                    if (i != 20) {
                                        if (i != 21) {
                                            if (i != 22) {
                                                if (i != 23) {
                                                    if (i != 27) {
                                                        if (i != 28) {
                                                            // Only codes that pass all thirteen tests above
                                                            // reach this switch. Here 30 gives "ru" and 40 gives
                                                            // "zh_cn", while an unlisted code such as 2 returns
                                                            // null instead of throwing, so callers must handle
                                                            // null.
                                                            switch (i) {
                                                                case 30: return "ru";
                                                                case 36: return "th";
                                                                case 37: return "tr";
                                                                case 38: return "uk";
                                                                case 39: return "vi";
                                                                case 40: return "zh_cn";
                                                                case 41: return "zh_tw";
                                                                default: return null;
                                                            }
                                                        }
                                                        return "pt";
                                                    }
                                                    return "pl";
                                                }
                                                return "ko";
                                            }
                                            return "ja";
                                        }
                                        return "it";
                                    }
                                    return "id";
                                }
                                return "ar";
                            }
                            return "hi";
                        }
                        return "es";
                    }
                    return "de";
                }
                return "fr";
            }
            return "en";
        }
        return "zh";
    }
}
