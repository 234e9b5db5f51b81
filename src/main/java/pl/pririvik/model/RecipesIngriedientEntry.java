/*
 * Immutable ingredient row holding its own id, a linked product id, and name, measure and amount
 * as Strings.
 */
package pl.pririvik.model;

public class RecipesIngriedientEntry {
    private String
        mName,
        mMeasure,
        mAmount;
    
    private int
        mProductId,
        mId;

    /**
     * Because amount is text, a value like "1/2" is kept as given and never parsed here.
     */
    public RecipesIngriedientEntry(int id, int productId, String name, String measure, String amount){
        mName = name;
        mMeasure = measure;
        mProductId = productId;
        mAmount = amount;
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public String getMeasure() {
        return mMeasure;
    }

    public String getAmount() { return mAmount; }

    public int getProductId() { return mProductId; }

    public int getId() { return mId; }
}
