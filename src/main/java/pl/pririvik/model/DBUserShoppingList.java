/*
 * Plain shopping list record with public fields, where id holds the online id and localId a
 * separate local one.
 */
package pl.pririvik.model;

public class DBUserShoppingList {
    public int localId;

    //id online
    public int id;
    public int users_id;
    public int idefault;
    public String list_name;
    public String creation_date;
    public String modify_date;

    public int status = 0;

    public DBUserShoppingList() {}

    /**
     * Fills only the online-side fields. localId and status keep 0 until a holder assigns them.
     */
    public DBUserShoppingList(int id, int users_id, int idefault, String list_name, String creation_date, String modify_date) {
        this.id = id;
        this.users_id = users_id;
        this.idefault = idefault;
        this.list_name = list_name;
        this.creation_date = creation_date;
        this.modify_date = modify_date;
    }
}
