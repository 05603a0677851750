/*
 * Holds one GenericFileItem created when the class loads; getInstance returns that same object on
 * every call.
 */
package app.shared;

public class SharedHolder {
    private static final GenericFileItem instance = new GenericFileItem();

    public static GenericFileItem getInstance() {
        return instance;
    }
}
