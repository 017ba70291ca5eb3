package com.lordavia.videomp3converter;

/**
 * In-app products on sale.
 */
public class Products {

    public enum ProductId {
        REMOVE_AD("remove_ad", "KEY_IS_BUY_REMOVE_AD");

        private final String sku;
        /**
         * Preference key (in AppConstants.PREFS_NAME) set to true once the product is bought.
         */
        private final String key;

        ProductId(String sku, String key) {
            this.sku = sku;
            this.key = key;
        }

        public String getSku() {
            return sku;
        }

        public String getKey() {
            return key;
        }
    }
}
