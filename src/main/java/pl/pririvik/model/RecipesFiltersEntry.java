package pl.pririvik.model;

/**
 * Filtr przepisów: id wysyłane do serwera i nazwa pokazywana na liście.
 */
public class RecipesFiltersEntry {
    private String mName;
    private int mId;

    public RecipesFiltersEntry(int id, String name){
        mId = id;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getId() { return mId; }
}
