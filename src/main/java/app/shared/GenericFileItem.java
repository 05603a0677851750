package app.shared;

/** The shared object that SharedHolder hands out. */
public class GenericFileItem {
}
