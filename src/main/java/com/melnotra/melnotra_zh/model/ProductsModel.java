/*
 * Response holding the product list.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.Arrays;

public class ProductsModel extends HttpModel {
    private ProductModel[] products;

    /**
     * Arrays.toString prints each element through its own toString, and prints "null" when
     * products is missing.
     */
    @Override
    public String toString() {
        return "ProductsModel{" +
                "products=" + Arrays.toString(products) +
                '}';
    }

    public ProductModel[] getProducts() {
        return products;
    }
}
