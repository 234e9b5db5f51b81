/*
 * Shared constants: intent extra keys, offer category ids, inter-component message and request
 * codes, and a Volley socket timeout.
 */
package pl.pririvik.base;

public class Config {

	public static final String COM_PARAM_RECIPEID = "com_param_recipeid";
	public static final String COM_PARAM_PRODUCTID = "com_param_productid";

	/**
	 * Negative ids mark the unread and 4U categories, so they cannot clash with non-negative ids
	 * such as NOWOSCI's 5.
	 */
	public static final int OFFERS_CATEGORY_UNREAD_ID  = -1;
	public static final int OFFERS_CATEGORY_4U_ID      = -2;
	public static final int OFFERS_CATEGORY_NOWOSCI_ID = 5;

	public static final int COM_PARAM_HIDE_PROGRESS               = 1005;
	public static final int COM_PARAM_SHOW_PROGRESS                = 1004;
	public static final int COM_PARAM_LOAD_OWN_OFFERS  = 1002;
	public static final int COM_PARAM_GOTO_LOGIN       = 1001;

	public static final String COM_PARAM_PRODUCT_LIST              = "product_list";
	public static final String COM_PARAM_ACTIVE_PRODUCT_OFFER_ID   = "com_param_active_product_offer_id";
	public static final String COM_PARAM_ACTIVE_OFFER_INDEX        = "com_param_active_offer_index";
	public static final String COM_PARAM_PRODUCT                   = "com_param_product";
	/**
	 * Package-private, so only classes in pl.pririvik.base can use it.
	 */
	static final int    COM_REQUEST_ADD_PRODUCTS_TO_LIST = 2004;

	/**
	 * 1000 * 60 = 60000 ms, one minute.
	 */
	public static final int VOLLEY_CUSTOM_SOCKET_TIMEOUT_MS = 1000 * 60;
}
