package event;

/**
 * A settings list row got a new value: value 0 is the row, value 1 the icon of the new value.
 */
public class ItemUpdateEvent {
    public final int[] values;

    public ItemUpdateEvent(int... values) {
        this.values = values;
    }

    public int getValue(int index) {
        return values[index];
    }
}
