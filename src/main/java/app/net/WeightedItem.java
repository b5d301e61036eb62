package app.net;

/**
 * An item that a weighted random pick can choose.
 */
public interface WeightedItem {
    /**
     * Relative chance of being picked against the other items' weights.
     */
    int weight();
}
