/*
 * Wraps one market-data record, filled either through setters or from a DOM element, and turns its
 * raw strings into display text. Most getters return a stored field when it is non-null and
 * otherwise read the first matching descendant of xmlNode through getValue; the price, bid and ask
 * getters that take a precision range also store the value they read, so later calls skip the DOM.
 * Numbers are parsed with US- or German-locale input formatters and printed with default-locale
 * output formatters, held in static fields that initFormatters builds once and every constructor
 * triggers. getFormattedValue maps a tag name to a FIELD_FORMAT code through
 * getFormatForDisplayField, and formatDisplayField dispatches that code to the matching
 * formatFieldAs method. The GCM constants classify items by search type, detail type and subtype,
 * and itemType, isProductType and the premium deposit checks compare factsheetCode against them.
 */
package com.calmefen.investment.xml;

import android.annotation.SuppressLint;

import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The lint suppression covers the SimpleDateFormat objects built below without a Locale. They
 * follow the device default locale, while the number input formatters fix the US and German
 * locales explicitly.
 */
@SuppressLint("SimpleDateFormat")
public class XMLItem
{
	protected static final String MODULE_TAG = "Module";

	public static final int OVERRIDE_PRECISION_NONE = -1;

	/**
	 * Search item types, detail types and search subtypes are separate numbering series whose
	 * values overlap. For example, 2 is both GCM_STOCK_DETAIL_TYPE and GCM_INDEX_SEARCH_ITEM_TYPE,
	 * so a factsheetCode has to be read against the series its creator took it from.
	 */
	public static final int GCM_NO_SEARCH_TYPE = -1;

	public static final int GCM_NO_DETAIL_TYPE = -1;

	public static final int GCM_STOCK_SEARCH_ITEM_TYPE = 1;
	public static final int GCM_STOCK_DETAIL_TYPE = 2;

	public static final int GCM_INDEX_SEARCH_ITEM_TYPE = 2;
	public static final int GCM_INDEX_DETAIL_TYPE = 1;

	public static final int GCM_FUTURE_SEARCH_ITEM_TYPE = 3;
	public static final int GCM_FUTURE_DETAIL_TYPE = 5;

	public static final int GCM_OPTION_SEARCH_ITEM_TYPE = 7;
	public static final int GCM_OPTION_DETAIL_TYPE = 20;

	public static final int GCM_INTEREST_RATE_SEARCH_ITEM_TYPE = 6;
	public static final int GCM_INTEREST_RATE_DETAIL_TYPE = 15;

	public static final int GCM_BOND_SEARCH_ITEM_TYPE = 9;
	public static final int GCM_BOND_DETAIL_TYPE = 6;

	public static final int GCM_REVERSE_CONVERT_DETAIL_TYPE = 9;

	public static final int GCM_STRUCT_PROD_SEARCH_ITEM_TYPE = 10;
	public static final int GCM_STRUCT_BOND_DETAIL_TYPE = 7;

	public static final int GCM_CERTIFICATE_SEARCH_ITEM_TYPE = 15;
	public static final int GCM_INDEX_CERT_DETAIL_TYPE = 11;
	public static final int GCM_BONUS_CERT_DETAIL_TYPE = 8;
	public static final int GCM_DISCOUNT_CERT_DETAIL_TYPE = 10;
	public static final int GCM_TURBO_CERT_DETAIL_TYPE = 16;
	public static final int GCM_TWIN_WIN_CERT_DETAIL_TYPE = 12;
	public static final int GCM_FACTOR_CERT_DETAIL_TYPE = 27;

	public static final int GCM_WARRANT_SEARCH_ITEM_TYPE = 11;
	public static final int GCM_WARRANT_DETAIL_TYPE = 14;

	public static final int GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE = 13;

	public static final int GCM_COMMODITIES_SEARCH_ITEM_TYPE = 4;
	public static final int GCM_COMMODITY_SPOT_DETAIL_TYPE = 4;

	public static final int GCM_FUND_SEARCH_ITEM_TYPE = 8;
	public static final int GCM_FUND_DETAIL_TYPE = 17;

	/**
	 * This shares the value 10 with GCM_STRUCT_PROD_SEARCH_ITEM_TYPE. Every check on code 10 in
	 * this class therefore answers the same way for both kinds of item.
	 */
	public static final int GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE = 10;
	public static final int GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE = 23;
	public static final int GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE = 24;
	public static final int GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE = 25;

	public static final int GCM_CURRENCY_SEARCH_ITEM_TYPE = 5;
    public static final int GCM_CS_CURRENCY_SEARCH_ITEM_TYPE = 16;
	public static final int GCM_CURRENCY_DETAIL_TYPE = 3;

	public static final int GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE = 12;
	public static final int GCM_ALTERNATIVE_INVESTMENT_DETAIL_TYPE = 22;

	public static final int GCM_INTEREST_RATE_CAP_DETAIL_TYPE = 21;
	public static final int GCM_OTHER_DETAIL_TYPE = 13;
	public static final int GCM_BEST_GARANT_DETAIL_TYPE = 18;
	public static final int GCM_GUARANTEE_PROD_DETAIL_TYPE = 19;
	public static final int GCM_GOLDEN_DEPOSIT_DETAIL_TYPE = 26;
	public static final int GCM_EXPRESS_BOND_DETAIL_TYPE = 28;

	/**
	 * isPremiumDepositTypeOrSubtype compares these subtype codes directly with factsheetCode. The
	 * codes 14 to 17 it uses also occur among the search item types.
	 */
	public static final int GCM_BEST_GARANT_SEARCH_SUBTYPE = 1;
	public static final int GCM_STRUCT_BOND_SEARCH_SUBTYPE = -1;
	public static final int GCM_BONUS_CERT_SEARCH_SUBTYPE = 3;
	public static final int GCM_TWIN_WIN_CERT_SEARCH_SUBTYPE = -3;
	public static final int GCM_REVERSE_CONVERT_SEARCH_SUBTYPE = 4;
	public static final int GCM_DISCOUNT_CERT_SEARCH_SUBTYPE = 5;
	public static final int GCM_INDEX_CERT_SEARCH_SUBTYPE = 7;
	public static final int GCM_TURBO_CERT_SEARCH_SUBTYPE = 9;
	public static final int GCM_FACTOR_CERT_SEARCH_SUBTYPE = 18;
	public static final int GCM_OTHER_SEARCH_SUBTYPE = 11;
	public static final int GCM_GUARANTEE_PROD_SEARCH_SUBTYPE = 2;
	public static final int GCM_REVERSE_CONVERT_BOND_SEARCH_SUBTYPE = 99;
	public static final int GCM_PREMIUM_DEPOSIT_FX_SEARCH_SUBTYPE = 14;
	public static final int GCM_PREMIUM_DEPOSIT_EQUITY_SEARCH_SUBTYPE = 15;
	public static final int GCM_PREMIUM_DEPOSIT_OTHER_SEARCH_SUBTYPE = 16;
	public static final int GCM_GOLDEN_DEPOSIT_SEARCH_SUBTYPE = 17;
	public static final int GCM_EXPRESS_BOND_SEARCH_SUBTYPE = 19;

	/**
	 * These tag names are handed to getValue and getDisplayName, which match them against
	 * descendants of xmlNode. The hyphenated and str_ prefixed names must match the feed exactly,
	 * and getFormatForDisplayField chooses a format by the same strings.
	 */
	protected static final String NODE_ID = "id";
	protected static final String NODE_ID_NOTATION = "id_notation";
	protected static final String NODE_ISIN = "isin";
	protected static final String NODE_NAME = "name";
	protected static final String NODE_DISPLAY_COUNTRY = "display_country";
	protected static final String NODE_CURRENCY = "currency";
	protected static final String NODE_GEN_CURRENCY = "gen_currency";
	protected static final String NODE_UNDERLYING = "underlying";
	protected static final String NODE_UNDERLYINGS = "underlyings";
	protected static final String NODE_UNDERLYINGS_BON = "bon_name_underlying";
	protected static final String NODE_BARRIER = "barrier";
	protected static final String NODE_STRIKE = "strike";
	protected static final String NODE_CAP = "cap";
	protected static final String NODE_LEVERAGE = "leverage";
	protected static final String NODE_MATURITY = "maturity";
	protected static final String NODE_TIMESTAMP = "datetime";
	protected static final String NODE_PRICE = "currentprice";
	protected static final String NODE_MID = "currentmid";
	protected static final String NODE_BID = "bid";
	protected static final String NODE_ASK = "ask";
	protected static final String NODE_ABS_DIFF = "gen_diff";
	protected static final String NODE_PERCENT_DIFF = "pchange";
	protected static final String NODE_PERF_1_YR = "perf_1y";
	protected static final String NODE_UNDERLYING_PRICE = "str_price-underlying";
	protected static final String NODE_UNDERLYING_PRICE_DATETIME = "str_underlying-price-datetime";
	protected static final String NODE_REDEMPTION = "redemption";
	protected static final String NODE_STEP_UP = "step-up";

