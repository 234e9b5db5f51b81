/*
 * Keeps shopping lists, their products and read flags for offers in a local SQLite file, and
 * creates the three tables when the file is first made. Each list and product row has an id passed
 * in by the caller and a generated id_local key. Products point to their list through both
 * shopping_lists_id and shopping_list_id_local, and most methods here look rows up by the local
 * key. Methods that change a list's products or name also set that list's status to 1, and status
 * 2 marks a removed list, which the read methods either skip or keep. Each read builds result
 * objects by reading cursor columns in the order of its select list.
 */
package pl.pririvik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;

public class DBManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "data.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for files created with a lower
     * number; onCreate runs only for a file that does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * id_local is the generated row key, while id holds whatever the inserting caller passes.
     * status defaults to 1, but both insert methods set it explicitly.
     */
    private static final String SQL_CREATE_ENTRIES_SHOPPING_LIST =
            "CREATE TABLE 'ShoppingLists' ( " +
                    "'id' INTEGER, " +
                    "'users_id' INTEGER, " +
                    "'default_' integer, " +
                    "'list_name' TEXT, " +
                    "'creation_date' TEXT, " +
                    "'modify_date' TEXT, " +
                    "'id_local' integer DEFAULT 0 PRIMARY KEY AUTOINCREMENT, " +
                    "'status' integer DEFAULT 1)";
    /**
     * Products carry both list keys: shopping_list_id_local pairs with ShoppingLists.id_local and
     * shopping_lists_id with ShoppingLists.id. No foreign key links the tables, so the delete
     * methods remove products themselves. checked holds 1 or 0.
     */
    private static final String SQL_CREATE_ENTRIES_SHOPPING_LIST_PRODUCT =
            "CREATE TABLE 'ShoppingListProducts' ( " +
                    "'id' INTEGER, " +
                    "'product_id' INTEGER, " +
                    "'shopping_lists_id' INTEGER, " +
                    "'price' real, " +
                    "'creation_date' TEXT, " +
                    "'item_name' TEXT, " +
                    "'shopping_list_id_local' integer DEFAULT 0, " +
                    "'id_local' integer DEFAULT 0 PRIMARY KEY AUTOINCREMENT, " +
                    "'checked' integer DEFAULT 0)";

    /**
     * offer_id has no unique constraint, so the generated id is the only key a replace statement
     * can conflict on.
     */
    private static final String SQL_CREATE_ENTRIES_OFFER =
            "CREATE TABLE 'offers_read' ( " +
                    "'id' integer NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "'offer_id' integer NOT NULL, " +
                    "'is_read' integer )";


    /**
     * SQLiteOpenHelper opens data.sqlite on the first getReadableDatabase or getWritableDatabase
     * call, and that is when onCreate runs for a new file.
     */
    public DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the file is first created, inside the helper's own transaction.
        db.execSQL(SQL_CREATE_ENTRIES_SHOPPING_LIST);
        db.execSQL(SQL_CREATE_ENTRIES_SHOPPING_LIST_PRODUCT);
        db.execSQL(SQL_CREATE_ENTRIES_OFFER);
    }

    /**
     * Sprawdzenie czy istnieje shopping list o podanym id z serwera
     */
    public boolean isShoppingList(int id){
        // Matches on the id column, not id_local. Any number of matching rows gives true.
        SQLiteDatabase db = getReadableDatabase();

        boolean ret = false;
        String sql = "select * from ShoppingLists where id="+id;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()> 0){
            ret = true;
        }
        cursor.close();
        return ret;
    }

    public void setShoppingListStatus(int id, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Selects lists by caller-supplied id, and unlike the local-id variant it leaves products
        // untouched even for status 2.
        db.update("ShoppingLists", values, "id="+id, null);
    }
    public void setShoppingListStatusByLocalId(int localId, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("ShoppingLists", values, "id_local="+localId, null);
        // status 2 = lista usunieta, usuwamy tez jej produkty
        if(status == 2){
            // The list row itself stays with status 2. getAllShoppingLists still returns it, while
            // getShoppingLists, getLastShoppingList and countActiveShoppingLists leave it out.
            String sql = "delete from ShoppingListProducts where shopping_list_id_local="+localId;
            db.execSQL(sql);
        }
    }
    /**
     * Sprawdzenie czy istnieje shopping list product o podanym id z serwera
     */
    public boolean isShoppingListProduct(int id){
        SQLiteDatabase db = getReadableDatabase();
        boolean ret = false;
        String sql = "select * from ShoppingListProducts where id="+id;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()> 0){
            ret = true;
        }
        cursor.close();
        return ret;
    }

    public boolean addNewShoppingListProduct(DBUserShoppingListProduct pro, boolean updateShoppingListStatus){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into ShoppingListProducts (id,product_id,shopping_lists_id,price,creation_date,item_name,shopping_list_id_local, checked) values (?,?,?,?,?,?,?, ?)";
        // id_local is left out so SQLite generates it. Every value is bound as text, and the
        // INTEGER and REAL column affinities turn numeric text such as "12" or "4.5" back into
        // numbers. checked is written as 1 or 0, which the product read compares against 1.
        db.execSQL(sql,new String[]{""+pro.id,""+pro.product_id,""+pro.shopping_lists_id,""+pro.price,pro.creation_date,pro.item_name,""+pro.shopping_list_id_local,""+((pro.checked)?1:0)} );

        if(updateShoppingListStatus)
        {
            // Only when asked does the owning list, found by its local id, get status 1.
            ContentValues values = new ContentValues();
            values.put("status", "1");
            db.update("ShoppingLists", values, "id_local=" + pro.shopping_list_id_local, null);
        }
        // The result is always true.
        return true;
    }

    public void addNewShoppingList(DBUserShoppingList list){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into ShoppingLists (id,users_id,default_,list_name,creation_date,modify_date, status) values (?,?,?,?,?,?,?)";
        // This overload fixes status at 0, while the edit methods set 1 and removal uses 2.
        db.execSQL(sql,new String[]{""+list.id,""+list.users_id,""+list.idefault,list.list_name,list.creation_date,list.modify_date,"0"} );
    }
    public void addNewShoppingList(DBUserShoppingList list, int status){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into ShoppingLists (id,users_id,default_,list_name,creation_date,modify_date,status) values (?,?,?,?,?,?,?)";
        // Same insert, with the status chosen by the caller.
        db.execSQL(sql,new String[]{""+list.id,""+list.users_id,""+list.idefault,list.list_name,list.creation_date,list.modify_date,""+status} );
    }

    public void removeShoppingList(int id){
        SQLiteDatabase db = getWritableDatabase();

        // Products are matched through shopping_lists_id, so this variant only removes products
        // that carry the list's caller-supplied id, not just its id_local.
        String sql = "delete from ShoppingListProducts where shopping_lists_id="+id;
        db.execSQL(sql);
        sql = "delete from ShoppingLists where id="+id;
        db.execSQL(sql);
    }

    public void removeShoppingListByLocalId(int localId){
        SQLiteDatabase db = getWritableDatabase();

        // Same two-step removal keyed by the local list id.
        String sql = "delete from ShoppingListProducts where shopping_list_id_local="+localId;
        db.execSQL(sql);
        sql = "delete from ShoppingLists where id_local="+localId;
        db.execSQL(sql);
    }

    public void removeOneShoppingListProductsByLocalId(int shoppingListId, int prodId){
        SQLiteDatabase db = getWritableDatabase();

        // Only prodId selects the deleted row; shoppingListId is used only to give that list
        // status 1.
        String sql = "delete from ShoppingListProducts where id_local = " + prodId;
        db.execSQL(sql);

        ContentValues values = new ContentValues();
        values.put("status", "1");
        db.update("ShoppingLists", values, "id_local = " + shoppingListId, null);
    }

    public void clearDatabase(){
        SQLiteDatabase db = getWritableDatabase();

        // Empties both shopping tables; offers_read keeps its rows.
        String sql = "delete from ShoppingListProducts";
        db.execSQL(sql);
        sql = "delete from ShoppingLists";
        db.execSQL(sql);
    }

    public ArrayList<DBUserShoppingList> getShoppingLists(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<DBUserShoppingList> ret = new ArrayList<DBUserShoppingList>();
        // creation_date is TEXT, so ORDER BY compares strings, and newest-first holds only while
        // dates are stored in a form that sorts as text.
        String sql = "select id,users_id,default_,list_name,creation_date,modify_date,status,id_local from ShoppingLists ORDER BY creation_date DESC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()> 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DBUserShoppingList l = new DBUserShoppingList();
                l.id = cursor.getInt(0);
                l.users_id = cursor.getInt(1);
                l.idefault = cursor.getInt(2);
                l.list_name = cursor.getString(3);
                l.creation_date = cursor.getString(4);
                l.modify_date = cursor.getString(5);
                l.status = cursor.getInt(6);
                l.localId = cursor.getInt(7);
                // Filtered in Java rather than SQL: any status of 2 or more is skipped.
                // getLastShoppingList and countActiveShoppingLists exclude only exactly 2, so a
                // list with status 3 would be counted there but not returned here.
                if (l.status < 2) {
                    ret.add(l);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return ret;
    }

    public ArrayList<DBUserShoppingList> getAllShoppingLists(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<DBUserShoppingList> ret = new ArrayList<DBUserShoppingList>();
        // Same read as getShoppingLists without the status filter, so lists with status 2 are
        // included.
        String sql = "select id,users_id,default_,list_name,creation_date,modify_date,status,id_local from ShoppingLists ORDER BY creation_date DESC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()> 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DBUserShoppingList l = new DBUserShoppingList();
                l.id = cursor.getInt(0);
                l.users_id = cursor.getInt(1);
                l.idefault = cursor.getInt(2);
                l.list_name = cursor.getString(3);
                l.creation_date = cursor.getString(4);
                l.modify_date = cursor.getString(5);
                l.status = cursor.getInt(6);
                l.localId = cursor.getInt(7);
                ret.add(l);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return ret;
    }

    public int getShoppingListLocalId(int shoppingListId) {
        // Takes the caller-supplied id and returns the id_local of the last matching row read, or
        // 0 when no row matches.
        Cursor cursorLocalId = getReadableDatabase().rawQuery("SELECT id_local FROM ShoppingLists WHERE id = ?", new String[]{""+shoppingListId});
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run and 0 is returned.
        cursorLocalId.moveToFirst();
        int localId = 0;
        while (!cursorLocalId.isAfterLast()) {
            localId = cursorLocalId.getInt(0);
            cursorLocalId.moveToNext();
        }

        cursorLocalId.close();
        return localId;
    }

    public DBUserShoppingList getLastShoppingList(){
        SQLiteDatabase db = getReadableDatabase();
        DBUserShoppingList l = null;
        // LIMIT 1 means the loop builds at most one object, and null is returned when no list
        // qualifies. status IS NULL is spelled out because status != 2 is not true for a NULL
        // status in SQL.
        String sql = "select id, users_id, default_, list_name, creation_date, modify_date, status, id_local " +
                "from ShoppingLists WHERE status IS NULL OR status != 2 ORDER BY creation_date DESC LIMIT 1";

        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            l = new DBUserShoppingList();
            l.id = cursor.getInt(0);
            l.users_id = cursor.getInt(1);
            l.idefault = cursor.getInt(2);
            l.list_name = cursor.getString(3);
            l.creation_date = cursor.getString(4);
            l.modify_date = cursor.getString(5);
            l.status = cursor.getInt(6);
            l.localId = cursor.getInt(7);
            cursor.moveToNext();
        }

        cursor.close();

        return l;
    }

    public int countActiveShoppingLists() {
        // COUNT(id) skips rows whose id is NULL, so only lists with an id are counted.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(id) FROM ShoppingLists where status IS NULL OR status != 2", null);
        int count = 0;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    public ArrayList<DBUserShoppingListProduct> getShoppingListProductsByLocalId(int shopping_list_id_local){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<DBUserShoppingListProduct> ret = new ArrayList<DBUserShoppingListProduct>();
        // Products are selected by the local list key only.
        String sql = "select id, product_id, shopping_lists_id, price, creation_date, item_name, id_local, checked from ShoppingListProducts where shopping_list_id_local = " + shopping_list_id_local;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount()> 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DBUserShoppingListProduct l = new DBUserShoppingListProduct();
                l.id = cursor.getInt(0);
                l.product_id = cursor.getInt(1);
                l.shopping_lists_id = cursor.getInt(2);
                l.price = cursor.getFloat(3);
                l.creation_date = cursor.getString(4);
                l.item_name = cursor.getString(5);
                l.id_local = cursor.getInt(6);
                // Any value other than 1 reads as unchecked.
                l.checked = cursor.getInt(7) == 1;
                // The local list key is not in the select list, so it is copied from the argument.
                l.shopping_list_id_local = shopping_list_id_local;
                ret.add(l);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return ret;
    }

    public void addReadOffer(String offer_id){
        SQLiteDatabase db = getWritableDatabase();
        // No id is supplied, so the statement inserts a new row under a fresh key on each call.
        // isOfferRead needs only one matching row, so repeated calls for one offer still read as
        // true.
        String sql = "replace into offers_read (offer_id, is_read) values (?,?)";
        db.execSQL(sql,new String[]{offer_id, "1"} );
    }

    public boolean isOfferRead(String offer_id){
        SQLiteDatabase db = getReadableDatabase();
        boolean ret = false;
        String sql = "select * from offers_read where offer_id = ?";
        // Any row for the offer counts as read; the is_read value itself is not checked.
        Cursor cursor = db.rawQuery(sql, new String[]{offer_id});
        if (cursor.getCount() > 0){
            ret = true;
        }
        cursor.close();
        return ret;
    }

    public int getLastShoppingListProductsCount() {
        SQLiteDatabase db = getReadableDatabase();
        int productsCount = 0;

        // The list is the one getLastShoppingList picks, the newest by creation_date whose status
        // is not 2. With no such list the count is 0.
        DBUserShoppingList lastShoppingList = getLastShoppingList();
        if(lastShoppingList == null) return 0;

        // COUNT(id) counts only products whose id is not NULL.
        String query = "select COUNT(id) FROM ShoppingListProducts WHERE ShoppingListProducts.shopping_list_id_local = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(lastShoppingList.localId)});

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            productsCount = cursor.getInt(0);
        }
        cursor.close();

        return productsCount;
    }

    public void setProductAsChecked(int shoppingListId, int productId, boolean checked) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Both arguments are id_local values: productId selects the product, and shoppingListId
        // selects the list that gets status 1.
        values.put("checked", checked);
        db.update("ShoppingListProducts", values, "id_local = ?", new String[]{"" + productId});

        values = new ContentValues();
        values.put("status", "1");
        db.update("ShoppingLists", values, "id_local = ?", new String[]{"" + shoppingListId});
    }

    public void updateShoppingListName(int shoppingListLocalId, String newName) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Renaming also sets status 1, in the same way as the other edits.
        values.put("status", "1");
        values.put("list_name", newName);
        db.update("ShoppingLists", values, "id_local = ?", new String[]{"" + shoppingListLocalId});
    }

    public int getIdLastShoppingListProduct(int shoppingListId) {
        SQLiteDatabase db = getReadableDatabase();
        // AUTOINCREMENT never reuses or lowers keys, so the highest id_local within a list belongs
        // to the product most recently added to it. 0 means the list has no products.
        String query = "SELECT id_local FROM ShoppingListProducts WHERE shopping_list_id_local = ? ORDER BY id_local DESC LIMIT 1";

        int lastId = 0;

        Cursor cursor = db.rawQuery(query, new String[]{""+shoppingListId});

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastId = cursor.getInt(0);
        }

        cursor.close();

        return lastId;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
