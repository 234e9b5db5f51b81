/*
 * Stand-in for the shop's API server: the /api/mobile/ answers of ../shared/API.md, worked out from the data file
 * (stubs/server/data.json) and from what each user, known by the OAuth access token, has sent: shopping lists,
 * favourite recipes, notification settings and offer settings, kept in memory. Callers hold the lock (this).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ShopApi {

    /**
     * Calls that need a token mapped to a known user; any name neither here nor in the first
     * switch of answer throws.
     */
    private static final Set<String> AUTH = new LinkedHashSet<>(Arrays.asList("notificationscount", "notifications", "user",
            "shoppinglists", "deleteshoppinglist", "personalisedoffer", "recipefavourites", "notificationssettings", "settings"));

    private final JsonObject data;
    /**
     * Keyed by id, in data file order, which is also the order of autocomplete suggestions and
     * unfiltered recipe pages.
     */
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> recipes = new LinkedHashMap<>();
    /**
     * Per-user state, keyed by OAuth access token.
     */
    private final Map<String, User> users = new HashMap<>();
    private int nextUser, nextList, nextItem;

    private static class User {
        int id;
        /**
         * The user's lists keyed by server id, in creation order; the first one created is marked
         * default.
         */
        final Map<Integer, JsonObject> lists = new LinkedHashMap<>();
        final Set<Integer> favourites = new LinkedHashSet<>();
        JsonArray notificationSettings;
        JsonObject preferences;
    }

    ShopApi(JsonObject data) {
        this.data = data;
        for (JsonElement p : data.getAsJsonArray("products"))
            products.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        for (JsonElement r : data.getAsJsonArray("recipes"))
            recipes.put(r.getAsJsonObject().get("id").getAsInt(), r.getAsJsonObject());
        reset();
    }

    /**
     * Forgets every user and restarts the id counters, so tokens must be added again with addUser.
     */
    void reset() {
        users.clear();
        nextUser = 1;
        nextList = 1000; // list and item ids stay apart from product ids
        nextItem = 5000;
    }

    /**
     * User ids count up from 1; adding a token a second time replaces that user with fresh state.
     */
    void addUser(String token) {
        User user = new User();
        user.id = nextUser++;
        // Deep copies, so one user's posted settings change neither the defaults nor other users.
        user.notificationSettings = data.getAsJsonArray("default_notification_settings").deepCopy();
        user.preferences = data.getAsJsonObject("default_preferences").deepCopy();
        users.put(token, user);
    }

    /** The answer to /api/mobile/{name}; null when the call needs a known token and has none (HTTP 401). */
    JsonObject answer(String name, boolean post, Map<String, String> q, JsonObject body, String token) {
        JsonObject a = new JsonObject();
        a.addProperty("result", 0);
        switch (name) {
            case "topicfirebase":
                JsonObject topic = new JsonObject();
                topic.add("name", data.get("topic"));
                a.add("topic", topic);
                return a;
            case "shop":
                // A missing or unparsable coordinate counts as 0.
                double lat = number(q.get("lat")), lon = number(q.get("lon"));
                List<JsonObject> shops = objects(data.getAsJsonArray("shops"));
                // Nearest shop first; objects returns copies, so the sort leaves the data
                // untouched.
                shops.sort(Comparator.comparingDouble(s -> distance(lat, lon, s)));
                a.add("shops", array(shops));
                return a;
            case "offercategories":
                a.add("productoffercategories", offerCategories());
                return a;
            case "offers":
                a.addProperty("cdn_base", ShopServer.CDN_BASE);
                // All offers, including expired ones, unlike offercategories.
                a.add("productoffers", data.getAsJsonArray("offers").deepCopy());
                return a;
            case "products":
                JsonArray found = new JsonArray();
                // Ids come as query keys beginning "ids[", for example ids[0]=3; unknown ids are
                // skipped, and two keys with the same id give two copies.
                for (Map.Entry<String, String> e : q.entrySet())
                    if (e.getKey().startsWith("ids[") && products.containsKey(integer(e.getValue())))
                        found.add(products.get(integer(e.getValue())).deepCopy());
                a.addProperty("cdn_base", ShopServer.CDN_BASE);
                a.add("products", found);
                return a;
            case "product":
                a.addProperty("cdn_base", ShopServer.CDN_BASE);
                // A missing or unparsable id gives a null key, which is not in the map, so the
                // answer carries JSON null.
                a.add("product", product(integer(q.get("id"))));
                return a;
            case "recipes":
                recipePage(a, q, new ArrayList<>(recipes.values()));
                return a;
            case "recipefilters":
                a.add("filters", data.get("recipe_filters").deepCopy());
                return a;
            case "recipe":
                JsonObject recipe = recipes.get(integer(q.get("id")));
                a.addProperty("cdn_base", ShopServer.CDN_BASE);
                a.add("recipe", recipe == null ? JsonNull.INSTANCE : recipe.deepCopy());
                return a;
            case "productautocomplete":
                // Case-insensitive substring match: "mas" matches "Masło extra", and an empty term
                // matches every product.
                String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
                JsonArray suggestions = new JsonArray();
                for (JsonObject p : products.values())
                    if (p.get("product_name").getAsString().toLowerCase(Locale.ROOT).contains(term)) {
                        JsonObject s = new JsonObject();
                        s.add("product_name", p.get("product_name"));
                        s.add("product_id", p.get("id"));
                        s.addProperty("price", currentPrice(p));
                        suggestions.add(s);
                    }
                a.add("sugestions", suggestions);
                return a;
        }
        if (!AUTH.contains(name))
            throw new IllegalArgumentException(name);
        // A null token or a token never added both give null, the 401 case.
        User user = token == null ? null : users.get(token);
        if (user == null)
            return null;
        switch (name) {
            case "notificationscount":
                a.addProperty("notifications_count", data.getAsJsonArray("notifications").size());
                break;
            case "notifications":
                a.add("notifications", data.getAsJsonArray("notifications").deepCopy());
                break;
            case "user":
                JsonObject u = new JsonObject();
                u.addProperty("notifications", data.getAsJsonArray("notifications").size());
                // Counts items across all of the user's lists.
                int items = 0;
                for (JsonObject list : user.lists.values())
                    items += list.getAsJsonArray("items").size();
                u.addProperty("list_items_count", items);
                JsonArray favourites = new JsonArray();
                user.favourites.forEach(favourites::add);
                u.add("recipes", favourites);
                a.add("user", u);
                break;
            case "shoppinglists":
                // A POST stores first and then answers with all lists, so new server ids come back
                // in the same reply.
                if (post)
                    storeLists(user, body.getAsJsonArray("lists"));
                JsonArray lists = new JsonArray();
                for (JsonObject list : user.lists.values()) {
                    // Copied so that the stored list keeps an empty array; storeLists iterates
                    // that array, which a JSON null would break.
                    JsonObject out = list.deepCopy();
                    if (out.getAsJsonArray("items").size() == 0)
                        out.add("items", JsonNull.INSTANCE);
                    lists.add(out);
                }
                a.add("lists", lists);
                break;
            case "deleteshoppinglist":
                // Ids may come as an array or as an object keyed "0", "1", and so on; ids the user
                // doesn't own are ignored.
                for (JsonElement id : values(body.get("list")))
                    user.lists.remove(id.getAsInt());
                break;
            case "personalisedoffer":
                JsonArray chosen = new JsonArray();
                for (JsonObject p : products.values()) {
                    // A product is offered when its category is a preference key with a non-null,
                    // non-zero value; a category missing from preferences is left out.
                    JsonElement on = user.preferences.get(p.get("category").getAsString());
                    if (on != null && !on.isJsonNull() && on.getAsInt() != 0)
                        chosen.add(pick(p, "id", "product_name", "price", "price_promo", "product_amount", "img2x2", "date_to",
                                "product_promo_text"));
                }
                a.addProperty("cdn_base", ShopServer.CDN_BASE);
                a.add("products", chosen);
                break;
            case "recipefavourites":
                if (post) {
                    // Only known recipe ids are added, and the set ignores repeats; nothing on
                    // this path removes a favourite.
                    for (JsonElement id : body.getAsJsonArray("new"))
                        if (recipes.containsKey(id.getAsInt()))
                            user.favourites.add(id.getAsInt());
                } else {
                    List<JsonObject> mine = new ArrayList<>();
                    // Favourites are listed in the order they were added, then filtered and paged
                    // like all recipes.
                    for (int id : user.favourites)
                        mine.add(recipes.get(id));
                    recipePage(a, q, mine);
                }
                break;
            case "notificationssettings":
                if (post) {
                    // Body keys are setting indices as strings; for example {"1":0} changes only
                    // the second setting, and indices beyond the array are ignored.
                    for (int i = 0; i < user.notificationSettings.size(); i++)
                        if (body.has(String.valueOf(i)))
                            user.notificationSettings.set(i, body.get(String.valueOf(i)));
                } else {
                    a.add("settings", user.notificationSettings.deepCopy());
                }
                break;
            case "settings":
                if (post) {
                    // Merges: posted keys overwrite or add, and keys not posted keep their values.
                    for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("settings").entrySet())
                        user.preferences.add(e.getKey(), e.getValue());
                } else {
                    JsonObject settings = new JsonObject();
                    settings.add("categories", data.getAsJsonArray("settings_categories").deepCopy());
                    settings.add("preferences", user.preferences.deepCopy());
                    a.add("settings", settings);
                }
                break;
        }
        return a;
    }

    /** Each category with the ids of its offers still running. */
    private JsonArray offerCategories() {
        String now = now();
        JsonArray categories = new JsonArray();
        // Copies, so adding the "offers" field never changes the data file's categories.
        for (JsonObject category : objects(data.getAsJsonArray("offer_categories"))) {
            JsonArray offers = new JsonArray();
            for (JsonObject offer : objects(data.getAsJsonArray("offers")))
                if (offer.get("product_offer_category_id").getAsInt() == category.get("id").getAsInt()
                        && offer.get("date_to").getAsString().compareTo(now) >= 0)
                    offers.add(offer.get("id"));
            category.add("offers", offers);
            categories.add(category);
        }
        return categories;
    }

    /** The product with the recipes that use it, or JSON null. */
    private JsonElement product(Integer id) {
        JsonObject p = products.get(id);
        if (p == null)
            return JsonNull.INSTANCE;
        JsonObject out = p.deepCopy();
        JsonArray using = new JsonArray();
        for (JsonObject r : recipes.values())
            for (JsonElement ingredient : r.getAsJsonArray("ingredients")) {
                JsonElement productId = ingredient.getAsJsonObject().get("product_id");
                if (!productId.isJsonNull() && productId.getAsInt() == id) {
                    using.add(pick(r, "id", "recipe_name", "images"));
                    break;
                }
            }
        out.add("recipes", using);
        return out;
    }

    /** Filters (type, main_ingredient, cuisine ids; name substring) and one page of page_size (all when absent). */
    private void recipePage(JsonObject a, Map<String, String> q, List<JsonObject> from) {
        String name = q.getOrDefault("filter[name]", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : from)
            if (matches(r, q, "type") && matches(r, q, "main_ingredient") && matches(r, q, "cuisine")
                    && r.get("recipe_name").getAsString().toLowerCase(Locale.ROOT).contains(name))
                hits.add(r);
        Integer pageSize = integer(q.get("page_size")), page = integer(q.get("page"));
        // With page_size absent or non-positive, all hits fit on one page; the Math.max keeps size
        // at least 1, so zero hits give pages 0 rather than a division by zero.
        int size = pageSize == null || pageSize <= 0 ? Math.max(hits.size(), 1) : pageSize;
        // Pages count from 1; a missing or lower page means the first. For example, page=2 with
        // page_size=5 starts at hit 5.
        int first = ((page == null || page < 1) ? 0 : page - 1) * size;
        JsonArray out = new JsonArray();
        for (int i = first; i < Math.min(first + size, hits.size()); i++)
            out.add(pick(hits.get(i), "id", "recipe_name", "description", "price", "prepare_time", "portions", "calories", "images"));
        // Ceiling division: 11 hits with size 5 gives (11+4)/5 = 3 pages.
        a.addProperty("pages", (hits.size() + size - 1) / size);
        a.addProperty("items", hits.size());
        a.addProperty("cdn_base", ShopServer.CDN_BASE);
        a.add("recipes", out);
    }

    private static boolean matches(JsonObject recipe, Map<String, String> q, String key) {
        String wanted = q.get("filter[" + key + "]");
        // An absent or empty filter matches; otherwise the recipe's value, read as a string, must
        // equal the trimmed filter, so a stored 3 matches "3".
        return wanted == null || wanted.isEmpty() || recipe.get(key).getAsString().equals(wanted.trim());
    }

    /** Stores posted lists: new ids for new lists and items, a known list's name and items replaced. */
    private void storeLists(User user, JsonArray posted) {
        String now = now();
        for (JsonElement e : posted) {
            JsonObject in = e.getAsJsonObject();
            // A missing id, or one not among this user's lists, makes a new list.
            JsonObject list = in.has("id") ? user.lists.get(in.get("id").getAsInt()) : null;
            if (list == null) {
                list = new JsonObject();
                list.addProperty("id", nextList);
                list.addProperty("users_id", user.id);
                list.addProperty("default", user.lists.isEmpty() ? 1 : 0);
                list.addProperty("creation_date", now);
                list.add("items", new JsonArray());
                user.lists.put(nextList++, list);
            }
            list.add("list_name", in.get("list_name"));
            list.addProperty("modify_date", now);
            // Earlier items by id, so items posted again keep their id and created_date.
            Map<Integer, JsonObject> old = new HashMap<>();
            for (JsonElement item : list.getAsJsonArray("items"))
                old.put(item.getAsJsonObject().get("id").getAsInt(), item.getAsJsonObject());
            JsonArray items = new JsonArray();
            // Absent or null items empty the list; any stored item not posted again is dropped.
            for (JsonElement ie : values(in.get("items"))) {
                JsonObject it = ie.getAsJsonObject();
                JsonObject before = it.has("id") ? old.get(it.get("id").getAsInt()) : null;
                JsonElement productId = it.has("product_id") ? it.get("product_id") : JsonNull.INSTANCE;
                JsonObject product = productId.isJsonNull() ? null : products.get(productId.getAsInt());
                JsonObject item = new JsonObject();
                item.addProperty("id", before != null ? before.get("id").getAsInt() : nextItem++);
                // The price is worked out again from the product's current price on every post;
                // items with no known product cost 0.
                item.addProperty("price", product == null ? 0 : currentPrice(product));
                item.addProperty("created_date", before != null ? before.get("created_date").getAsString() : now);
                item.add("item_name", it.has("item_name") ? it.get("item_name") : JsonNull.INSTANCE);
                item.add("product_id", productId);
                item.addProperty("checked", it.has("checked") ? it.get("checked").getAsInt() : 0);
                items.add(item);
            }
            list.add("items", items);
        }
    }

    /** The values of a JSON object keyed "0", "1", ... or of an array; none for null/absent. */
    private static List<JsonElement> values(JsonElement e) {
        List<JsonElement> out = new ArrayList<>();
        if (e == null || e.isJsonNull())
            return out;
        // Object values come in the object's entry order; the keys are not sorted.
        if (e.isJsonArray())
            e.getAsJsonArray().forEach(out::add);
        else
            e.getAsJsonObject().entrySet().forEach(entry -> out.add(entry.getValue()));
        return out;
    }

    private static double currentPrice(JsonObject product) {
        // A null or non-positive promo falls back to the regular price; for example, price 5.99
        // with promo 4.49 gives 4.49.
        double promo = product.get("price_promo").isJsonNull() ? 0 : product.get("price_promo").getAsDouble();
        return promo > 0 ? promo : product.get("price").getAsDouble();
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys)
            out.add(key, from.has(key) ? from.get(key).deepCopy() : JsonNull.INSTANCE);
        return out;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array)
            out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray out = new JsonArray();
        // Adds the objects themselves, not copies.
        objects.forEach(out::add);
        return out;
    }

    /** Great-circle distance in km from (lat, lon) to a shop. */
    private static double distance(double lat, double lon, JsonObject shop) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(shop.get("latitude").getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(shop.get("longitude").getAsDouble() - lon);
        // Haversine formula with an earth radius of 6371 km; one degree of latitude gives
        // 2·6371·asin(sin 0.5°) ≈ 111.2 km.
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static Integer integer(String s) {
        try {
            // Surrounding spaces are ignored; null or non-numeric text gives null, so " 12 " is 12
            // and "x" is null.
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        // Local default time zone, with one-second resolution; this string is what date
        // comparisons and stored dates use.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
