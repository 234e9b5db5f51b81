/*
 * Static state shared across the process. The counters start at 0 and the list starts empty.
 */
package pl.pririvik.model;

import java.util.ArrayList;

public class User {
    public static int notifications = 0;
    public static int list_items_count = 0;
    public static ArrayList<Integer> favouriteRecipes = new ArrayList<>();
}
