/*
 * Pairs a product with its edition in public fields; the no-argument constructor leaves both null,
 * and toString prints both, e.g. "LicensedProduct [product=dataloader, edition=free]".
 */
package com.raldefen.license.common.license;

/**
 * One product of a licence with the edition it is licensed in.
 */
public class LicensedProduct {
    public Product product;
    public ProductEdition edition;

    public LicensedProduct() {
    }

    public LicensedProduct(Product product, ProductEdition edition) {
        this.product = product;
        this.edition = edition;
    }

    @Override
    public String toString() {
        return "LicensedProduct [product=" + product + ", edition=" + edition + "]";
    }
}