	protected static final String NODE_BONUS_LEVEL = "bonus-level";

	protected static final String NODE_CURRENCY_UNIT = "currency_unit";
	protected static final String NODE_CURRENCY_BO = "currency_bo";
	protected static final String NODE_CURRENCY_PRICE_TO = "price_to";
	protected static final String NODE_OMEGA = "omega";
	protected static final String NODE_IMPL_VOLA = "impl-vola";
	protected static final String NODE_SIDEWARD_YIELD_PCT_PA = "sideward-yield-pct-pa";

	protected static final String NODE_BARRIER_DISTANCE_PCT = "barrier-distance-pct";

	protected static final String NODE_DISCOUNT_PCT = "discount-pct";
	protected static final String NODE_BONUS_YIELD_PCT_PA = "bonus-yield-pct-pa";
	protected static final String NODE_SPREAD_PCT = "spread-pct";

	protected static final String NODE_LATEST_COUPON = "latestcoupon";
	protected static final String NODE_MIN_COUPON = "mincoupon";
	protected static final String NODE_COUPON = "coupon";
	protected static final String NODE_YTM = "ytm";

	protected static final String NODE_DATE_REPORTING = "date_reporting";
	protected static final String NODE_BASEINTERESTRATE_CURRENT = "baseinterestrate-current";
	protected static final String NODE_BONUS_TYPE = "bonus-subtype";
	protected static final String NODE_MIN_YIELD = "minyield";
	protected static final String NODE_UPPER_RATE = "upperrate";

	protected static final String NODE_COUPONSTYLE = "couponstyle";
	protected static final String NODE_CAPITAL_GUARANTEE = "capitalguarantee";

	protected static final String NODE_FACTOR = "factor";
	protected static final String NODE_LONG_SHORT = "long-short";

	protected static final String NODE_TYPE = "type";

	/**
	 * getDisplayName reads this attribute for the label shown next to a value. It has the same
	 * text as NODE_NAME but is looked up as an attribute, not as an element.
	 */
	protected static final String ATTRIBUTE_DISPLAY = "name";

	/**
	 * getFormatForDisplayField returns these codes and formatDisplayField switches on them. They
	 * are only compared for equality, so only their distinctness matters.
	 */
	protected static final int FIELD_FORMAT_FLOAT4 = 1;
	protected static final int FIELD_FORMAT_FLOAT2 = 2;
	protected static final int FIELD_FORMAT_NUM_PERCENT_4 = 3;
	protected static final int FIELD_FORMAT_NUM_PERCENT_2 = 4;
	protected static final int FIELD_FORMAT_NUM_UNSIGNED_PERCENT_4 = 5;
	protected static final int FIELD_FORMAT_NUM_UNSIGNED_PERCENT_2 = 6;
	protected static final int FIELD_FORMAT_INT = 7;
	protected static final int FIELD_FORMAT_YESNO = 8;
	protected static final int FIELD_FORMAT_YESNODATETIME = 9;
	protected static final int FIELD_FORMAT_DATETIME = 10;
	protected static final int FIELD_FORMAT_STRING = 11;
	protected static final int FIELD_FORMAT_DATETIMESTAMP = 12;
	protected static final int FIELD_FORMAT_NUM_UNSIGNED_PERCENT_3 = 13;
	protected static final int FIELD_FORMAT_FLOAT3 = 14;
	protected static final int FIELD_FORMAT_MONEYNESS = 15;
	protected static final int FIELD_FORMAT_REDEMPTION = 16;
	protected static final int FIELD_FORMAT_STEP_UP = 17;
	protected static final int FIELD_FORMAT_STRIKE = 18;
	protected static final int FIELD_FORMAT_MARKET_CAP = 19;
	protected static final int FIELD_FORMAT_NUM_UNSIGNED_PERCENT_100_2 = 20;
	protected static final int FIELD_FORMAT_BONUS_TYPE = 21;
	protected static final int FIELD_FORMAT_FUND_DURATION = 22;
	protected static final int FIELD_FORMAT_FUND_INVESTOR_TOLERANCE = 23;
	protected static final int FIELD_FORMAT_MINIMUM_YIELD = 24;
	protected static final int FIELD_FORMAT_FLOAT7 = 25;

	protected static final int FIELD_FORMAT_NUM_PERCENT_100_2 = 30;
	protected static final int FIELD_FORMAT_NUM_PERCENT_2_NOPLUS = 40;
	protected static final int FIELD_FORMAT_NUM_PERCENT_3 = 41;

	/**
	 * The input parsers use Locale.US, where a dot is the decimal separator and a comma groups
	 * thousands. This is why the price getters turn commas into dots before parsing.
	 */
	protected static NumberFormat inPriceFormatter = null;
	protected static NumberFormat inPriceFormatter2 = null;
	/**
	 * The output price formatters use the default locale, each with a fixed fraction digit count.
	 * formatPrice(double, int) picks one of them by precision, from 2 to 7.
	 */
	protected static NumberFormat outPriceFormatter2 = null;
	protected static NumberFormat outPriceFormatter3 = null;
	protected static NumberFormat outPriceFormatter4 = null;
	protected static NumberFormat outPriceFormatter5 = null;
	protected static NumberFormat outPriceFormatter6 = null;
	protected static NumberFormat outPriceFormatter7 = null;
	protected static NumberFormat inPercentFormatter = null;
	protected static NumberFormat outPercentFormatter = null;
	/**
	 * Each percent helper rewrites this formatter's fraction digits just before formatting.
	 * Because it is a shared static, no caller can rely on the setting a previous call left
	 * behind.
	 */
	protected static NumberFormat outPercentFormatter2 = null;

	/**
	 * The output date pattern is chosen once in initFormatters from the build and language checks.
	 * These formatters keep the default time zone, so input times parsed as UTC are shown in
	 * device local time.
	 */
	protected static SimpleDateFormat outDateFormatter = null;
	protected static SimpleDateFormat outDateFormatter2 = null;
	/**
	 * The input date parsers are all set to UTC. The date getters try them in a fixed order and
	 * use the first one that parses.
	 */
	protected static SimpleDateFormat inDateFormatter = null;
	protected static SimpleDateFormat inDateFormatter2 = null;
	protected static SimpleDateFormat inDateFormatter3 = null;
	protected static SimpleDateFormat inDateFormatter4 = null;
	protected static SimpleDateFormat inDateFormatter5 = null;

	protected static NumberFormat outIntFormatter = null;

	/**
	 * Raised at the end of initFormatters. Once it is true, later calls return at once, so every
	 * formatter keeps the configuration from its first build.
	 */
	protected static boolean formattersInitialized = false;
	/**
	 * getValue and getDisplayName cast this to Element, so any node set here must be a DOM
	 * Element. Null means the item has no node, and the node-reading getters then return null or a
	 * placeholder.
	 */
	protected Node xmlNode = null;
	/**
	 * For these fields a non-null value takes precedence over the node. Null means the getter
	 * reads the matching element from xmlNode on each call.
	 */
	protected String idNotation = null;
	protected String itemID = null;
	protected String ISIN = null;
	protected String name = null;
	protected String itemType = null;
	protected String itemSubtype = null;
	protected String price = null;
	protected String bid = null;
	protected String bidTitle = null;
	protected String ask = null;
	protected String askTitle = null;
	protected String diff = null;
	protected String absDiff = null;
	protected String timestamp = null;
	protected String symbol = null;
	protected String displayCountry = null;
	protected String currencyUnit = null;
	/**
	 * isMetal also caches a positive answer found by isErsteMetal.
	 */
	protected boolean isFixing = false;
	protected boolean isMetal = false;

	/**
	 * Holds whichever GCM code the creator passed in, with -1 as the default. itemType returns it,
	 * and both price formatting and field formatting choose digit counts by it.
	 */
	protected int factsheetCode = -1;
	/**
	 * Only setMinYield and setUpperRate fill these. The getters format node values without storing
	 * them, and isPremiumDepositTypeOrSubtype requires both fields to be non-null.
	 */
	protected String minYield = null;
	protected String upperRate = null;
	protected String itemTypeName = null;

