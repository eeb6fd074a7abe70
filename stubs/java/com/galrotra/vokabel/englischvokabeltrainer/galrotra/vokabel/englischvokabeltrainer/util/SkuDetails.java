// Stand-in for the in-app billing helper's product details. Without a store there is no price;
// the description is read from the SKU, whose number before the "t" gives the days.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

public class SkuDetails {
    private final String description;

    SkuDetails(String sku) {
        String days = sku.replaceAll("^u?liz\\.(\\d+)t$", "$1");
        if (days.equals(sku)) {
            description = sku;
        } else if (sku.startsWith("u")) {
            description = "Upgrade auf " + Integer.parseInt(days) + " Tage";
        } else {
            description = "Lizenz für " + Integer.parseInt(days) + " Tage";
        }
    }

    public String getPrice() {
        return "Preis nicht verfügbar";
    }

    public String getDescription() {
        return description;
    }
}
