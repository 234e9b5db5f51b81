/*
 * Serializable offer category with public fields. Both lists start empty rather than null, and
 * order and visible default to 0.
 */
package pl.pririvik.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OffersCategoryEntry implements Serializable {
    public int id;
    public String name;
    public String description;
    public int order = 0;
    public int visible = 0;

    public ArrayList<Integer> offersIDs = new ArrayList<>();
    public ArrayList<ProductOfferEntry> offers = new ArrayList<>();
}