	/**
	 * Builds each static formatter that is still null, then sets formattersInitialized. Every
	 * constructor calls it, so getters never meet a null formatter. The output date patterns are
	 * day-first only when EBUtils reports the CZ build and the language code "cs"; otherwise they
	 * are year-first.
	 */
	public static void initFormatters()
	{
		if (formattersInitialized != true)
		{
			if (inPriceFormatter == null)
				inPriceFormatter = NumberFormat.getInstance(Locale.US);

			if (inPriceFormatter2 == null)
			{
				inPriceFormatter2 = NumberFormat.getInstance(Locale.GERMAN);
			}

			if (outPriceFormatter2 == null)
			{
				outPriceFormatter2 = NumberFormat.getInstance();
				outPriceFormatter2.setMinimumFractionDigits(2);
				outPriceFormatter2.setMaximumFractionDigits(2);
				// HALF_UP replaces the NumberFormat default of HALF_EVEN, so 0.125 prints as 0.13
				// rather than 0.12.
				outPriceFormatter2.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPriceFormatter3 == null)
			{
				outPriceFormatter3 = NumberFormat.getInstance();
				outPriceFormatter3.setMinimumFractionDigits(3);
				outPriceFormatter3.setMaximumFractionDigits(3);
				outPriceFormatter3.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPriceFormatter4 == null)
			{
				outPriceFormatter4 = NumberFormat.getInstance();
				outPriceFormatter4.setMinimumFractionDigits(4);
				outPriceFormatter4.setMaximumFractionDigits(4);
				outPriceFormatter4.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPriceFormatter5 == null)
			{
				outPriceFormatter5 = NumberFormat.getInstance();
				outPriceFormatter5.setMinimumFractionDigits(5);
				outPriceFormatter5.setMaximumFractionDigits(5);
				outPriceFormatter5.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPriceFormatter6 == null)
			{
				outPriceFormatter6 = NumberFormat.getInstance();
				outPriceFormatter6.setMinimumFractionDigits(6);
				outPriceFormatter6.setMaximumFractionDigits(6);
				outPriceFormatter6.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPriceFormatter7 == null)
			{
				outPriceFormatter7 = NumberFormat.getInstance();
				outPriceFormatter7.setMinimumFractionDigits(7);
				// No rounding mode is set here, so seven-digit output keeps the NumberFormat
				// default of HALF_EVEN.
				outPriceFormatter7.setMaximumFractionDigits(7);
			}

			if (inPercentFormatter == null)
				inPercentFormatter = NumberFormat.getInstance(Locale.US);

			if (outPercentFormatter == null)
			{
				outPercentFormatter = NumberFormat.getInstance();
				outPercentFormatter.setMinimumFractionDigits(2);
				outPercentFormatter.setMaximumFractionDigits(2);
				outPercentFormatter.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outPercentFormatter2 == null)
			{
				outPercentFormatter2 = NumberFormat.getInstance();
				outPercentFormatter2.setMinimumFractionDigits(2);
				outPercentFormatter2.setMaximumFractionDigits(2);
				outPercentFormatter2.setRoundingMode(RoundingMode.HALF_UP);
			}

			if (outDateFormatter == null)
			{
				// The open-end check in formatFieldAsDatetime matches both the day-first and the
				// year-first output forms this choice can produce.
				if(EBUtils.isBuildVersionCZ() && EBUtils.getLanguage().equals("cs"))
				{
					outDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				}
				else
				{
					outDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				}
			}

			if (outDateFormatter2 == null)
			{
				if(EBUtils.isBuildVersionCZ() && EBUtils.getLanguage().equals("cs"))
				{
					outDateFormatter2 = new SimpleDateFormat("dd.MM.yyyy");

				}
				else
				{
					outDateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
				}
			}

			
			if (inDateFormatter == null)
			{
				// The 'Z' is a quoted literal, not a zone pattern. The zone therefore comes only
				// from setTimeZone(UTC).
				inDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				inDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			if (inDateFormatter2 == null)
			{
				inDateFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				inDateFormatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			if (inDateFormatter3 == null)
			{
				// This pattern accepts only the literal fraction ".000" before the Z, not
				// arbitrary milliseconds.
				inDateFormatter3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
				inDateFormatter3.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			if (inDateFormatter4 == null)
			{
				// Date-only values parse to midnight UTC and are then printed in the device time
				// zone.
				inDateFormatter4 = new SimpleDateFormat("yyyy-MM-dd");
				inDateFormatter4.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			if (inDateFormatter5 == null)
			{
				inDateFormatter5 = new SimpleDateFormat("dd.MM.yyyy");
				inDateFormatter5.setTimeZone(TimeZone.getTimeZone("UTC"));
			}

			if (outIntFormatter == null)
			{
				// With zero fraction digits, formatFieldAsInt rounds to a whole number using the
				// default HALF_EVEN mode, so 2.5 prints as 2 and 12.7 as 13, with default-locale
				// grouping.
				outIntFormatter = NumberFormat.getInstance();
				outIntFormatter.setMinimumFractionDigits(0);
				outIntFormatter.setMaximumFractionDigits(0);
			}

			formattersInitialized = true;
		}
	}

	/**
	 * Builds an item without a node for a known notation and type code. Through the six-argument
	 * constructor, ISIN, name, price, diff and timestamp start as "-". The plain getters return
	 * that as is, and the price getters turn it into "-" after their parses fail.
	 */
	public XMLItem(String idn, int tp, boolean isF, boolean isM)
	{
		this("-", "-", "-", "-", "-", "-");
		idNotation = idn;
		factsheetCode = tp;
		isFixing = isF;
		isMetal = isM;
	}

	/**
	 * Same as the four-argument form except that isFixing keeps its default of false.
	 */
	public XMLItem(String idn, int tp)
	{
		this("-", "-", "-", "-", "-", "-");
		idNotation = idn;
		factsheetCode = tp;
		isMetal = false;
	}

	/**
	 * Every text field starts as the "-" placeholder, the type code is -1 and there is no node.
	 */
	public XMLItem()
	{
		this("-", "-", "-", "-", "-", "-");
	}

	/**
	 * These values are non-null, so a node attached later with setXMLNode is not read for ISIN,
	 * notation, name, price, diff or timestamp.
	 */
	public XMLItem(String isin, String idNotationValue, String nameValue, String priceValue, String diffValue, String timestampValue)
	{
		initFormatters();
		ISIN = isin;
		idNotation = idNotationValue;
		name = nameValue;
		price = priceValue;
		diff = diffValue;
		timestamp = timestampValue;
		isMetal = false;
	}

	/**
	 * A node-backed item keeps all value fields null, so each getter reads from the node.
	 * factsheetCode stays -1 until setItemType is called.
	 */
	public XMLItem(Node node)
	{
		initFormatters();
		xmlNode = node;
	}

	public void setIsErsteFixing(boolean ef)
	{
		isFixing = ef;
	}

	public boolean isErsteFixing()
	{
		return isFixing;
	}

	public void setIsErsteMetal(boolean em)
	{
		isMetal = em;
	}

	/**
	 * Returns true at once when the flag is already set. Otherwise it compares itemTypeName,
	 * ignoring case, with the metals indicator resource string or a second fixed title, and caches
	 * true on a match. A null type name gives false without caching, so a later setItemTypeName
	 * can still turn the answer to true.
	 */
	public boolean isErsteMetal()
	{
		if (isMetal == false)
		{
			String metalTitle = getItemTypeName();

			if(metalTitle == null)
				return false;

			EBUtils.getStringFromResource(R.string.currencies_metals_indicator);

			if (metalTitle.equalsIgnoreCase(EBUtils.getStringFromResource(R.string.currencies_metals_indicator)) || metalTitle.equalsIgnoreCase("Erste Group Coins & Precious Metals"))
			{
				isMetal = true;
			}
		}

		return isMetal;
	}

	public void setXMLNode(Node node)
	{
		xmlNode = node;
	}

	public boolean hasXMLNode()
	{
		return (xmlNode != null);
	}

    /**
     * Returns null without a node and "" when no descendant has the tag. Otherwise it returns the
     * node values of the first match's direct children, joined in order.
     */
    public String getValue(String elName)
    {
        String s;

        if (xmlNode == null)
            s = null;
        else
        {
            Element e;
            // getElementsByTagName searches every descendant in document order. A tag that also
            // occurs nested under another element matches whichever occurrence comes first.
            NodeList nl = ((Element) xmlNode).getElementsByTagName(elName);
            if ((nl != null) && (nl.getLength() > 0))
            {
                e = (Element) nl.item(0);
                nl = e.getChildNodes();

                if (nl == null)
                    s = "";
                else
                {
                    s = "";
                    // Joining every child keeps text that the parser split across several text or
                    // CDATA nodes.
                    for (int i = 0; i < nl.getLength(); i++)
                    {
                        Node child = nl.item(i);

                        if (child != null)
                            s += child.getNodeValue();
                    }
                }
            }
            else
                s = "";
        }

        return s;
    }

    /**
     * Reads one element and formats it by its tag name. The current base interest rate is read
     * from the element with the "-rate" suffix but formatted under the original name, which
     * selects FIELD_FORMAT_STRIKE: "0.0325" is scaled to 3.25 and prints as "+3.250%" in a US
     * locale.
     */
    public String getFormattedValue(String elName)
    {
        String ret = getValue(elName);

        if (elName.equals(NODE_BASEINTERESTRATE_CURRENT))
            ret = getValue(NODE_BASEINTERESTRATE_CURRENT +"-rate");

        // formatDisplayField calls equals on the value, so this method needs a node; without one,
        // getValue returns null.
        return formatDisplayField(ret, elName);
    }

	/**
	 * The label is the "name" attribute of the element's first child when that child is an
	 * element. A text first child fails the cast, and the attribute is then read from the element
	 * itself, as it is when the element has no child.
	 */
	public String getDisplayName(String elName)
	{
		String s;

		// Like getValue, this gives null without a node and "" when no element matches. DOM
		// getAttribute also gives "" when the attribute is absent.
		if (xmlNode == null)
			s = null;
		else
		{
			Element e;
			NodeList nl = ((Element) xmlNode).getElementsByTagName(elName);
			if ((nl != null) && (nl.getLength() > 0))
			{
				e = (Element) nl.item(0);
				Node firstChild = e.getFirstChild();
				// An element with no children falls back to reading the attribute from itself.
				if (firstChild == null)
					firstChild = e;

				try
				{
					s = ((Element) firstChild).getAttribute(ATTRIBUTE_DISPLAY);
				}
				catch (ClassCastException ex)
				{
					s = e.getAttribute(ATTRIBUTE_DISPLAY);
				}
			}
			else
				s = "";
		}

		return s;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	/**
	 * An ID set through setItemID wins. Otherwise the "id" element is read again on every call,
	 * without caching, and the sibling getters below follow the same pattern.
	 */
	public String getID()
	{
		return (itemID != null) ? itemID : getValue(NODE_ID);
	}

	public String getName()
	{
		return (name != null) ? name : getValue(NODE_NAME);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDisplayCountry()
	{
		return (displayCountry != null) ? displayCountry : getValue(NODE_DISPLAY_COUNTRY);
	}

	public void setDisplayCountry(String inDisplayCountry)
	{
		displayCountry = inDisplayCountry;
	}

	public void setCurrencyUnit(String inCurrencyUnit)
	{
		currencyUnit = inCurrencyUnit;
	}

	public String getISIN()
	{
		return (ISIN != null) ? ISIN : getValue(NODE_ISIN);
	}

	public void setISIN(String isin)
	{
		ISIN = isin;
	}

	public String getIDNotation()
	{
		return (idNotation != null) ? idNotation : getValue(NODE_ID_NOTATION);
	}

	public void setIdNotation(String notation)
	{
		idNotation = notation;
	}

	public String getNameDisplay()
	{
		return getDisplayName(NODE_NAME);
	}

	/**
	 * Fixed-digit variant used for absolute differences. It prints five digits for codes 5 and 6
	 * and four for every other code, so 0.123456 prints as 0.12346 or 0.1235.
	 */
	private String formatPrice(double number)
	{
		if (itemType() == GCM_CURRENCY_SEARCH_ITEM_TYPE || itemType() == GCM_INTEREST_RATE_SEARCH_ITEM_TYPE)
			return outPriceFormatter5.format(number);

		return outPriceFormatter4.format(number);
	}

    /**
     * Picks the fraction digit count from the digits the source string carries, after stripping
     * trailing zeros, and clamps it to the range from minPrecision to maxPrecision.
     */
    protected String formatPrice(double number, String numString, int minPrecision, int maxPrecision)
    {
        String[] numParts = numString.replace(",", ".").split("\\.");

        String s;

        if (numParts.length > 1)
        {
            // With min 2 and max 4: "12.3400" leaves "34", two digits, so it prints 12.34.
            // "1.234567" has six digits, clamped to four, so it prints 1.2346. "5" has no fraction
            // part and takes the minimum, printing 5.00.
            String after = numParts[1].replaceAll("0+$", "");

            if (after.length() >= minPrecision)
            {
                if (after.length() <= maxPrecision)
                    s = formatPrice(number, after.length());
                else
                    s = formatPrice(number, maxPrecision);
            }
            else
                s = formatPrice(number, minPrecision);
        }
        else if (numParts.length == 1)
            s = formatPrice(number, minPrecision);
        else
            s = formatPrice(number, maxPrecision);

        return s;
    }

	/**
	 * Precisions 2 to 7 use the prebuilt formatters. Any other value, such as 0, 1 or 8, builds a
	 * new default-locale formatter with default rounding on each call.
	 */
	private String formatPrice(double number, int precision)
	{
		String s;

		if (precision == 2)
			s = outPriceFormatter2.format(number);
		else if (precision == 3)
			s = outPriceFormatter3.format(number);
		else if (precision == 4)
			s = outPriceFormatter4.format(number);
		else if (precision == 5)
			s = outPriceFormatter5.format(number);
		else if (precision == 6)
			s = outPriceFormatter6.format(number);
		else if (precision == 7)
			s = outPriceFormatter7.format(number);
		else
        {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(precision);
            nf.setMaximumFractionDigits(precision);
            s = nf.format(number);
        }

		return s;
	}

	/**
	 * Prints the price with two to four fraction digits, following the digits present in the
	 * source.
	 */
	public String getPrice()
	{
        return getPrice(2, 4);
	}

    /**
     * On the lazy path, a node-backed item copies the "currentprice" element into price and
     * recurses once. getValue returns "" rather than null for a missing element, so the recursion
     * always ends, and an empty value prints as "-". With neither a stored price nor a node, the
     * result is "".
     */
    public String getPrice(int minPrecision, int maxPrecision)
    {
        String s = "";

        if (price != null)
        {
            // Turning commas into dots lets "12,5" parse as 12.5; the US parser alone would read
            // it as 125. NumberFormat.parse(String) reads the longest leading number and ignores
            // any trailing text.
            s = price.replace(",", ".");

            try
            {
                Number n = inPriceFormatter.parse(s);
                s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
            }
            catch (ParseException ex)
            {
                // The retry parses the stored price as it was, commas included. If that also
                // fails, the result is "-".
                if (price != null)
                    s = price;
                else
                    s = getValue(NODE_MID);

                try
                {
                    Number n = inPriceFormatter.parse(s);
                    s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
                }
                catch (ParseException ex2)
                {
                    s = "-";
                }
            }
        }
        else if (xmlNode != null)
        {
            price = getValue(NODE_PRICE);
            s = getPrice(minPrecision, maxPrecision);
        }

        return s;
    }

	/**
	 * Unlike the range form, this does not store a node value. With a node and no stored price, it
	 * returns the raw element text unformatted.
	 */
	public String getPrice(int precision)
	{
		String s = "";
		if (price != null)
		{
			s = price.replace(",", ".");

			try
			{
				Number n = inPriceFormatter.parse(s);
				s = formatPrice(n.doubleValue(), precision);
			}
			catch (ParseException ex)
			{
				if (price != null)
					s = price;
				else
					s = getValue(NODE_MID);

				try
				{
					Number n = inPriceFormatter.parse(s);
					s = formatPrice(n.doubleValue(), precision);
				}
				catch (ParseException ex2)
				{
					s = "-";
				}
			}
		}
		else if (xmlNode != null)
		{
			s = getValue(NODE_PRICE);
		}

		return s;
	}

	public void setPrice(String priceValue)
	{
		price = priceValue;
	}

	public String getPriceDisplay()
	{
		return getDisplayName(NODE_PRICE);
	}

	public String getAsk()
	{
        return getAsk(2, 4);
	}

    /**
     * Uses the same lazy copy and single recursion as getPrice(int, int), here for the "ask"
     * element.
     */
    public String getAsk(int minPrecision, int maxPrecision)
    {
        String s = "";
        if (ask != null)
        {
            s = ask.replace(",", ".");

            try
            {
                Number n = inPriceFormatter.parse(s);
                s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
            }
            catch (ParseException ex)
            {
                // The second attempt parses the comma-normalised string with the German-locale
                // formatter before giving "-".
                try
                {
                    Number n = inPriceFormatter2.parse(s);
                    s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
                }
                catch (ParseException ex2)
                {
                    s = "-";
                }
            }
        }
        else if (xmlNode != null)
        {
            ask = getValue(NODE_ASK);
            s = getAsk(minPrecision, maxPrecision);
        }

        return s;
    }

	/**
	 * Like getPrice(int), this returns the raw node text when no ask is stored.
	 */
	public String getAsk(int precision)
	{
		String s = "";
		if (ask != null)
		{
			s = ask.replace(",", ".");

			try
			{
				Number n = inPriceFormatter.parse(s);
				s = formatPrice(n.doubleValue(), precision);
			}
			catch (ParseException ex)
			{


				try
				{
					Number n = inPriceFormatter2.parse(s);
					s = formatPrice(n.doubleValue(), precision);
				}
				catch (ParseException ex2)
				{
					s = "-";
				}
			}
		}
		else if (xmlNode != null)
		{
			s = getValue(NODE_ASK);
		}

		return s;
	}

	/**
	 * Formats minYield, or else the "minyield" element, as a two-digit percentage that keeps zero
	 * and negative values, then appends " p.a." unless the result is "-". For example, "3.5"
	 * becomes "3.50% p.a.". With neither source, s stays "" and the suffix is still appended.
	 */
	public String getMinYield()
	{
		String s = "";
		if (minYield != null)
		{
			s = formatFieldAsPositivePercentAllowZero(minYield,2);
		}
		else if (xmlNode != null)
		{
			s = formatFieldAsPositivePercentAllowZero(getValue(NODE_MIN_YIELD),2);
		}

		if (!s.equals("-"))
			s += " p.a.";

		return s;
	}

	public void setMinYield(String my)
	{
		minYield = my;
	}

	/**
	 * Works like getMinYield, but for upperRate and the "upperrate" element.
	 */
	public String getUpperRate()
	{
		String s = "";
		if (upperRate != null)
		{
			s = formatFieldAsPositivePercentAllowZero(upperRate,2);
		}
		else if (xmlNode != null)
		{
			s = formatFieldAsPositivePercentAllowZero(getValue(NODE_UPPER_RATE),2);
		}

		if (!s.equals("-"))
			s += " p.a.";

		return s;
	}

	public void setUpperRate(String rate)
	{
		upperRate = rate;
	}

	public void setItemTypeName(String typeName)
	{
		itemTypeName = typeName;
	}

	public String getItemTypeName()
	{
		return itemTypeName;
	}

	public void setAsk(String askValue)
	{
		ask = askValue;
	}

	public void setAskName(String an)
	{
		askTitle = an;
	}

	/**
	 * A title set through setAskName takes precedence over the node's label attribute;
	 * getBidDisplay does the same with bidTitle.
	 */
	public String getAskDisplay()
	{
		if (askTitle != null)
			return askTitle;
		else
			return getDisplayName(NODE_ASK);
	}

	public String getBid()
	{
        return getBid(2, 4);
	}

	/**
	 * Mirrors getAsk(int, int) for the "bid" element, with the same lazy copy and German-locale
	 * fallback.
	 */
	public String getBid(int minPrecision, int maxPrecision)
	{
		String s = "";
		if (bid != null)
		{
			s = bid.replace(",", ".");

			try
			{
				Number n = inPriceFormatter.parse(s);
				s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
			}
			catch (ParseException ex)
			{
				try
				{
					Number n = inPriceFormatter2.parse(s);
					s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
				}
				catch (ParseException ex2)
				{
					s = "-";
				}
			}
		}
		else if (xmlNode != null)
		{
			bid = getValue(NODE_BID);
			s = getBid(minPrecision, maxPrecision);
		}

		return s;
	}
	
	/**
	 * Mirrors getAsk(int) for the bid, returning raw node text when no bid is stored.
	 */
	public String getBid(int precision)
	{
		String s = "";
		if (bid != null)
		{
			s = bid.replace(",", ".");

			try
			{
				Number n = inPriceFormatter.parse(s);
				s = formatPrice(n.doubleValue(), precision);
			}
			catch (ParseException ex)
			{
				try
				{
					Number n = inPriceFormatter2.parse(s);
					s = formatPrice(n.doubleValue(), precision);
				}
				catch (ParseException ex2)
				{
					s = "-";
				}
			}
		}
		else if (xmlNode != null)
		{
			s = getValue(NODE_BID);
		}

		return s;
	}


	public void setBid(String bidValue)
	{
		bid = bidValue;
	}


	public String getBidDisplay()
	{
		if (bidTitle != null)
			return bidTitle;
		else
			return getDisplayName(NODE_BID);
	}

	public void setBidName(String title)
	{
		bidTitle = title;
	}

	/**
	 * Parses the stored absDiff or the "gen_diff" element with the US parser, without comma
	 * replacement, and prints it through formatPrice(double). The digit count therefore follows
	 * the item type, and unparsable or empty input yields "-".
	 */
	public String getAbsDiff()
	{
		String s = "";
		if (absDiff != null)
			s = absDiff;
		else if (xmlNode != null)
			s = getValue(NODE_ABS_DIFF);

		try
		{
			Number n = inPriceFormatter.parse(s);
			s = formatPrice(n.doubleValue());
		}
		catch (ParseException e)
		{
			s = "-";
		}

		return s;
	}

	/**
	 * Reads from the same source as getAbsDiff. A parse failure or empty input yields 0, which
	 * cannot be told apart from a true zero.
	 */
	public double getAbsDiffValue()
	{
		String s = "";
		if (absDiff != null)
			s = absDiff;
		else if (xmlNode != null)
			s = getValue(NODE_ABS_DIFF);

		double n = 0;
		try
		{
			n = inPriceFormatter.parse(s).doubleValue();
		}
		catch (ParseException e)
		{
		}

		return n;
	}

	public void setAbsDiff(String diffValue)
	{
		absDiff = diffValue;
	}

	/**
	 * Prints a two-digit, HALF_UP percentage with a space before the sign, and adds a plus to zero
	 * and positive values. "1.234" gives "+1.23 %", "0" gives "+0.00 %" and "-0.5" gives "-0.50
	 * %". It uses outPercentFormatter, which nothing in this class reconfigures, so its two digits
	 * are stable.
	 */
	public String getPercentDiff()
	{
		String s = "";
		if (diff != null)
			s = diff;
		else if (xmlNode != null)
			s = getValue(NODE_PERCENT_DIFF);

		try
		{
			Number n = inPercentFormatter.parse(s);
			String pct = outPercentFormatter.format(n.doubleValue());

			if (n.doubleValue() >= 0)
				pct = "+" + pct + " %";
			else
				pct = pct + " %";
			s = pct;
		}
		catch (ParseException e)
		{
			s = "-";
		}
		return s;
	}

	/**
	 * Numeric form of the same value. A parse failure or a missing source returns the boxed
	 * integer 0.
	 */
	public Number getPercentDiffVal()
	{
		String s = "";
		if (diff != null)
			s = diff;
		else if (xmlNode != null)
			s = getValue(NODE_PERCENT_DIFF);

		Number n = 0;
		try
		{
			n = inPercentFormatter.parse(s);
			outPercentFormatter.format(n.doubleValue());
		}
		catch (ParseException e)
		{
			n = 0;
		}

		return n;
	}

	public void setDiff(String diffValue)
	{
		diff = diffValue;
	}

	public String getPercentDiffDisplay()
	{
		return getDisplayName(NODE_PERCENT_DIFF);
	}

	/**
	 * A unit set through setCurrencyUnit wins over the "currency_unit" element.
	 */
	public String getCurrencyUnit()
	{
		return (currencyUnit != null) ? currencyUnit : getValue(NODE_CURRENCY_UNIT);
	}

	/**
	 * Parses the stored timestamp or the "datetime" element with the UTC parsers, in order:
	 * trailing literal Z, no zone suffix, then ".000Z". It prints the first success with
	 * outDateFormatter in the device time zone. Empty input, or input none of them parses, gives
	 * "-".
	 */
	public String getTimestamp()
	{
		String val = "";

		if (timestamp != null)
			val = timestamp;
		else if (xmlNode != null)
			val = getValue(NODE_TIMESTAMP);

		try
		{
			String dt = outDateFormatter.format(inDateFormatter.parse(val));
			if (dt == null)
				dt = outDateFormatter.format(inDateFormatter2.parse(val));
			if (dt == null)
				dt = outDateFormatter.format(inDateFormatter3.parse(val));
			if (dt == null)
				dt = "-";
			if (dt.length() == 0)
				dt = "-";
			val = dt;
		}
		catch (ParseException e)
		{
			// Each nested catch moves on to the next parser in the chain, so this order decides
			// which pattern wins when more than one could read a prefix of the value.
			try
			{
				String dt = outDateFormatter.format(inDateFormatter2.parse(val));
				if (dt == null)
					dt = outDateFormatter.format(inDateFormatter3.parse(val));
				if (dt == null)
					dt = "-";
				if (dt.length() == 0)
					dt = "-";
				val = dt;
			}
			catch (ParseException e1)
			{
				try
				{
					String dt = outDateFormatter.format(inDateFormatter3.parse(val));
					if (dt == null)
						dt = "-";
					if (dt.length() == 0)
						dt = "-";
					val = dt;
				}
				catch (ParseException e2)
				{
					val = "-";
				}
			}
		}
		return val;
	}

	public void setTimestamp(String timestampValue)
	{
		timestamp = timestampValue;
	}

	/**
	 * The base class has no currency and always returns an empty string.
	 */
	public String getCurrency()
	{
		return "";
	}

	public void setSymbol(String symbolValue)
	{
		symbol = symbolValue;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public int itemType()
	{
		return factsheetCode;
	}

	/**
	 * Changing the code also changes how many digits prices, differences and percentages get,
	 * because formatPrice and getFormatForDisplayField both read itemType.
	 */
	public void setItemType(int type)
	{
		factsheetCode = type;
	}

	/**
	 * Decides by numeric value alone. Codes 8 to 13 and 15 are product types, and any other code,
	 * including -1 and detail codes, is not. Because code 10 is also the premium deposit search
	 * code, premium deposit search items count as products too.
	 */
	public boolean isProductType()
	{
		boolean ipt;

		int pt = itemType();

		switch (pt)
		{
			case GCM_NO_SEARCH_TYPE:
			case GCM_STOCK_SEARCH_ITEM_TYPE:
			case GCM_INDEX_SEARCH_ITEM_TYPE:
			case GCM_FUTURE_SEARCH_ITEM_TYPE:
			case GCM_COMMODITIES_SEARCH_ITEM_TYPE:
			case GCM_CURRENCY_SEARCH_ITEM_TYPE:
			case GCM_INTEREST_RATE_SEARCH_ITEM_TYPE:
			case GCM_OPTION_SEARCH_ITEM_TYPE:
				ipt = false;
				break;
			case GCM_FUND_SEARCH_ITEM_TYPE:
			case GCM_BOND_SEARCH_ITEM_TYPE:
			case GCM_STRUCT_PROD_SEARCH_ITEM_TYPE:
			case GCM_WARRANT_SEARCH_ITEM_TYPE:
			case GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE:
			case GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE:
			case GCM_CERTIFICATE_SEARCH_ITEM_TYPE:
				ipt = true;
				break;
			default:
				ipt = false;
				break;
		}

		return ipt;
	}

	/**
	 * Maps a tag name to a FIELD_FORMAT code. Unknown tags fall back to FIELD_FORMAT_STRING, which
	 * passes the text through unchanged. Subclasses can override this protected method to route
	 * further tags.
	 */
	protected int getFormatForDisplayField(String displayField)
	{
		int formatType;

		if (displayField.equals(NODE_PRICE) ||
			displayField.equals(NODE_MID) ||
			displayField.equals(NODE_BID) ||
			displayField.equals(NODE_ASK) ||
			displayField.equals(NODE_LEVERAGE) ||
			displayField.equals(NODE_OMEGA) ||
			displayField.equals(NODE_IMPL_VOLA) ||
			displayField.equals(NODE_ABS_DIFF) ||
			displayField.equals(NODE_CURRENCY_PRICE_TO))
		{
			// The comparison uses the detail codes 3 and 15. For example, "1.234567" prints as
			// 1.2346 for those codes and as 1.23 for any other.
			if (itemType() == GCM_CURRENCY_DETAIL_TYPE || itemType() == GCM_INTEREST_RATE_DETAIL_TYPE)
				formatType = FIELD_FORMAT_FLOAT4;
			else
				formatType = FIELD_FORMAT_FLOAT2;
		}
		else if (displayField.equals(NODE_REDEMPTION))
		{
			formatType = FIELD_FORMAT_REDEMPTION;
		}
		else if (displayField.equals(NODE_STEP_UP))
		{
			formatType = FIELD_FORMAT_STEP_UP;
		}
		else if (displayField.equals(NODE_BARRIER) || displayField.equals(NODE_BONUS_LEVEL) || displayField.equals(NODE_STRIKE) || displayField.equals(NODE_CAP))
		{
			formatType = FIELD_FORMAT_FLOAT4;
		}
		else if (displayField.equals(NODE_BASEINTERESTRATE_CURRENT))
		{
			// The base interest rate arrives as a fraction, and the strike format multiplies it by
			// 100 before printing a signed three-digit percentage.
			formatType = FIELD_FORMAT_STRIKE;
		}
		else if (displayField.equals(NODE_PERCENT_DIFF) || displayField.equals(NODE_PERF_1_YR))
		{
			if (itemType() == GCM_CURRENCY_DETAIL_TYPE || itemType() == GCM_INTEREST_RATE_DETAIL_TYPE)
			{
				formatType = FIELD_FORMAT_NUM_PERCENT_4;
			}
			else
				formatType = FIELD_FORMAT_NUM_PERCENT_2;
		}
		else if (displayField.equals(NODE_BARRIER_DISTANCE_PCT))
		{
			formatType = FIELD_FORMAT_NUM_PERCENT_3;
		}
		else if (displayField.equals(NODE_UNDERLYING_PRICE_DATETIME))
		{
			formatType = FIELD_FORMAT_DATETIMESTAMP;
		}
		else if (displayField.equals(NODE_DISCOUNT_PCT) || displayField.equals(NODE_BONUS_YIELD_PCT_PA) || displayField.equals(NODE_SIDEWARD_YIELD_PCT_PA) || displayField.equals(NODE_CAPITAL_GUARANTEE) || displayField.equals(NODE_YTM) || displayField.equals(NODE_SPREAD_PCT))
		{
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_2;
		}
		else if (displayField.equals(NODE_DATE_REPORTING))
		{
			formatType = FIELD_FORMAT_DATETIME;
		}
		else if (displayField.equals(NODE_MATURITY) || displayField.equals(NODE_TIMESTAMP))
		{
			formatType = FIELD_FORMAT_DATETIME;
		}
		else if (displayField.equals(NODE_LATEST_COUPON) || displayField.equals(NODE_MIN_COUPON) || displayField.equals(NODE_COUPON) || displayField.equals("str_coupon_express-payment"))
		{
			// Coupons use the unsigned three-digit format, so a negative coupon prints as "-".
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_3;
		}
		else if (displayField.equals(NODE_BONUS_TYPE))
		{
			formatType = FIELD_FORMAT_BONUS_TYPE;
		}
		else if (displayField.equals(NODE_MIN_YIELD) || displayField.equals(NODE_UPPER_RATE))
		{
			formatType = FIELD_FORMAT_MINIMUM_YIELD;
		}
        else if (displayField.equals(NODE_FACTOR))
        {
            formatType = FIELD_FORMAT_INT;
        }
        else if (displayField.equals("str_redemption-barrier-distance-pct"))
        {
            formatType = FIELD_FORMAT_NUM_PERCENT_100_2;
        }
		else
			formatType = FIELD_FORMAT_STRING;

		return formatType;
	}

	/**
	 * Static entry point for callers without an item. It builds an XMLDetailItem only to call the
	 * instance formatter.
	 */
	public static String formatOutputStringAsDatetime(String value)
	{
		XMLDetailItem d = new XMLDetailItem();
		return d.formatFieldAsDatetime(value);
	}

	/**
	 * Tries, in order, the UTC parsers for a literal Z, no suffix, a year-first date and a
	 * day-first date. It prints the first success with outDateFormatter2, which shows the date
	 * only, and maps unparsable text to "-". Full timestamps are shifted to the device time zone
	 * before the date is taken.
	 */
	protected String formatFieldAsDatetime(String value)
	{
		String outValue;
		try {
			String dt = outDateFormatter2.format(inDateFormatter.parse(value));
			if (dt == null)
				dt = outDateFormatter2.format(inDateFormatter2.parse(value));
			if (dt == null)
				dt = outDateFormatter2.format(inDateFormatter4.parse(value));
			if (dt == null)
				dt = outDateFormatter2.format(inDateFormatter5.parse(value));
			if (dt == null)
				dt = "-";
			if (dt.length() == 0)
				dt = "-";
			outValue = dt;
		}
		catch (ParseException e) {
			try {
				String dt = outDateFormatter2.format(inDateFormatter2.parse(value));
				if (dt == null)
					dt = outDateFormatter2.format(inDateFormatter4.parse(value));
				if (dt == null)
					dt = outDateFormatter2.format(inDateFormatter5.parse(value));
				if (dt == null)
					dt = "-";
				if (dt.length() == 0)
					dt = "-";
				outValue = dt;
			}
			catch (ParseException e1) {
				try {
					String dt = outDateFormatter2.format(inDateFormatter4.parse(value));
					if (dt == null)
						dt = outDateFormatter2.format(inDateFormatter5.parse(value));
					if (dt == null)
						dt = "-";
					if (dt.length() == 0)
						dt = "-";
					outValue = dt;
				}
				catch (ParseException e2) {
					try {
						String dt = outDateFormatter2.format(inDateFormatter5.parse(value));
						if (dt == null)
							dt = "-";
						if (dt.length() == 0)
							dt = "-";
						outValue = dt;
					}
					catch (ParseException ex) {
						outValue = "-";
					}
				}
			}
		}
		// Dates at the end of year 9999 mark open-ended products
		if (outValue.equals("9999-12-29") || outValue.equals("9999-12-31") || outValue.equals("9999-12-30") || outValue.equals("29.12.9999") || outValue.equals("31.12.9999") || outValue.equals("30.12.9999"))
			outValue = EBUtils.getStringFromResource(R.string.open_end_datetime);

		return outValue;
	}

	/**
	 * Uses the same chain as formatFieldAsDatetime, but prints date and time and has no day-first
	 * parser. The open-end check below matches only year-first prefixes at the start of the
	 * output.
	 */
	protected String formatFieldAsDatetimestamp(String value)
	{
		String outValue;
		try
		{
			String dt = outDateFormatter.format(inDateFormatter.parse(value));
			if (dt == null)
				dt = outDateFormatter.format(inDateFormatter2.parse(value));
			if (dt == null)
				dt = outDateFormatter.format(inDateFormatter4.parse(value));
			if (dt == null)
				dt = "-";
			if (dt.length() == 0)
				dt = "-";
			outValue = dt;
		}
		catch (ParseException e)
		{
			try
			{
				String dt = outDateFormatter.format(inDateFormatter2.parse(value));
				if (dt == null)
					dt = outDateFormatter.format(inDateFormatter4.parse(value));
				if (dt == null)
					dt = "-";
				if (dt.length() == 0)
					dt = "-";
				outValue = dt;
			}
			catch (ParseException e1)
			{
				try
				{
					String dt = outDateFormatter.format(inDateFormatter4.parse(value));
					if (dt == null)
						dt = "-";
					if (dt.length() == 0)
						dt = "-";
					outValue = dt;
				}
				catch (ParseException e2)
				{
					outValue = "-";
				}
			}
		}

		// Dates at the end of year 9999 mark open-ended products
		if (outValue.startsWith("9999-12-29") || outValue.startsWith("9999-12-31"))
			outValue = EBUtils.getStringFromResource(R.string.open_end_datetime);

		return outValue;
	}

	/**
	 * Parses with the US parser and prints through formatPrice(double, int); for example "1234.5"
	 * with 2 digits prints "1,234.50" in a US locale. Unparsable input leaves "-".
	 */
	protected String formatFieldAsFloat(String value, int digits)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			outValue = formatPrice(n.doubleValue(), digits);
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * "0" or "-" gives the no label. Otherwise a parsable date yields the yes label, " / " and the
	 * date, and any other text yields only the yes label.
	 */
	protected String formatFieldAsYesNoDatetime(String value)
	{
		String outValue;
		if (value.equals(0) || value.equals("-") || value.equals("0"))
			outValue = EBUtils.getStringFromResource(R.string.yesnovalue_no);
		else
		{
			outValue = formatFieldAsDatetime(value);
			if (outValue.equals("-"))
				outValue = EBUtils.getStringFromResource(R.string.yesnovalue_yes);
			else
				outValue = EBUtils.getStringFromResource(R.string.yesnovalue_yes) + " / " + outValue;
		}
		return outValue;
	}

	/**
	 * Only "1" counts as yes, "0" and "-" count as no, and any other text gives "-".
	 */
	protected String formatFieldAsYesNo(String value)
	{
		String outValue;
		if (value.equals(0) || value.equals("-") || value.equals("0"))
			outValue = EBUtils.getStringFromResource(R.string.yesnovalue_no);
		else if (value.equals("1"))
			outValue = EBUtils.getStringFromResource(R.string.yesnovalue_yes);
		else
			outValue = "-";

		return outValue;
	}

	/**
	 * Signed percentage: values above 1E-10 get a leading plus, and values within 1E-10 of zero
	 * get no sign. With 2 digits, "0.5" gives "+0.50%", "-1.2345" gives "-1.23%", and "0" or
	 * "1E-12" gives "0.00%".
	 */
	protected String formatFieldAsPercent(String value, int digits)
	{
		String outValue = "-";
		try
		{
			Number n = inPercentFormatter.parse(value);
			// The digit count is set on the shared formatter on every call, just before
			// formatting, so each call gets its own precision.
			outPercentFormatter2.setMinimumFractionDigits(digits);
			outPercentFormatter2.setMaximumFractionDigits(digits);
			String pct = outPercentFormatter2.format(n.doubleValue());

            if (n.doubleValue() > 1E-10)
                pct = "+" + pct + "%";
            else if (n.doubleValue() < -1E-10)
                pct = pct + "%";
            else if (n.doubleValue() > -1E-10 && n.doubleValue() < 1E-10)
                pct = pct + "%";
            else
                pct = "-";

			outValue = pct;
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * Prints zero and positive values without a sign, such as "2" as "2.00%" with 2 digits. Any
	 * negative value prints as "-".
	 */
	protected String formatFieldAsPositivePercent(String value, int digits)
	{
		String outValue = "-";
		try
		{
			Number n = inPercentFormatter.parse(value);
			outPercentFormatter2.setMinimumFractionDigits(digits);
			outPercentFormatter2.setMaximumFractionDigits(digits);
			String pct = outPercentFormatter2.format(n.doubleValue());

            if (n.doubleValue() >= 0)
                pct = pct + "%";
            else
                pct = "-";

			outValue = pct;
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * Keeps the minus sign of negative values and never adds a plus, so "-0.5" gives "-0.50%" and
	 * "0" gives "0.00%".
	 */
	protected String formatFieldAsPositivePercentAllowZero(String value, int digits)
	{
		String outValue = "-";
		try
		{
			Number n = inPercentFormatter.parse(value);
			outPercentFormatter2.setMinimumFractionDigits(digits);
			outPercentFormatter2.setMaximumFractionDigits(digits);
			String pct = outPercentFormatter2.format(n.doubleValue());

			pct = pct + "%";

			outValue = pct;
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * The value is a fraction: it is multiplied by 100 for printing, while the sign test uses the
	 * raw value. "0.0123" gives "+1.23%" and "-0.02" gives "-2.00%".
	 */
	protected String formatFieldAs100Percent(String value, int digits)
	{
        String s = "-";
        try
        {
            Number n = inPercentFormatter.parse(value);
            outPercentFormatter2.setMinimumFractionDigits(digits);
            outPercentFormatter2.setMaximumFractionDigits(digits);
            String pct = outPercentFormatter2.format(100 * n.doubleValue());

            if (n.doubleValue() > 1E-10)
                s = "+" + pct + "%";
            else if (n.doubleValue() < -1E-10)
                s = pct + "%";
            else if (n.doubleValue() > -1E-10 && n.doubleValue() < 1E-10)
                s = pct + "%";
        }
        catch (ParseException e)
        {
        }
        return s;
    }

    /**
     * Scales by 100 like formatFieldAs100Percent but adds no plus sign. "0.0123" gives "1.23%",
     * while negatives below -1E-10 stay "-".
     */
    protected String formatFieldAsPositive100Percent(String value, int digits)
    {
        String s = "-";
        try
        {
            Number n = inPercentFormatter.parse(value);
            outPercentFormatter2.setMinimumFractionDigits(digits);
            outPercentFormatter2.setMaximumFractionDigits(digits);
            String pct = outPercentFormatter2.format(100 * n.doubleValue());

            if (n.doubleValue() > 1E-10)
                s = pct + "%";
            else if (n.doubleValue() > -1E-10 && n.doubleValue() < 1E-10)
                s = pct + "%";
        }
        catch (ParseException e)
        {
        }
        return s;
    }

	protected String formatFieldAsInt(String value)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			outValue = outIntFormatter.format(n.doubleValue());
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * A value of 1.0 or more gives the in-the-money label, and a smaller one gives the
	 * out-of-the-money label. Unparsable input gives "-".
	 */
	protected String formatFieldAsMoneyness(String value)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			if (n.doubleValue() >= 1.0)
				outValue = EBUtils.getStringFromResource(R.string.in_the_money);
			else
				outValue = EBUtils.getStringFromResource(R.string.out_of_the_money);
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	protected String formatFieldAsRedemption(String value)
	{
		return value;
	}

	/**
	 * A value of 1.0 or more gives the stepcap label, and a smaller one gives the interestcap
	 * label. Unparsable input gives "-".
	 */
	protected String formatFieldAsStepUp(String value)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			if (n.doubleValue() >= 1.0)
				outValue = EBUtils.getStringFromResource(R.string.stepcap);
			else
				outValue = EBUtils.getStringFromResource(R.string.interestcap);
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * The value is a fraction scaled to a signed three-digit percentage, so "0.05" prints as
	 * "+5.000%".
	 */
	protected String formatFieldAsStrike(String value)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			outValue = formatFieldAsPercent(Double.toString((n.doubleValue()) * 100), 3);
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	/**
	 * Divides by one million and appends "M", so "2500000000" prints as "2,500.00M" in a US
	 * locale.
	 */
	protected String formatFieldAsMarketCap(String value)
	{
		String outValue = "-";
		try
		{
			Number n = inPriceFormatter.parse(value);
			double nVal = n.doubleValue() / 1000000;
			outValue = formatFieldAsFloat(Double.toString(nVal), 2) + "M";
		}
		catch (ParseException e)
		{
		}
		return outValue;
	}

	protected String formatFieldAsString(String value)
	{
		return value;
	}

	/**
	 * Only "0" and "1" map to resource labels; any other text passes through unchanged.
	 */
	protected String formatFieldAsBonusType(String value)
	{
		if (value.equals("0"))
			value = EBUtils.getStringFromResource(R.string.GCM_bonus_type_0);
		else if (value.equals("1"))
			value = EBUtils.getStringFromResource(R.string.GCM_bonus_type_1);
		return value;
	}

	/**
	 * Both "9999" and "-" show the open-end label, and any other value is formatted as a date.
	 */
	protected String formatFieldAsFundDuration(final String value)
	{
		if(value.equals("9999"))
			return EBUtils.getStringFromResource(R.string.GCM_open_end);
		else if(value.equals("-"))
			return EBUtils.getStringFromResource(R.string.GCM_open_end);
		else
			return formatFieldAsDatetime(value);
	}

	/**
	 * Nothing is parsed here, so any text gets a space and the risk scale label appended.
	 * formatDisplayField still turns a "-" input back into "-".
	 */
	protected String formatFieldAsFundInvestorTolerance(final String value)
	{
		return value + " " + EBUtils.getStringFromResource(R.string.GCM_risk_scale);
	}

	/**
	 * The first parse only acts as a gate, and the percent helper parses again. For example,
	 * "1.75" gives "1.75% p.a.", while unparsable text gives "-" without the suffix.
	 */
	protected String formatFieldAsMinimumYield(String value)
	{
		String outValue = "-";

		try
		{
			// only values that parse as numbers are formatted
			inPercentFormatter.parse(value);
			outValue = formatFieldAsPositivePercentAllowZero(value,2);
		}
		catch (ParseException e)
		{
		}
		if (!outValue.equals("-"))
			outValue += " p.a.";

		return outValue;
	}

	/**
	 * Dispatches on the format code. A code with no case leaves the value unchanged. The value
	 * must be non-null, because it is compared with "-" after the switch.
	 */
	protected String formatDisplayField(final String value, String itemTypeID)
	{
		String outValue = value;

		int formatType = getFormatForDisplayField(itemTypeID);

		switch (formatType)
		{
			case FIELD_FORMAT_FLOAT4:
				outValue = formatFieldAsFloat(value, 4);
				break;
			case FIELD_FORMAT_FLOAT7:
				outValue = formatFieldAsFloat(value, 7);
				break;
			case FIELD_FORMAT_FLOAT2:
				outValue = formatFieldAsFloat(value, 2);
				break;
			case FIELD_FORMAT_NUM_PERCENT_4:
				outValue = formatFieldAsPercent(value, 4);
				break;
			case FIELD_FORMAT_NUM_PERCENT_2:
				outValue = formatFieldAsPercent(value, 2);
				break;
            case FIELD_FORMAT_NUM_PERCENT_3:
                outValue = formatFieldAsPercent(value, 3);
                break;
            case FIELD_FORMAT_NUM_UNSIGNED_PERCENT_2:
				outValue = formatFieldAsPositivePercent(value, 2);
				break;
			case FIELD_FORMAT_INT:
				outValue = formatFieldAsInt(value);
				break;
			case FIELD_FORMAT_YESNO:
				outValue = formatFieldAsYesNo(value);
				break;
			case FIELD_FORMAT_YESNODATETIME:
				outValue = formatFieldAsYesNoDatetime(value);
				break;
			case FIELD_FORMAT_DATETIME:
				outValue = formatFieldAsDatetime(value);
				break;
			case FIELD_FORMAT_STRING:
				outValue = formatFieldAsString(value);
				break;
			case FIELD_FORMAT_DATETIMESTAMP:
				outValue = formatFieldAsDatetimestamp(value);
				break;
			case FIELD_FORMAT_NUM_UNSIGNED_PERCENT_3:
				outValue = formatFieldAsPositivePercent(value, 3);
				break;
			case FIELD_FORMAT_FLOAT3:
				outValue = formatFieldAsFloat(value, 3);
				break;
			case FIELD_FORMAT_MONEYNESS:
				outValue = formatFieldAsMoneyness(value);
				break;
			case FIELD_FORMAT_REDEMPTION:
				outValue = formatFieldAsRedemption(value);
				break;
			case FIELD_FORMAT_STEP_UP:
				outValue = formatFieldAsStepUp(value);
				break;
			case FIELD_FORMAT_STRIKE:
				outValue = formatFieldAsStrike(value);
				break;
			case FIELD_FORMAT_MARKET_CAP:
				outValue = formatFieldAsMarketCap(value);
				break;
			case FIELD_FORMAT_NUM_UNSIGNED_PERCENT_100_2:
				outValue = formatFieldAsPositive100Percent(value,2);
				break;
			case FIELD_FORMAT_BONUS_TYPE:
				outValue = formatFieldAsBonusType(value);
				break;
			case FIELD_FORMAT_FUND_DURATION:
				outValue = formatFieldAsFundDuration(value);
				break;
			case FIELD_FORMAT_FUND_INVESTOR_TOLERANCE:
				outValue = formatFieldAsFundInvestorTolerance(value);
				break;
            case FIELD_FORMAT_MINIMUM_YIELD:
                outValue = formatFieldAsMinimumYield(value);
                break;
            case FIELD_FORMAT_NUM_PERCENT_100_2:
                outValue = formatFieldAs100Percent(value, 2);
                break;
		}
		// A "-" input always ends as "-", except for the yes/no formats, which render "-" as the
		// no label.
		if (value.equals("-") && formatType != FIELD_FORMAT_YESNO && formatType != FIELD_FORMAT_YESNODATETIME)
			outValue = "-";

		return outValue;
	}

	/**
	 * True when factsheetCode is 10 or one of the deposit subtypes 14 to 17, and both minYield and
	 * upperRate were set through their setters. The numeric match alone cannot tell these codes
	 * from search item types that share the same values.
	 */
	public boolean isPremiumDepositTypeOrSubtype()
	{
		return (itemType() == GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE ||
			itemType() == GCM_PREMIUM_DEPOSIT_EQUITY_SEARCH_SUBTYPE ||
			itemType() == GCM_PREMIUM_DEPOSIT_FX_SEARCH_SUBTYPE ||
			itemType() == GCM_PREMIUM_DEPOSIT_OTHER_SEARCH_SUBTYPE ||
			itemType() == GCM_GOLDEN_DEPOSIT_SEARCH_SUBTYPE) &&
			minYield != null && upperRate != null;
	}

	/**
	 * Checks code 10 alone, without the yield conditions. Structured product search items share
	 * this value.
	 */
	public boolean isPremiumDepositType()
	{
		return itemType() == GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE;
	}
}
