package speech;

/**
 * A list item's own speaker; the items only carry it.
 */
public interface CustomSpeaker {
}
