package app.common.model;

/**
 * Request tag naming the product a request belongs to.
 */
public final class ProductTag {
    private final String productId;

    public ProductTag(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
