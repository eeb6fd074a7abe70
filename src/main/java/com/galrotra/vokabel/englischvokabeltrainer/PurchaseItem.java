/*
 * Parses one purchase JSON record into product ID, purchase time and purchase token. It then
 * derives the license language, validity in days and price, either from a fixed product or by
 * splitting the product ID on dots.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import java.util.Date;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseItem {
    String productID;
    String typeOfLicence;
    String sPurchaseTime;
    long lPurchaseTime;
    String Language;
    String purchaseToken;
    Date purchaseDate;
    int validityDays;
    int price;

    PurchaseItem(String PurchaseJSONString) throws JSONException {
        JSONObject mainObject = new JSONObject(PurchaseJSONString);

        this.productID = mainObject.getString("productId");
        this.sPurchaseTime =  mainObject.getString("purchaseTime");
        this.purchaseToken= mainObject.getString("purchaseToken");

        // purchaseTime holds epoch milliseconds as text, and that number becomes purchaseDate;
        // non-numeric text throws NumberFormatException.
        this.lPurchaseTime = Long.parseLong(sPurchaseTime);
        this.purchaseDate = new Date(lPurchaseTime);

        // For this product typeOfLicence stays null, and Language stays null when AppID is neither
        // 1 nor 2.
        if(productID.contentEquals("lizenz1217")) { //wird unter Android für 1 Jahr verliehen
            if (SLVokabelTrainer.AppID == 1)
                    Language = "lat";
            else if (SLVokabelTrainer.AppID == 2)
                    Language = "eng";
            validityDays = 366;
            price = 599;
        }else{
            // Aufbau der Produkt-ID: Lizenztyp.Sprache.<Tage>t.Preis
            StringTokenizer st = new StringTokenizer(productID,".");
            typeOfLicence = st.nextToken().trim();
            Language = st.nextToken().trim();
            validityDays = Integer.parseInt(st.nextToken().trim().replace("t",""));
            price = Integer.parseInt(st.nextToken().trim());
        }

    }
}
