/*
 * Shows the details of one product, picked by an integer id passed in the launching intent, and
 * lets the user zoom, share it, add it to a shopping list or open its recipes and videos. The
 * first onResume calls getProduct, which either reuses a JSON response stored in UrlFetcher under
 * a key URL or sends a Volley GET. Both paths end in parseProductData, which fills the main views
 * and a duplicate set suffixed _2. That parse also sets the shared fields price, price_promo,
 * bitmapToShare and shareTextToSend, which goAddToShopList and goShare read later. Only responses
 * that came from the network are written back to the store.
 */
package pl.pririvik.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.recipes.RecipeActivity;
import pl.mm.Button_FuturaBold;
import pl.mm.MMJsonObjectRequest;
import pl.mm.TextView_FuturaBold;
import pl.mm.UrlFetcher;
import pl.mm.Utils;

public class ProductActivity extends BaseNoCounterActivity {

    private LinearLayout productContainer;
    private TextView tvProductOffers;
    private TextView tvProductOffersTitle;
    private TextView tvProductOffersTime;
    private TextView tvProductOffersPricePerKg;
    private TextView_FuturaBold tvProductTitle;
    private TextView tvPrice;
    private TextView tvAmount;
    private TextView tvPromoPrice;
    private TextView tvPromoText;
    private ImageLoader universalImageLoader;
    private ImageView imvProductFoto;
    private WebView wvOpis;
    /**
     * Set to true in onCreate and cleared after the first fetch in onResume, so the product is
     * loaded once per activity instance. goShare also clears it, so coming back from the share
     * chooser does not load the product again.
     */
    private boolean downloadProduct;
    private LinearLayout certificates;
    private LinearLayout detail;
    private LinearLayout detail2;
    private LinearLayout llVideos;
    private LinearLayout recipesMainLayout;
    private LinearLayout recipesTable;
    private TextView price_multi;
    private TextView price_multi_amount;
    private TextView price_multi_text;
    LinearLayout price_multi_area;
    private ImageView product_foto_2;
    private TextView_FuturaBold product_title_2;
    private TextView promo_text_2;
    private TextView promo_price_2;
    private TextView price_2;
    private TextView amount_2;
    private TextView price_multi_2;
    private TextView price_multi_amount_2;
    private TextView price_multi_text_2;
    LinearLayout price_multi_area_2;

    /**
     * nozoomView and zoomView are shown one at a time. zoomBtn and zoomCloseBtn swap which one is
     * visible.
     */
    LinearLayout nozoomView;
    LinearLayout zoomView;
    ImageButton zoomBtn;
    ImageButton zoomCloseBtn;
    Button_FuturaBold addProductBtn;


    /**
     * Response store keyed by mCurrentUrl. parseProductData adds to it only for network responses.
     */
    private UrlFetcher urlFetcher;
    /**
     * Built from api.simpleUrl rather than api.url, so the store key can differ from the URL
     * actually requested. Set in getProduct before any parse, and reused by parseProductData as
     * the key when writing.
     */
    private String mCurrentUrl;
    /**
     * 0 means the intent carried no id extra, and onCreate then finishes the activity.
     */
    private int productId;

    /**
     * Set only when the product image finishes loading with a non-null bitmap. goShare compresses
     * it to a file.
     */
    private Bitmap bitmapToShare;
    private String shareTextToSend;

    /**
     * price and price_promo come from the product JSON and are both reset to 0 when date_to has
     * already passed. goAddToShopList prefers price_promo when it is above zero.
     */
    private double price;
    private double price_promo;

