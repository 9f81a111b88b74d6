package dv.isvsoft.coderph.util;

/**
 * Stand-in for the app's hidden string table, which stays hidden: nothing is decoded and no plain
 * text is given. Each number yields its own decimal text, a token that is stable and distinct, so
 * keys, actions and tags built from it stay distinct.
 */
public final class StringDecryptor {
    /**
     * No instances; only the static method is used.
     */
    private StringDecryptor() {
    }

    public static String decrypt(long id) {
        return Long.toString(id);
    }
}
