/*
 * Keeps the offers module's data in static lists shared by every screen that imports this class,
 * with two helpers: finding a category by its numeric id and checking whether an offer's end date
 * has passed.
 */
package pl.pririvik.offers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductListEntry;
import pl.pririvik.model.ProductOfferEntry;

/**
 * 
 * Klasa statyczna która trzyma kopię obiektów z całego modułu Ofert. Używana jest
 * do przechowywania np. OfferCategory, OfferCategory jest obiektem który zawiera w sobie
 * obiekty Offers.
 */
public class OffersData {
	/**
	 * Result codes passed to handlers such as OffersListFragment.handleProductsDownloaded, which
	 * uses the downloaded products only on STATUS_OK.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_ERROR = 500;

	/**
	 * Lista kategorii ofert (Oraz a niej obiekty ofert)
	 */
	public static ArrayList<OffersCategoryEntry> mOffersCategoryEntries = new ArrayList<OffersCategoryEntry>();

	/**
	 * Lista obiektów ProductListEntry
	 */	
	public static ArrayList<ProductListEntry> mPersonalisedOffers = new ArrayList<ProductListEntry>();
	
	public static ArrayList<String> mUnreadOffersIDs = new ArrayList<String>();
	public static ArrayList<String> mOffersToCheck = new ArrayList<String>();	
	public static ArrayList<ProductOfferEntry> mUnreadOffersToRemove = new ArrayList<ProductOfferEntry>();
	
	/**
	 * Parses id as an integer and returns the first category with that id, or null when none
	 * matches; a non-numeric id throws NumberFormatException.
	 */
	public static OffersCategoryEntry getCategoryOfferEntryForId(String id) {
		for (OffersCategoryEntry entry : mOffersCategoryEntries) {
			if (entry.id == Integer.valueOf(id))
				return entry;
		}
		return null;
	}
	
	public static boolean isOfferStillValid(String date) {
		// A missing date, the literal text "null" or an empty string means the offer has no end
		// and is always valid.
		if (date == null || date.equals("null") || date.isEmpty())
			return true;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Today is taken at midnight, so an end time at any hour of today still counts as valid;
		// text that does not parse counts as expired.
		final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
		
		Date today = cal.getTime();
		try {			
			Date valid_date = formatter.parse(date);
			if (today.before(valid_date) || today.equals(valid_date)) {
				return true;
			} else {
				return false;
			}
		   } catch (ParseException e) {
			   return false;
		   }
	}
}