    /**
     * Both ends are inclusive: true when the current time is at or after priceFrom and at or
     * before priceTo. For example, a range that ended one second ago gives false, and a range
     * ending exactly now gives true. Neither argument may be null, because after and before are
     * called on the current Date with them.
     */
    public static boolean isProductPriceStillValid(Date priceFrom, Date priceTo) {
        Date currentDateTime = new Date();
        return ((currentDateTime.after(priceFrom) || currentDateTime.equals(priceFrom)) && (currentDateTime.before(priceTo) || currentDateTime.equals(priceTo)));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        Intent intent = getIntent();
        productId = intent.getIntExtra("com_param_productid", 0);
        if (productId == 0) {
            // finish only schedules the close, so the rest of onCreate still runs and all views
            // are still looked up.
            super.finish();
        }

        urlFetcher = UrlFetcher.initUrlFetcher(this);
        downloadProduct = true;
        tvProductTitle = (TextView_FuturaBold) findViewById(R.id.product_title);
        tvPrice = (TextView) findViewById(R.id.price);
        tvAmount = (TextView) findViewById(R.id.amount);
        tvPromoPrice = (TextView) findViewById(R.id.promo_price);
        tvPromoText = (TextView) findViewById(R.id.promo_text);
        tvProductOffers = (TextView) findViewById(R.id.tvProductOffers);
        tvProductOffersTitle = (TextView) findViewById(R.id.tvProductOffersTitle);
        tvProductOffersTime = (TextView) findViewById(R.id.tvProductOffersTime);
        tvProductOffersPricePerKg = (TextView) findViewById(R.id.tvProductOffersPricePerKg);
        universalImageLoader = ImageLoader.getInstance();
        productContainer = (LinearLayout) findViewById(R.id.productContainer);
        detail = (LinearLayout) findViewById(R.id.detail);
        detail2 = (LinearLayout) findViewById(R.id.detail2);
        llVideos = (LinearLayout) findViewById(R.id.videos);

        imvProductFoto = (ImageView) findViewById(R.id.product_foto);

        wvOpis = (WebView) findViewById(R.id.wvOpis);
        // The description view stays hidden until onPageFinished fires, so a product with no
        // description never shows an empty white box.
        wvOpis.setBackgroundColor(Color.parseColor("#ffffff"));
        wvOpis.setVisibility(View.GONE);
        wvOpis.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                wvOpis.setVisibility(View.VISIBLE);
            }
        });
        // Sets the fallback encoding. The description page itself also declares UTF-8 in its meta
        // tag.
        wvOpis.getSettings().setDefaultTextEncodingName("utf-8");

        certificates = (LinearLayout) findViewById(R.id.certificates);

        recipesMainLayout = (LinearLayout) findViewById(R.id.recipes);
        recipesTable = (LinearLayout) findViewById(R.id.recipesTable);

        price_multi_area = (LinearLayout) findViewById(R.id.price_multi_area);
        price_multi = (TextView) findViewById(R.id.price_multi);
        price_multi_amount = (TextView) findViewById(R.id.price_multi_amount);
        price_multi_text = (TextView) findViewById(R.id.price_multi_text);

        product_foto_2 = (ImageView) findViewById(R.id.product_foto_2);
        product_title_2 = (TextView_FuturaBold) findViewById(R.id.product_title_2);
        promo_text_2 = (TextView) findViewById(R.id.promo_text_2);
        promo_price_2 = (TextView) findViewById(R.id.promo_price_2);

        price_2 = (TextView) findViewById(R.id.price_2);
        amount_2 = (TextView) findViewById(R.id.amount_2);

        price_multi_area_2 = (LinearLayout) findViewById(R.id.price_multi_area_2);
        price_multi_2 = (TextView) findViewById(R.id.price_multi_2);
        price_multi_amount_2 = (TextView) findViewById(R.id.price_multi_amount_2);
        price_multi_text_2 = (TextView) findViewById(R.id.price_multi_text_2);

        nozoomView = (LinearLayout) findViewById(R.id.nozoomView);
        zoomView = (LinearLayout) findViewById(R.id.zoomView);
        zoomBtn = (ImageButton) findViewById(R.id.zoomBtn);
        zoomCloseBtn = (ImageButton) findViewById(R.id.zoomCloseBtn);

        // Fades the zoom layer in and hides the normal layout. zoomCloseBtn below does the reverse
        // with a fade-out.
        zoomBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                zoomView.setVisibility(View.VISIBLE);
                zoomView.startAnimation(AnimationUtils.loadAnimation(ProductActivity.this, R.anim.fade_in));
                nozoomView.setVisibility(View.GONE);
            }
        });

        zoomCloseBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                zoomView.setVisibility(View.GONE);
                zoomView.startAnimation(AnimationUtils.loadAnimation(ProductActivity.this, R.anim.fade_out));
                nozoomView.setVisibility(View.VISIBLE);
            }
        });

        // The activity opens in the normal view, with the zoom layer hidden.
        zoomView.setVisibility(View.GONE);

        addProductBtn = (Button_FuturaBold) findViewById(R.id.addProductBtn);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends one analytics screen view each time the activity starts, including when it returns
        // to the foreground.
        Tracker t = ((AppPririvik) this.getApplication()).getDefaultTracker();
        t.setScreenName(getString(R.string.pl_pririvik_product));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared only after getProduct returns, so this path can start at most one
        // fetch per instance.
        if (downloadProduct) {
            getProduct();
            downloadProduct = false;
        }
    }

    @Override
    public void goBack(View view) {
        super.finish();
    }


    /**
     * Checks the store before checking the network, so a product loaded earlier still shows while
     * offline. The spinner is shown only for a real request. parseProductData or the error
     * listener hides it again.
     */
    private void getProduct() {
        PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_product));

        mCurrentUrl = String.format("%s&id=%s", api.simpleUrl, productId);

        if (urlFetcher.containsKey(mCurrentUrl)) {
            // Passes false so a stored response is not written to the store again.
            getProductFromFetchedString(urlFetcher.getValueForKey(mCurrentUrl));
            Utils.logE("Fetched");
            return;
        }

        if (Utils.isNetworkAvailable(mContext)) {
            // The request uses api.url while the store key uses api.simpleUrl. Both get the same
            // id suffix, for example id 42 gives "...&id=42".
            String url = String.format("%s&id=%s", api.url, productId);

            MMJsonObjectRequest jsonObjectRequest = new MMJsonObjectRequest(Request.Method.GET, url,
                    null, getProductSuccessListener(), getProductErrorListener());

            toggleProgressVisibility(true);

            queue.add(jsonObjectRequest);
        } else {
            showNoInternetConnectionDialog();
        }
    }

    /**
     * parseProductData handles its own JSON errors, so this catch covers only a stored string that
     * is not a JSON object. In that case it hides the spinner and shows nothing else.
     */
    private void getProductFromFetchedString(String fetchedString) {
        JSONObject jsonObjectFetched;
        try {
            jsonObjectFetched = new JSONObject(fetchedString);
            parseProductData(jsonObjectFetched, false);
        } catch (JSONException e) {
            toggleProgressVisibility(false);
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getProductSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Passes true so a successful network response is saved to the store under
                // mCurrentUrl.
                parseProductData(response, true);
            }
        };
    }

    private Response.ErrorListener getProductErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request hides the spinner and shows a long toast. Nothing is stored and
                // the activity stays open.
                toggleProgressVisibility(false);
                error.printStackTrace();
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
            }
        };
    }

    /**
     * Fills every product view from a response whose "result" equals 0. A JSONException anywhere
     * stops the rest of the parse and shows a parse-error toast. The spinner is hidden at the end
     * whether the parse succeeds or fails with a JSONException. When shouldWriteToDB is true, the
     * raw response is saved to the store.
     */
    private void parseProductData(JSONObject jsonObject, boolean shouldWriteToDB) {
        try {
            Utils.logE(jsonObject.toString());

            if (jsonObject.getInt("result") == 0) {
                String cdn_base = jsonObject.getString("cdn_base");
                String imgUrl = "";
                JSONObject jsonProduct;
                if (!jsonObject.isNull("product")) {

                    // "product" may come as an object or as an array holding the object
                    try {
                        // getJSONObject throws when "product" is an array, so the catch reads
                        // element 0 of the array instead.
                        jsonProduct = jsonObject.getJSONObject("product");
                    } catch (Exception e) {
                        JSONArray jsonArray = jsonObject.optJSONArray("product");
                        jsonProduct = (JSONObject) jsonArray.get(0);
                    }

                    String product_name = jsonProduct.getString("product_name");
                    tvProductTitle.setText(product_name.toUpperCase());

                    product_title_2.setText(product_name.toUpperCase());

                    // The share text is formatted with the product id, not the name.
                    shareTextToSend = String.format(getString(R.string.share_product), productId);

                    String img2x2 = jsonProduct.getString("img2x2");

                    // The file name is URL-encoded before cdn_base is prepended. URLEncoder turns
                    // a space into '+', so "a b.jpg" becomes cdn_base + "a+b.jpg". When img2x2 is
                    // empty, or encoding fails, the loader gets an empty URL.
                    if (img2x2 != null && img2x2.length() > 0) {
                        imgUrl = cdn_base;
                        try {
                            imgUrl += URLEncoder.encode(img2x2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            imgUrl = "";
                            e.printStackTrace();
                        }
                    }

                    universalImageLoader.loadImage(imgUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {

                            if (loadedImage != null) {
                                bitmapToShare = loadedImage;
                                imvProductFoto.setImageBitmap(loadedImage);
                                product_foto_2.setImageBitmap(loadedImage);
                                // productContainer is made visible only here, so it appears only
                                // after the image loads.
                                productContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    // Always prints two decimals, so 3.5 becomes "3.50" and 12 becomes "12.00".
                    // Symbols follow the default locale, so the separator may be a comma.
                    DecimalFormat df = new DecimalFormat("#0.00");

                    String amount = jsonProduct.getString("product_amount");
                    tvAmount.setText(amount);

                    amount_2.setText(amount);

                    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    price = jsonProduct.optDouble("price");
                    price_promo = jsonProduct.optDouble("price_promo");

                    // product_date_from is never read from the JSON here. It stays the time taken
                    // just before the check, so the check effectively tests only whether date_to
                    // has passed.
                    Date product_date_from = new Date();
                    Date product_date_to = new Date();

                    boolean isPriceStillValid = true;

                    if (!jsonProduct.isNull("date_to")) {
                        String dateTo = jsonProduct.getString("date_to");

                        try {
                            product_date_to = dbDateFormat.parse(dateTo);

                            // check if current price is still valid
                            isPriceStillValid = isProductPriceStillValid(product_date_from, product_date_to);
                            // An expired offer zeroes both prices. That hides the promo text, the
                            // detail rows and the whole price block further down. If date_to fails
                            // to parse, the prices are kept as they are.
                            if (!isPriceStillValid) {
                                price_promo = 0d;
                                price = 0d;
                            }
                        } catch (ParseException e) {
                        }

                    }

                    // With a promo price, the big price shows the promo and the regular price is
                    // shown struck through. For example, price 5.99 and promo 4.49 give "4.49"
                    // next to a crossed-out "5.99". Without a promo price, only the regular price
                    // is shown.
                    if (price_promo > 0) {
                        tvPrice.setText(df.format(price_promo));

                        price_2.setText(df.format(price_promo));


                        tvPromoPrice.setText(df.format(price));
                        tvPromoPrice.setVisibility(View.VISIBLE);
                        tvPromoPrice.setPaintFlags(tvPromoPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        promo_price_2.setText(df.format(price));
                        promo_price_2.setVisibility(View.VISIBLE);
                        promo_price_2.setPaintFlags(promo_price_2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    } else {
                        tvPrice.setText(df.format(price));

                        price_2.setText(df.format(price));
                    }

                    // The promo text is shown only while at least one price is non-zero and the
                    // text is present and not empty.
                    if (price != 0 || price_promo != 0) {
                        if (!jsonProduct.isNull("product_promo_text") && !jsonProduct.getString("product_promo_text").isEmpty()) {
                            tvPromoText.setText(jsonProduct.getString("product_promo_text"));

                            promo_text_2.setText(jsonProduct.getString("product_promo_text"));
                        }
                    }

                    // The detail rows depend only on the regular price. A promo price alone does
                    // not keep them visible.
                    if (price == 0) {
                        detail.setVisibility(View.GONE);
                        detail2.setVisibility(View.GONE);
                    } else {
                        detail.setVisibility(View.VISIBLE);
                        detail2.setVisibility(View.VISIBLE);
                    }

                    if (!jsonProduct.isNull("product_description")) {
                        String opis = jsonProduct.getString("product_description");
                        // The description is appended after a fixed head that sets UTF-8, a white
                        // background, black 14px text and list spacing. The page goes in base64, as
                        // plain data would end at its first '#'.
                        wvOpis.loadData(Base64.encodeToString(("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
                                "<body bgcolor=#ffffff><style> body {color:#000000; font-size: 14px;} ol {margin: 0px; padding:0px;} " +
                                "li {margin: 10px 0px; padding:0px;}</style>" + opis).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                                "text/html; charset=utf-8", "base64");
                    }


                    // The whole price block is hidden only when both prices are zero, for example
                    // after an expired date_to.
                    if (price == 0 && price_promo == 0) {
                        findViewById(R.id.linearPriceFull).setVisibility(View.GONE);
                    }

                    String myProdAvaliability = "";

                    if (!jsonProduct.isNull("properties")) {
                        JSONArray properties = jsonProduct.getJSONArray("properties");

                        // When several properties have the same name, the last one wins. The
                        // availability value found here overrides the offer dates shown further
                        // down.
                        for (int i = 0; i < properties.length(); i++) {
                            JSONObject property = properties.getJSONObject(i);

                            if ((property.getString("property_name").compareTo("price_per_kg") == 0)) {
                                String property_display_name = property.getString("property_display_name");
                                String property_value = property.getString("property_value");

                                tvProductOffersPricePerKg.setText(String.format("%s: %s", property_display_name, property_value));
                                tvProductOffersPricePerKg.setVisibility(View.VISIBLE);
                            }

                            if ((property.getString("property_name").compareTo("availability") == 0)) {
                                myProdAvaliability = property.getString("property_value");
                            }
                        }
                    }

                    // The promo tip and multi-pack block are handled only when a price is set and
                    // "product_promo_tip" is not null. Otherwise linearLayout2 is hidden.
                    if ((price != 0 || price_promo != 0) && !jsonProduct.isNull("product_promo_tip")) {
                        String promo_tip = jsonProduct.getString("product_promo_tip");

                        if (!promo_tip.isEmpty()) {
                            tvProductOffers.setText(promo_tip.toUpperCase());

                            tvProductOffersTitle.setVisibility(View.VISIBLE);
                            tvProductOffers.setVisibility(View.VISIBLE);

                            TextView priceInfo = (TextView) findViewById(R.id.priceInfo);
                            TextView priceInfo2 = (TextView) findViewById(R.id.priceInfo2);

                            priceInfo.setVisibility(View.VISIBLE);
                            priceInfo2.setVisibility(View.VISIBLE);

                            priceInfo.setText(promo_tip);
                            priceInfo2.setText(promo_tip);
                        }

                        // getString turns a JSON null into the text "null", which is why that text
                        // is checked below. If the key is missing, or the value is not numeric so
                        // that getDouble fails, a JSONException ends the parse at this point.
                        String promoMultiPrice = jsonProduct.getString("price_pack_promo_single");

                        if (promoMultiPrice != null && !promoMultiPrice.equals("null") && !promoMultiPrice.isEmpty()) {
                            double price_pack_promo_single = jsonProduct.getDouble("price_pack_promo_single");
                            String product_amount = jsonProduct.getString("product_amount");

                            findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);

                            price_multi.setText(df.format(price_pack_promo_single));
                            price_multi_amount.setText(product_amount);
                            price_multi_text.setText(promo_tip);

                            price_multi_area.setVisibility(View.VISIBLE);
                            price_multi_text.setVisibility(View.VISIBLE);

                            price_multi_2.setText(df.format(price_pack_promo_single));
                            price_multi_amount_2.setText(product_amount);
                            price_multi_text_2.setText(promo_tip);

                            price_multi_area_2.setVisibility(View.VISIBLE);
                            price_multi_text_2.setVisibility(View.VISIBLE);

                            TextView priceInfo = (TextView) findViewById(R.id.priceInfo);
                            TextView priceInfo2 = (TextView) findViewById(R.id.priceInfo2);

                            // When a multi-pack price exists, the tip moves into the multi-pack
                            // area, so the separate priceInfo lines are hidden again.
                            priceInfo.setVisibility(View.GONE);
                            priceInfo2.setVisibility(View.GONE);

                            if (price_pack_promo_single == 0) {
                                // A multi-pack price of 0 makes the areas INVISIBLE so they keep
                                // their space, while the text lines and linearLayout2 are removed.
                                price_multi_area.setVisibility(View.INVISIBLE);
                                price_multi_text.setVisibility(View.GONE);
                                price_multi_area_2.setVisibility(View.INVISIBLE);
                                price_multi_text_2.setVisibility(View.GONE);

                                findViewById(R.id.linearLayout2).setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.linearLayout2).setVisibility(View.GONE);
                        }
                    } else {
                        findViewById(R.id.linearLayout2).setVisibility(View.GONE);
                    }

                    // wyswietlanie dostepnosci

                    dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // The start date is shown as day and month only, and the end date adds the
                    // year. Parsing uses the same "yyyy-MM-dd HH:mm:ss" pattern as the expiry
                    // check above.
                    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM");
                    SimpleDateFormat displayDateFormat2 = new SimpleDateFormat("dd.MM.yyyy");

                    // Like date_to below, this throws a JSONException if the key is missing. A
                    // JSON null comes back as "null" and leaves the date unset.
                    String prodDateFrom = jsonProduct.getString("date_from");

                    Date promo_date_from = null;
                    if (prodDateFrom != null && !prodDateFrom.equals("null") && !prodDateFrom.isEmpty()) {
                        try {
                            promo_date_from = dbDateFormat.parse(prodDateFrom);
                        } catch (ParseException e) {
                            Utils.logE(e.getMessage());
                        }
                    }

                    String prodDateTo = jsonProduct.getString("date_to");

                    Date promo_date_to = null;
                    if (prodDateTo != null && !prodDateTo.equals("null") && !prodDateTo.isEmpty()) {
                        try {
                            promo_date_to = dbDateFormat.parse(prodDateTo);
                        } catch (ParseException e) {
                            Utils.logE(e.getMessage());
                        }
                    }

                    // The offer period is shown only when both dates parse and no availability
                    // text was found. Availability text takes that line otherwise.
                    if (promo_date_from != null && promo_date_to != null) {
                        if (myProdAvaliability.isEmpty()) {
                            tvProductOffersTime.setText(String.format(getString(R.string.data_oferty_lower), displayDateFormat.format(promo_date_from), displayDateFormat2.format(promo_date_to)));
                            tvProductOffersTime.setVisibility(View.VISIBLE);
                        }
                    }

                    if (!myProdAvaliability.isEmpty()) {
                        tvProductOffersTime.setText(myProdAvaliability);
                        tvProductOffersTime.setVisibility(View.VISIBLE);
                    }

                    if (!jsonProduct.isNull("recipes")) {

                        final LayoutInflater mInflater = LayoutInflater.from(mContext);

                        // Views inflated with a null parent lose the layout params from their XML,
                        // so each row gets full width and wrap height explicitly.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                        JSONArray recipes = jsonProduct.getJSONArray("recipes");

                        for (int i = 0; i < recipes.length(); i++) {

                            // Rows are appended to recipesTable without clearing it first. This
                            // relies on the one fetch per instance that downloadProduct enforces.
                            LinearLayout tr = new LinearLayout(mContext);
                            tr.setOrientation(LinearLayout.HORIZONTAL);

                            View mRowView = mInflater.inflate(R.layout.part_recipe_row, null);
                            mRowView.setLayoutParams(params);

                            ImageView img = (ImageView) mRowView.findViewById(R.id.image);
                            TextView tvName = (TextView) mRowView.findViewById(R.id.name);

                            JSONObject recipe = recipes.getJSONObject(i);

                            JSONArray images = recipe.getJSONArray("images");
                            String img_filename = "";

                            // Uses the first non-null image. With no images, img_filename stays
                            // empty and the loader gets an empty URL. "images" itself is required,
                            // and a missing one throws.
                            for (int j = 0; j < images.length(); j++) {
                                JSONObject image = images.getJSONObject(j);
                                if (image != null) {
                                    img_filename = cdn_base + image.getString("filename");
                                    break;
                                }
                            }

                            universalImageLoader.displayImage(img_filename, img);

                            if (!recipe.isNull("recipe_name")) {
                                tvName.setText(recipe.getString("recipe_name"));
                            }

                            String id = recipe.getString("id");

                            // The recipe id is kept as the view tag. goToRecipeOnClickHandler
                            // parses it back to an int.
                            img.setTag(id);
                            img.setOnClickListener(goToRecipeOnClickHandler);
                            tvName.setTag(id);
                            tvName.setOnClickListener(goToRecipeOnClickHandler);

                            tr.addView(mRowView);

                            recipesTable.addView(tr);
                        }

                        recipesMainLayout.setVisibility(View.VISIBLE);
                    }

                    if (!jsonProduct.isNull("certificates")) {

                        final LayoutInflater mInflater = LayoutInflater.from(mContext);

                        JSONArray certificatesArray = jsonProduct.getJSONArray("certificates");

                        for (int i = 0; i < certificatesArray.length(); i++) {

                            View mRowView = mInflater.inflate(R.layout.part_product_cert_row, null);

                            ImageView img = (ImageView) mRowView.findViewById(R.id.image);
                            TextView tvTitle = (TextView) mRowView.findViewById(R.id.title);
                            TextView tvDesc = (TextView) mRowView.findViewById(R.id.desc);

                            JSONObject certificate = certificatesArray.getJSONObject(i);
                            String img_url = "";
                            if (!certificate.isNull("certificate_icon")) {
                                // Rereads cdn_base from the response, which gives the same value
                                // as the local cdn_base.
                                img_url = jsonObject.getString("cdn_base") + certificate.getString("certificate_icon");
                                universalImageLoader.displayImage(img_url, img);
                            }

                            if (!certificate.isNull("certificate_name")) {
                                tvTitle.setText(certificate.getString("certificate_name"));
                            }
                            if (!certificate.isNull("certificate_description")) {
                                tvDesc.setText(certificate.getString("certificate_description"));
                            }

                            certificates.addView(mRowView);
                            // Visibility is set inside the loop, so an empty array leaves the
                            // section hidden.
                            certificates.setVisibility(View.VISIBLE);
                        }
                    }

                    if (!jsonProduct.isNull("video")) {

                        final LayoutInflater mInflater = LayoutInflater.from(mContext);

                        JSONArray videos = jsonProduct.getJSONArray("video");

                        for (int i = 0; i < videos.length(); i++) {

                            View mRowView = mInflater.inflate(R.layout.part_product_video_row, null);

                            ImageView img = (ImageView) mRowView.findViewById(R.id.image);
                            ImageButton imgPlay = (ImageButton) mRowView.findViewById(R.id.imagePlay);

                            JSONObject video = videos.getJSONObject(i);
                            String img_url = "";
                            if (!video.isNull("img_filename")) {
                                img_url = jsonObject.getString("cdn_base") + video.getString("img_filename");
                                universalImageLoader.displayImage(img_url, img);
                            }

                            // Only entries with a filename become clickable, and the filename is
                            // used directly as the URI to open.
                            if (!video.isNull("filename")) {

                                String filename = video.getString("filename");

                                VideoOnClickListener videoOnClickListener = new VideoOnClickListener(filename);

                                img.setOnClickListener(videoOnClickListener);
                                imgPlay.setOnClickListener(videoOnClickListener);
                            }

                            llVideos.addView(mRowView);
                            llVideos.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // finish does not end this method. The code below still runs, so a result of 0
                    // with a null product is still stored when it came from the network.
                    super.finish();
                    Utils.tosterLong(mContext.getString(R.string.error_brak_przepisu), mContext);
                }

                // Only responses with result 0 reach this point. Other results show an error
                // toast, are not stored, and leave the activity open.
                if (shouldWriteToDB) {
                    urlFetcher.addElement(mCurrentUrl, jsonObject.toString(), false);
                }
            } else {
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
        }
        // Runs after a JSONException too, so the spinner from getProduct never stays on for that
        // case.
        toggleProgressVisibility(false);
    }

    private View.OnClickListener goToRecipeOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tag that is not an integer makes parseInt throw a NumberFormatException here.
            int recipeId = Integer.parseInt(view.getTag().toString());
            goToRecipe(recipeId);
        }
    };

    /**
     * The promo price is used when above zero, otherwise the regular price. It is passed as Java's
     * double text, e.g. 3.5 -> "3.5" and 0 -> "0.0". The name is the upper-cased title.
     */
    public void goAddToShopList(View view) {
        int id = productId;
        String price = "";

        if (price_promo > 0) {
            price = price_promo + "";
        } else {
            price = this.price + "";
        }

        // The name comes from the title view, so it is the upper-cased product name once parsing
        // has set it.
        String name = tvProductTitle.getText().toString();

        handleAddingToShoppingList(id, price, name);

        // The button animation plays after the add call returns, whatever that call did.
        addProductBtn.startAnimation(AnimationUtils.loadAnimation(ProductActivity.this, R.anim.add_product_anim));
    }

    /**
     * Writes the product bitmap as a quality-90 JPEG to images/image.jpeg in the cache directory,
     * replacing any earlier one. It then shares that file through a FileProvider URI together with
     * the share text. The URI authority is the package name plus ".fileprovider", which must match
     * the provider declared for the app. An IOException is only logged, and no chooser opens.
     */
    public void goShare(View view) {
        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(cachePath + "/image.jpeg")) {
                bitmapToShare.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }

            // Rebuilds the same cache path that was just written, so the shared URI points at the
            // new JPEG.
            File imagePath = new File(getCacheDir(), "images");
            File newFile = new File(imagePath, "image.jpeg");
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);

            downloadProduct = false;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextToSend);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType("image/*");
            // Lets the receiving app read the content URI without needing storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.podziel_sie_B)));

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the recipe screen with the id under "com_param_recipeid" and slides it in from the
     * right.
     */
    private void goToRecipe(int id) {
        Intent intent = new Intent(ProductActivity.this, RecipeActivity.class);
        intent.putExtra("com_param_recipeid", id);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * Opens a video entry's filename as a URI with ACTION_VIEW. If starting that activity throws
     * for any reason, for example when no app handles the URI, the same string goes to
     * Utils.openWebURL instead.
     */
    public class VideoOnClickListener implements View.OnClickListener {

        String mVideoUrl;

        public VideoOnClickListener(String videoUrl) {
            mVideoUrl = videoUrl;
        }

        @Override
        public void onClick(View v) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrl)));
            } catch (Exception e) {
                Utils.openWebURL(mVideoUrl, mContext);
            }
        }
    }

}
