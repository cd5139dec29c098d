/*
 * Reads a detail-page XML tree held in the inherited xmlNode and turns its elements into labelled,
 * formatted rows and tables for display. The item type is worked out lazily from the names and
 * contents of its Module elements and cached in factsheetCode. That type then decides which fields
 * getDisplayFields lists, which Modules getRawValue may search and which format
 * getFormatForDisplayField picks. Single values travel from getRawValue to getDisplayItem, which
 * pairs the text with the element's name attribute as a label and hands it to the inherited
 * formatDisplayField. The list readers each walk Module elements with given name attributes and
 * build ListItem or PortfolioListItem rows.
 */
package com.calmefen.investment.xml;

import android.text.Html;

import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relies on state and helpers it inherits: xmlNode holds the parsed tree, factsheetCode caches the
 * item type, and formatDisplayField and the formatFieldAs helpers turn raw text into display text.
 * Every reader casts xmlNode to Element, so it must refer to an Element before any reader or
 * itemType runs.
 */
public class XMLDetailItem extends XMLItem
{


	/**
	 * One label/value row. As an inner class its instances are always created through an
	 * XMLDetailItem. getDisplayItem builds a new one on every call, so appending to one row never
	 * changes another.
	 */
	public class DisplayItem   {
		public String name;
		public String value;
		/**
		 * Optional third part that the two-argument constructor leaves null; every DisplayItem
		 * created in this class uses that constructor.
		 */
		public String format;

		DisplayItem(String n, String v)
		{
			this(n,v,null);
		}
		DisplayItem(String n, String v, String f)
		{
			this.name = n;
			this.value = v;
			this.format = f;
		}

		/**
		 * Mutates this row in place and returns it so calls can chain, as in it.append("
		 * ").append(suffix). For example, a value of "12.50" becomes "12.50 EUR" after appending "
		 * " and then "EUR".
		 */
		public DisplayItem append(String s)
		{
			this.value += s;
			return this;
		}

		/**
		 * Takes only the other row's value and drops its label, so the receiver keeps its own
		 * label. addDisplayItem uses this to glue a unit element, such as a currency, onto a value
		 * row.
		 */
		public DisplayItem append(DisplayItem d)
		{
			this.value += d.value;
			return this;
		}

	}

	// XML Elements for Detail Page
	protected static final String NODE_ISIN = "gen_isin";
	protected static final String NODE_ID_NOTATION = "id_notation";
	protected static final String NAME_ATTRIBUTE = "name";

	protected static final String FORMAT_ATTRIBUTE = "format";
	protected static final String MODULE_CHART = "chart";
	/**
	 * getChartURLs matches this as a substring of child tag names inside each Module, so any tag
	 * whose name contains this text is read as a chart entry.
	 */
	protected static final String MODULE_CHART_URLKEY = "charturl";

	protected static final String NODE_TIMESTAMP = "datetime";

	// Data
	protected static final String NODE_PRICE = "price";
	protected static final String NODE_ABS_DIFF = "diff_abs";
	protected static final String NODE_PERCENT_DIFF = "diff_pct";
	protected static final String NODE_CLOSE_PREV_DAY = "gen_close-prevday";
	protected static final String NODE_MINIMUM_YIELD = "minimum_yield";

	// Funds
	protected static final String NODE_FUND_ISSUER = "fnd_issuer";
	protected static final String NODE_FUND_TYPE = "fnd_fund_type";
	protected static final String NODE_FUND_INCEPTION = "fnd_inception";
	protected static final String NODE_FUND_DURATION = "fnd_duration";
	protected static final String NODE_FUND_TOTAL_ASSETS = "fnd_total_assets";
	protected static final String NODE_FUND_TER = "fun_ter";
	/**
	 * The related-product type codes here are plain strings. GCM_RELATED_CERTIFICATES_TYPE and
	 * GCM_RELATED_BONUS_CERTIFICATES_TYPE hold the same value, so a comparison against either one
	 * matches both.
	 */
	public static final String GCM_CZ_CERTIFICATE_TYPE = "7";
	public static final String GCM_REVERSE_CONVERTIBLES_CZ_TYPE = "4";
	public static final String GCM_RELATED_CERTIFICATES_TYPE = "3";
	public static final String GCM_RELATED_BONUS_CERTIFICATES_TYPE = "3";
	
	//'Factsheet' elements, Structured Products
	public static final String GCM_RELATED_FUTURES_TYPE = "relatedfutures";
	public static final String GCM_RELATED_OPTIONS_TYPE = "relatedoptions";
	public static final String GCM_RELATED_TURBOS_TYPE = "9";
	public static final String GCM_RELATED_INTEREST_CAPS_TYPE = "13";
	public static final String GCM_RELATED_WARRANTS_TYPE = "12";
    /**
     * The -2 sentinel that the constructors store in factsheetCode to mark the type as not yet
     * parsed.
     */
    public static final int GCM_UNPARSED_DETAIL_TYPE = -2;
    protected static final String NODE_FUND_INVESTOR_TOLERANCE_SCALE = "fnd_investor_tolerance_scale";
    
    //Funds' XML items
    protected static final String NODE_FUND_MGMT_FEE = "fnd_management_fee";
    protected static final String NODE_FUND_INITIAL_CHARGE = "fnd_initial_charge";
    protected static final String NODE_FUND_MIN_INVESTMENT = "fnd_min_investment";

    /**
     * These are Module name attribute values that getFundPerformance1, getFundPerformance2 and
     * getFundPerformance3 look for. Each method reads only the Modules whose name equals its own
     * constant.
     */
    public static final String GCM_FUND_PERFORMANCE_1 = "t_542";
    public static final String GCM_FUND_PERFORMANCE_2 = "t_511";
    public static final String GCM_FUND_PERFORMANCE_3 = "t_513";

    /**
     * This names the Module whose item children getPortfolioContents turns into PortfolioListItem
     * rows.
     */
    public static final String GCM_FUND_PORTFOLIO_CONTENTS = "t_545";
    protected static final String NODE_FUND_REC_HOLDING_PER = "fnd_rec_holding_per";
    protected static final String NODE_FUND_INVESTOR_TOLERANCE = "fnd_investor_tolerance";

	// Structured Product items
	protected static final String NODE_STR_CURRENCY = "str_currency";
	protected static final String NODE_STR_BARRIER_ABS = "str_barrier-abs";
	protected static final String NODE_STR_BARRIER_DISTANCE_ABS = "str_barrier-distance-abs";
	protected static final String NODE_STR_BARRIER_DISTANCE_ABS_TURBO = "str_barrier-distance-abs-turbo";
	protected static final String NODE_STR_BARRIER_ABS_TURBO = "str_barrier-abs-turbo";
	protected static final String NODE_STR_CAP_ABS = "str_cap-abs";
	protected static final String NODE_STR_MAXAMOUNT = "str_maxamount";
	protected static final String NODE_STR_BONUS_LEVEL_ABS_UNDERLYING = "str_bonus-level-abs-underlying";
	protected static final String NODE_STR_BARRIER_REACHED = "str_barrier-reached";
	protected static final String NODE_STR_UNDERLYING_NAME = "str_underlying-name";
	protected static final String NODE_STR_UNDERLYING_CURRENCY = "str_underlying-currency";
	protected static final String NODE_STR_UNDERLYING_PRICE = "str_underlying-price";
	protected static final String NODE_STR_PRICE_UNDERLYING = "str_price-underlying";
	protected static final String NODE_STR_UNDERLYING_PRICE_TIMESTAMP = "str_underlying-price-datetime";
	protected static final String NODE_STR_FINAL_REDEMPTION_BARRIER_DIST_PCT = "str_final-redemption-barrier-distance-pct";
	protected static final String NODE_STR_REDEMPTION_BARRIER_DIST_PCT = "str_redemption-barrier-distance-pct";
	protected static final String NODE_STR_BARRIER_DISTANCE_PCT = "str_barrier-distance-pct";
    
    /**
     * These two, together with GCM_STOCK_RELATED_DOCUMENTS, GCM_OPTION_RELATED_DOCUMENTS,
     * GCM_BOND_RELATED_DOCUMENTS and GCM_AI_RELATED_DOCUMENTS, are the Module names whose items
     * getRelatedDocuments reads.
     */
    protected static final String GCM_FUND_RELATED_DOCUMENTS2  = "t_507";
    protected static final String GCM_FUND_RELATED_DOCUMENTS3 = "t_532";
    public static final String GCM_FUND_TOP_ITEMS = "t_515";
    
    protected static final String NODE_BOND_COUPON_STYLE = "bon_coupon-style";
    
    // ai structured product

    protected static final String NODE_AI_PERF_MID = "ai_perf-mid";
    protected static final String NODE_AI_MANAGEMENT_FEE = "ai_management_fee";
    protected static final String NODE_AI_PERF_YTD = "ai_perf-ytd";
    protected static final String NODE_AI_PERFORMANCE_FEE = "ai_performance_fee";
    protected static final String NODE_AI_MINIMUM_INVESTMENT = "ai_minimum_investment";
    protected static final String NODE_AI_MINIMUM_WITHDRAWL = "ai_minimum_withdrawl";
    protected static final String NODE_AI_STRATEGY = "ai_strategy";
    protected static final String NODE_AI_DOMICILE = "ai_domicile";
    protected static final String NODE_AI_NAV = "ai_nav";
    protected static final String NODE_AI_INCEPTION_DATE = "ai_inception_date";
    protected static final String NODE_AI_SUBSCRIPTIONS = "ai_subscriptions";
    protected static final String NODE_AI_REDEMPTIONS = "ai_redemptions";
    protected static final String NODE_AI_CURRENCY = "ai_currency";
    protected static final String NODE_AI_PERFORMANCE_TARGET = "ai_performance_target";
       
    protected static final String NODE_GEN_CURRENCY = "gen_currency";
    protected static final String NODE_GEN_CURRENCY_BASE = "gen_currency_base";

    protected static final String NODE_GEN_SYMBOL = "gen_symbol";

    protected static final String NODE_GEN_UNDERLYING_NAME = "gen_underlying_name";
    protected static final String NODE_GEN_UNDERLYING_PRICE = "gen_underlying-price";
    protected static final String NODE_GEN_UNDERLYING_TIMESTAMP = "gen_underlying-pricedate";
    protected static final String NODE_GEN_MARKET_CAP_CURRENCY = "gen_marketcap-m_c";

    protected static final String NODE_OPT_CONTRACT_SIZE = "opt_contract-size";
    protected static final String NODE_OPT_STRIKE_CURRENCY = "opt_strike-currency";
    protected static final String NODE_OPT_STRIKE_PRICE = "opt_strike-price";
    
    /**
     * getIndexTops and getIndexFlops pass these two Module names to getIndexTopsFlops. The rest of
     * this group names the Modules read by the company-profile, related-products and
     * related-documents readers.
     */
    protected static final String GCM_INDEX_TOPS_MODULE = "t_67";
    protected static final String GCM_INDEX_FLOPS_MODULE = "t_68";
  
    protected static final String GCM_INDEX_COMPANY_PROFILE = "t_89";
    protected static final String GCM_INDEX_RELATED_PRODUCTS = "t_32-strucprod";
    protected static final String GCM_STOCK_RELATED_PRODUCTS = "t_175";
    protected static final String GCM_STP_RELATED_DOCUMENTS  = "t_174";
    protected static final String GCM_STOCK_RELATED_DOCUMENTS = "t_30";
    protected static final String GCM_OPTION_RELATED_DOCUMENTS = "t_78";
    protected static final String GCM_FUND_RELATED_DOCUMENTS = "t_425";
    protected static final String GCM_BOND_RELATED_DOCUMENTS = "t_39";
    protected static final String GCM_AI_RELATED_DOCUMENTS = "t_46";
   
    /**
     * A Module whose name equals any of these seven values feeds getRelatedResearch, and all seven
     * are handled alike.
     */
    protected static final String GCM_INDEX_RELATED_RESEARCH = "r_16";
    protected static final String GCM_STOCK_RELATED_RESEARCH = "r_15";
    protected static final String GCM_COMMODITY_SPOT_RELATED_RESEARCH = "r_17";
    protected static final String GCM_FUTURE_RELATED_RESEARCH = "r_22";
    protected static final String GCM_INTEREST_RELATED_RESEARCH = "r_18";
    protected static final String GCM_WARRANT_RELATED_RESEARCH = "r_20";
    protected static final String GCM_CURRENCY_RELATED_RESEARCH = "r_19";
    
    protected static final String NODE_GEN_TYPE = "gen_type";
   
    protected static final String NODE_BOND_YTM = "bon_ytm";
    protected static final String NODE_BOND_REPAYMENT_VALUE = "bon_repayment-value";
    protected static final String NODE_BOND_REFERENCE_ENTITIES = "bon_reference-entities";
    
    protected static final String NODE_PRODUCT_TYPE = "product_type";  
    /**
     * NODE_EXPRESS_BOND_UNDERLYING_NAME and NODE_REV_CONVERTIBLE_UNDERLYING_NAME share one tag
     * name, so both read the same element.
     */
    protected static final String NODE_EXPRESS_BOND_UNDERLYING_NAME = "underlyingname"; 
    protected static final String NODE_REV_CONVERTIBLE_UNDERLYING_NAME = "underlyingname";
    protected static final String NODE_STR_COMMENCEMENT_DATE = "commencement_date";
    protected static final String NODE_BOND_ISSUER = "bon_issuer";
    protected static final String NODE_STR_BASIC_LOWER_RATE = "str_basic_lower_rate";
    protected static final String NODE_STR_PREMIUM_UPPER_RATE = "str_premium_upper_rate";
    protected static final String NODE_STR_BASE_INTEREST_RATE = "str_base-interest-rate";
    protected static final String NODE_PREM_MINIMUM_YIELD = "prem_minimum_yield";

    
    protected static final String NODE_GEN_MATURITY = "gen_maturity";

  //bonds
    
    protected static final String NODE_BOND_TYPE_OF_BOND = "bon_type-of-bond";
    protected static final String NODE_BOND_STYLE = "bon_bond-style";
    /**
     * This is the same tag as NODE_CURRENCY_BO. getDisplayItem labels this field with the
     * GCM_Sort_currency resource string instead of the element's name attribute.
     */
    protected static final String NODE_BOND_CURRENCY = "currency_bo";
    protected static final String NODE_BOND_COUPON = "bon_coupon";
    protected static final String NODE_BOND_COUPON_PAYMENT_DATE = "bon_coupon-payment-date";
    protected static final String NODE_BOND_COUPON_PAYMENT_PERIOD = "bon_coupon-payment-period";
    protected static final String NODE_STR_MINIMUM_RATE = "str_minimum_rate";
    
   //CZ structured     
    protected static final String NODE_OPEN = "gen_open";
    protected static final String NODE_HIGH = "gen_high";
    protected static final String NODE_LOW = "gen_low";
    
    protected static final String NODE_STR_STRIKE = "str_strike";
    
    protected static final String NODE_STR_REVERSELEVEL = "str_reverselevel";
    protected static final String NODE_STR_TYPE = "str_type";
    protected static final String NODE_STR_OPTION_TYPE = "str_option-typ";
    protected static final String NODE_STR_OPTION_STYLE = "str_option-style";
    protected static final String NODE_STR_MATURITY = "str_maturity";
    protected static final String NODE_STR_MAX_PROFIT = "str_max-profit";
    protected static final String NODE_STR_FIRST_TRADING_DAY = "str_first-trading-day";
    protected static final String NODE_STR_MANAGEMENT_FEE_PCT = "str_management-fee-pct";
    protected static final String NODE_STR_MANAGEMENT_FACTOR = "str_management-factor";
    protected static final String NODE_STR_MONEYNESS = "str_moneyness";
    protected static final String NODE_STR_IMPLIED_VOLA = "str_implied-volatility";
    protected static final String NODE_STR_RATIO = "str_ratio";
    
    protected static final String NODE_STR_LEVERAGE = "str_leverage";
    protected static final String NODE_STR_ISSUE_DATE = "str_issue-date";
    protected static final String NODE_STR_ISSUE_PRICE = "str_issue-price";
    protected static final String NODE_STR_UNDERLYING = "str_underlying";
    protected static final String NODE_STR_MAXIMUM_YIELD = "str_maximum_yield";
    protected static final String NODE_STR_RANGE_WIDTH = "str_range_width";
    protected static final String NODE_STR_GUARANTEED_CAPITAL_PCT = "str_guaranteed-capital-pct";

    protected static final String NODE_STR_DISCOUNT = "str_discount";
    
    /**
     * This is the same tag as NODE_MINIMUM_YIELD, so getFormatForDisplayField maps both to an
     * unsigned two-decimal percent. getDisplayItem also reads this tag for
     * NODE_PREM_MINIMUM_YIELD, but passes that ID on for formatting.
     */
    protected static final String NODE_BOND_MINIMUM_YIELD = "minimum_yield";

    protected static final String NODE_FUT_CONTRACT_SIZE = "fut_contract-size";
    
    protected static final String NODE_GEN_EXCHANGE = "gen_exchange";
    protected static final String NODE_GEN_EXCHANGE_RATE = "gen_exchange-rate";
    protected static final String NODE_GEN_COUNTRY = "gen_country";
    protected static final String NODE_GEN_VOLUME = "gen_volume-pcs";
    protected static final String NODE_GEN_MARKET_CAP = "gen_marketcap-m_v";
    protected static final String NODE_GEN_MATURITY_YEAR = "gen_maturity_y";
	protected static final String NODE_GEN_MATURITY_MONTH = "gen_maturity_m";
    
    protected static final String NODE_STR_QUANTO = "str_quanto";
	
    protected static final String NODE_FUND_DATE_REPORTING = "date_reporting";
    protected static final String NODE_FUND_ADMIN_FEE = "fnd_admin_fee";
    
    // Bonds
    protected static final String NODE_STR_PAY_BACK_VALUE = "str_pay-back-value";
    protected static final String NODE_BOND_SETTLEMENT = "bnd_settlement";
    
    protected static final String NODE_STR_PRODUCT_TYPE = "str_product-type";
    protected static final String NODE_GEN_SECURITY_TYPE = "gen_securitytype";
    protected static final String NODE_GEN_STYLE = "gen_style";
    protected static final String NODE_STR_LONG_SHORT = "str_long-short";
    
    // StP
    protected static final String NODE_STR_PREVIOUS_CASH = "str_previous-cash";
    protected static final String NODE_STR_FACTOR = "str_factor";
    protected static final String NODE_STR_STOP_LOSS_BUFFER = "str_stop-loss-buffer";
    protected static final String NODE_STR_STOP_LOSS_BARRIER = "str_stop-loss-barrier";
    protected static final String NODE_STR_PREVIOUS_REF_PRICE = "str_previous-ref-price";
    
    // Express bonds
    protected static final String NODE_STR_BONUS_YIELD_PCT = "str_bonus-yield-pct";
    protected static final String NODE_STR_MIN_COUPON = "str_minimum-coupon";
    /**
     * Both of these hold the bare tag "date". getFormatForDisplayField maps any field with that ID
     * to FIELD_FORMAT_DATETIMESTAMP.
     */
    protected static final String NODE_STR_DATE_UNDERLYING = "date";
    protected static final String NODE_STR_EB_UNDERLYING_PRICE_TIMESTAMP = "date";
    protected static final String NODE_STR_FINAL_REDEMPTION_BARRIER = "str_final-redemption-barrier";
    protected static final String NODE_STR_COUPON = "str_coupon";
    protected static final String NODE_STR_COUPON_EXPRESS_PAYMENT = "str_coupon_express-payment";
    protected static final String NODE_CURRENCY_BO = "currency_bo";
    protected static final String NODE_STR_BONUS_YIELD_PCT_PA = "str_bonus-yield-pct-pa";
    protected static final String NODE_STR_KNOCKED_OUT = "str_knocked-out";
    protected static final String NODE_STR_COUPON_STYLE = "str_coupon-style";
    protected static final String NODE_STR_REDEMPTION_TYPE = "str_redemption-type";
    protected static final String NODE_STR_ISSUER = "str_issuer";
    /**
     * These two barrier-percent tags differ only by hyphen versus underscore, and they map to
     * different formats. str_barrier-pct gets an unsigned two-decimal percent. str_barrier_pct
     * gets a signed percent with two or four decimals, depending on the item type.
     */
    protected static final String NODE_STR_BARRIER_PCT_REVERSE = "str_barrier-pct";
    protected static final String NODE_STR_BARRIER_PCT = "str_barrier_pct";
 	protected static final String NODE_STR_COUPON_BARRIER = "str_coupon-barrier";
 	protected static final String NODE_STR_REDEMPTION_BARRIER = "str_redemption-barrier";
 	/**
 	 * This tag starts with stp_ rather than str_. When its value is "-", getDisplayItem blanks
 	 * both the label and the value.
 	 */
 	protected static final String NODE_STR_REDEMPTION_PRICE = "stp_redemption-price";
    protected static final String NODE_STR_LAST_TRADING_DAY = "str_last-trading-day";

    
    /**
     * One building from the portfolio Module, filled by getPortfolioContents. Each Title field
     * holds the name attribute of the matching element for use as a label. The exception is
     * addressTitle, which comes from a string resource.
     */
    public class PortfolioListItem {
        
        public String buildingID; 
        public String name;
        public String zip;
        public String city;
        public String street;
        public String country;
        public String description;
        public String descriptionTitle;
        public String addressTitle;
        public String area;
        public String areaTitle;
        public String usage;
        public String usageTitle;
        public String value;
        public String valueTitle;
        public String purchaseDate;
        public String purchaseDateTitle;
        public String hashedID;
        
    }
    
    /**
     * A generic row of up to three text columns plus an optional link, and what each column holds
     * depends on the reader that builds it. For example, getIndexTopsFlops stores name, value,
     * percent change and id_notation, while getRelatedDocuments stores title, file type, null and
     * link. The shorter constructors fill the remaining fields with null.
     */
    public class ListItem {
        public String field1;
        public String field2;
        public String field3;
        public String link;
        
        ListItem(String f1, String f2, String f3, String l) {
            field1 = f1;
            field2 = f2;
            field3 = f3;
            link = l;
        }        
        ListItem(String f1, String f2, String f3) {
            this(f1,f2,f3,null);
        }        
        ListItem(String f1, String f2) {
            this(f1,f2,null,null);
        }        
        ListItem(String f1) {
            this(f1,null,null,null);
        }        
    }
    
	/**
	 * All three constructors store the unparsed sentinel after the superclass constructor runs. As
	 * a result, the first itemType call parses the XML rather than trusting any earlier value.
	 */
	public XMLDetailItem(Node node) {
		super(node);
		factsheetCode = GCM_UNPARSED_DETAIL_TYPE;
	}

    /**
     * Builds an item from loose values. Apart from the superclass constructor, this constructor
     * itself sets only factsheetCode.
     */
    public XMLDetailItem(String id, String idNotation, String name, String price, String description, String type) {
        super(id,idNotation,name,price,description,type);
        factsheetCode = GCM_UNPARSED_DETAIL_TYPE;
    }

    /**
     * No-argument form for callers that attach the tree later through setNode.
     */
    public XMLDetailItem() {
        super();
        factsheetCode = GCM_UNPARSED_DETAIL_TYPE;
    }

    /**
     * Returns the text of the first elName element found while walking all Module elements under
     * xmlNode in document order, or "" when no allowed Module holds one. The text is the
     * concatenation of the element's child node values, so text split over several nodes is
     * joined. Calling itemType here can trigger parseDetailItemType, which reads the XML directly
     * and does not call back into this method.
     */
    private String getRawValue(String elName) {
		NodeList nlm = ((Element)xmlNode).getElementsByTagName("Module");
		// With no Module elements at all, no field has a value. The empty string is what callers
		// such as getCurrency test to move on to a fallback.
		if (nlm == null || nlm.getLength() <= 0) {
			return "";
		}
		for (int i = 0; i < nlm.getLength(); i++) {
			Element em = (Element)nlm.item(i);
			// A Module named t_17 is never searched, whatever the item type.
			if (!em.getAttribute("name").equals("t_17")) {
				// modules t_91 and t_99/t_101 only apply to specific item types
				if (em.getAttribute("name").equals("t_91") && itemType() != GCM_INDEX_DETAIL_TYPE)
					continue;
				// Outside currency items, a value found only in t_99 or t_101 is not returned, and
				// the search goes on to later Modules.
				if ((em.getAttribute("name").equals("t_99") || em.getAttribute("name").equals("t_101")) && itemType() != GCM_CURRENCY_DETAIL_TYPE)
					continue;

				// getElementsByTagName matches descendants at any depth, so an element nested
				// deeper in the Module still counts. item(0) is the first match in document order.
				NodeList nl = em.getElementsByTagName(elName);

				if (nl != null && nl.getLength() > 0) {
					Element e = (Element)nl.item(0);
					NodeList nl2 = e.getChildNodes();

					if (nl2 != null) {
						String s = "";
						for(int j = 0; j < nl2.getLength(); j++) {
							Node n3 = nl2.item(j);
							if (n3 != null) {
								s += n3.getNodeValue();
							}
						}
						// Returns as soon as the element exists, even when its text is empty, and
						// later Modules are not consulted. So an empty match in an early Module
						// takes precedence over a filled one further on.
						return s;
					}
				}
			}
		}

		return "";
	}

	/**
	 * Node-scoped variant used by getDisplayItemFromNode. It applies the same text join to the
	 * first elName under em, with no Module filtering and no type check, and returns "" when the
	 * element is absent.
	 */
	private String getRawValueFromElement (Element em, String elName)
	{
		NodeList nl = em.getElementsByTagName(elName);
		if (nl != null && nl.getLength() > 0) {
			Element e = (Element)nl.item(0);
			NodeList nl2 = e.getChildNodes();

				String s = "";
				for(int j = 0; j < nl2.getLength(); j++) {
					Node n3 = nl2.item(j);
					if (n3 != null) {
						s += n3.getNodeValue();
					}
				}
				return s;
		}
		return "";
	}


	// Display the value, the name and the field type of an XML element name

    @Override
	public String getValue(String elName) {
		return getDisplayItem(elName).value;
	}
	
    @Override
	public String getDisplayName(String elName) {
		NodeList nl = ((Element)xmlNode).getElementsByTagName(elName);
		return getDisplayNameFromNodeList(nl);
	}

    /**
     * Same label lookup, scoped to node; getDisplayItemFromNode uses it.
     */
    private String getDisplayNameFromNode(String elName, Node node) {
		NodeList nl = ((Element)node).getElementsByTagName(elName);
		return getDisplayNameFromNodeList(nl);
	}
    
	/**
	 * Returns "" both when the list is empty and when the element has no name attribute, because
	 * DOM getAttribute yields an empty string for a missing attribute. Callers therefore never see
	 * null from here.
	 */
	private String getDisplayNameFromNodeList(NodeList nl)
	{
		if (nl != null && nl.getLength() > 0) {
			Element e = (Element)nl.item(0);
			return e.getAttribute("name");
		}
		return "";
	}

	// Functions for company data, descriptions, cost, advantages, disadvantages, notes, DISCLAIMER
	public DisplayItem getCompanyDescription() {

		// The company text comes from gen_portrait and goes through the same formatting as other
		// fields; a fresh row with the same label and value is returned.
		DisplayItem i = getDisplayItem("gen_portrait");
		return new DisplayItem(i.name, i.value);
	}

	public DisplayItem getProductDescription() {
		DisplayItem i = getDisplayItem("str_description");
		// An empty value or a lone "-" counts as missing, so the predefined text under
		// str_predef_desc is used instead. Its label replaces the original label too.
		if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
			i = getDisplayItem("str_predef_desc");
		}

		return new DisplayItem(i.name, i.value);
	}

	public DisplayItem getYieldCalculation() {
		DisplayItem i = getDisplayItem("str_description_yield");

		return new DisplayItem(i.name, i.value);
	}

	public DisplayItem getAdvantages() {
		DisplayItem i = getDisplayItem("advantage");
		if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
			i = getDisplayItem("predef_adv");
		}

		return new DisplayItem(i.name, i.value);
	}

	public DisplayItem getDisadvantages() {
		// Four sources are tried in order (disadvantage, awareness, predef_disadv,
		// predef_awareness), stopping at the first usable value. When none is usable, the row from
		// the last lookup is returned, with its own label and a value that may be empty or "-".
		DisplayItem i = getDisplayItem("disadvantage");

		if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
			i = getDisplayItem("awareness");
		}
		if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
			i = getDisplayItem("predef_disadv");
		}
		if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
			i = getDisplayItem("predef_awareness");
		}
		return new DisplayItem(i.name, i.value);
	}

	public DisplayItem getPaymentNotes() {
		DisplayItem i = getDisplayItem("payment_notes");

		return new DisplayItem(i.name, i.value);
	}
	
	public DisplayItem getSettlement() {
		DisplayItem i = getDisplayItem(NODE_BOND_SETTLEMENT);

		return new DisplayItem(i.name, i.value);
	}
	
	public DisplayItem getLegalNote() {
		DisplayItem i = getDisplayItem("legal_text");

		return new DisplayItem(i.name, i.value);
	}
	
	public DisplayItem getFundDisclaimer()
	{
		DisplayItem i = getDisplayItem("str_disclaimer_text");

		return new DisplayItem(i.name, i.value);
	}
	
	public DisplayItem getFundDisclaimerTitle()
	{
		// Unlike most getters here, this returns the row from getDisplayItem directly rather than
		// a copy.
		return getDisplayItem("str_disclaimer_headline");
	}
	
	public DisplayItem getFundDisclaimerCombined()
	{
		// Uses the headline's value as the label and the disclaimer text as the value, so the
		// headline element's own label is not shown.
		return new DisplayItem(getFundDisclaimerTitle().value, getFundDisclaimer().value);
	}
	
    public DisplayItem getInvestmentPolicy() {
        return getDisplayItem("str_investment_policy");
    }
    
	public DisplayItem getSecondaryMarket() {
        DisplayItem i = getDisplayItem("str_secondary_market");
        // Same empty-or-dash fallback as getProductDescription, here falling back to
        // str_predef_secondary_market.
        if (i.value == null || i.value.length() == 0 || i.value.equals("-")) {
            i = getDisplayItem("str_predef_secondary_market");
        }
        
        return new DisplayItem(i.name, i.value);
    }
	
	public DisplayItem getDisclaimer() {
		return getDisplayItem("str_disclaimer_text");
	}

	// Main function that pulls all data

	// This function handles everything from a displayField (ex: price) to a detail value (ex: EST) 
	public DisplayItem getDisplayItem(String itemID) {
        String formatID = itemID;   //for the format, preferably
        
	    // prem_minimum_yield has no element of its own here. The text comes from minimum_yield,
	    // while formatID keeps prem_minimum_yield. So formatDisplayField receives the ID that
	    // getFormatForDisplayField maps to FIELD_FORMAT_MINIMUM_YIELD, not the unsigned-percent
	    // ID.
	    if (itemID.equals("prem_minimum_yield")) {  //reuse functionality
	        itemID = "minimum_yield";
	        formatID = "prem_minimum_yield";
	    }
	    
		String name = getDisplayName(itemID);

		// These fields take their label from string resources instead of the element's name
		// attribute; both currency IDs share GCM_Sort_currency.
		if (itemID.equals("str_base-interest-rate"))
			name = EBUtils.getStringFromResource(R.string.GCM_base_interest_rate_name);
		
		else if (itemID.equals("currency_bo") )
			name = EBUtils.getStringFromResource(R.string.GCM_Sort_currency);
		
		
		else if (itemID.equals("gen_currency") )
		    name = EBUtils.getStringFromResource(R.string.GCM_Sort_currency);
		
		String value = getRawValue(itemID);
		
		// A redemption price of "-" blanks the whole row, label included, so the row shows as
		// empty rather than as a dash.
		if (itemID.equals("stp_redemption-price") && value.equals("-"))  {
			name = ""; value = "";
		}

		// replaceAll treats "<br>" as a regular expression, which here matches the literal tag.
		// For example, "A<br>B" becomes "A, B".
		if (itemID.equals(NODE_STR_UNDERLYING_NAME)) {
			value = value.replaceAll("<br>", ", ");
		}


		// price, bid and ask stay raw so that getPrice can parse them. Every other field, unknown
		// IDs included, goes through formatDisplayField together with formatID.
		if (value != null && !formatID.equals(NODE_PRICE) && !formatID.equals("bid") && !formatID.equals("ask")) {
			value = formatDisplayField(value, formatID);
		}

		return new DisplayItem(name, value);

	}

	// This function handles everything from a displayField (ex: price) to a detail value (ex: EST) 
	public DisplayItem getDisplayItemFromNode(Node node,String itemID) {
	    String formatID = itemID;   //for the format, preferably
	    
	    if (itemID.equals("prem_minimum_yield")) {  //reuse functionality
	        itemID = "minimum_yield";
	        formatID = "prem_minimum_yield";
	    }
	    
		String name = getDisplayNameFromNode(itemID, node);

		if (itemID.equals("str_base-interest-rate"))
			name = EBUtils.getStringFromResource(R.string.GCM_base_interest_rate_name);
		

		String value = getRawValueFromElement((Element)node, itemID);

		if (itemID.equals("stp_redemption-price") && value.equals("-"))  {
			name = ""; value = "";
		}

		if (itemID.equals(NODE_STR_UNDERLYING_NAME)) {
			value = value.replaceAll("<br>", ", ");
		}

		if (value != null && !formatID.equals(NODE_PRICE) && !formatID.equals("bid") && !formatID.equals("ask")) {
			value = formatDisplayField(value, formatID);
		}

		return new DisplayItem(name, value);
	}

	/**
	 * Appends the row for itemID unconditionally, so a field with no element still adds a row,
	 * holding whatever getDisplayItem makes of an empty value.
	 */
	private void addDisplayItem(ArrayList<DisplayItem> m, String itemID) 
	{
		m.add(getDisplayItem(itemID));
	}
	
	void addDisplayItem(ArrayList<DisplayItem> m, Node node, String itemID) 
	{		
		m.add(getDisplayItemFromNode(node, itemID));
	}
	
	/**
	 * In this two-string form the suffix is treated as another element ID, not as literal text.
	 */
	private void addDisplayItem(ArrayList<DisplayItem> m,String itemID, String itemSuffix)
	{
		addDisplayItem(m,itemID,itemSuffix,false);
	}
	
	void addDisplayItem(ArrayList<DisplayItem> m,Node node,String itemID, String itemSuffix)
	{
		addDisplayItemFromNode(m,node,itemID,itemSuffix,false);
	}

	/**
	 * Adds a row with a fixed label and value, bypassing lookup and formatting.
	 */
	void addConstantDisplayItem(ArrayList<DisplayItem> m, String itemName, String itemValue) {
		m.add(new DisplayItem(itemName,itemValue));
	}

	/**
	 * Builds a value row with a unit. With isLiteral, the suffix is text appended after a space,
	 * so implied volatility "23.45" becomes "23.45 %". Otherwise the suffix names a second element
	 * whose value is joined after a space, so market cap "1,234" and currency "EUR" give "1,234
	 * EUR". A value of "-" is added alone, so no unit trails a dash. The suffix element's label is
	 * discarded.
	 */
	private void addDisplayItem(ArrayList<DisplayItem> m,String itemID, String itemSuffix, boolean isLiteral)
	{
		if (isLiteral) {
			DisplayItem it = getDisplayItem(itemID);
			if (it.value.equals("-")) {
				m.add(it);
			} else {
				m.add(it.append(" ").append(itemSuffix));
			}
		} else {
			DisplayItem it = getDisplayItem(itemID);
			if (it.value.equals("-")) {
					m.add(it);
			} else if (itemID.equals(NODE_GEN_MATURITY_YEAR)){
				m.add(getDisplayItem(itemID).append("-").append(getDisplayItem(itemSuffix)));
			} else {
				m.add(getDisplayItem(itemID).append(" ").append(getDisplayItem(itemSuffix)));
			}
		}
	}

	/**
	 * Node-scoped twin of the four-argument addDisplayItem. It applies the same dash and separator
	 * rules but reads every value through getDisplayItemFromNode.
	 */
	private void addDisplayItemFromNode(ArrayList<DisplayItem> m, Node node, String itemID, String itemSuffix, boolean isLiteral)
	{
		if (isLiteral) {
			DisplayItem it = getDisplayItemFromNode(node, itemID);
			if (it.value.equals("-")) {
				m.add(it);
			} else {
				m.add(it.append(" ").append(itemSuffix));
			}
		} else {
			DisplayItem it = getDisplayItemFromNode(node, itemID);
			if (it.value.equals("-")) {
				m.add(it);
			} else if (itemID.equals(NODE_GEN_MATURITY_YEAR)){
				m.add(getDisplayItemFromNode(node, itemID).append("-").append(getDisplayItemFromNode(node, itemSuffix)));
			} else {
				m.add(getDisplayItemFromNode(node, itemID).append(" ").append(getDisplayItemFromNode(node, itemSuffix)));
			}
		}
	}

	// Maps a display field to its format type
	@Override
	protected int getFormatForDisplayField(String displayField) {

		int formatType = FIELD_FORMAT_STRING;

		if (displayField.equals(NODE_PRICE) || displayField.equals(NODE_GEN_UNDERLYING_PRICE)
				|| displayField.equals(NODE_STR_PRICE_UNDERLYING) || displayField.equals("str_discount")
				|| displayField.equals("str_leverage") || displayField.equals(NODE_STR_IMPLIED_VOLA)
				|| displayField.equals(NODE_STR_ISSUE_PRICE) || displayField.equals(NODE_AI_PERF_MID)
				|| displayField.equals(NODE_AI_MANAGEMENT_FEE) || displayField.equals(NODE_AI_PERF_YTD)
				|| displayField.equals(NODE_AI_PERFORMANCE_FEE) || displayField.equals(NODE_AI_MINIMUM_INVESTMENT)
				|| displayField.equals(NODE_AI_MINIMUM_WITHDRAWL)
                || displayField.equals("bid") || displayField.equals("ask")
                || displayField.equals(NODE_FUND_TOTAL_ASSETS) || displayField.equals(NODE_FUND_TER)) {

			formatType = FIELD_FORMAT_FLOAT2;

			// Currency and interest-rate items get four decimals for these price-like fields
			// instead of two. For example, price on a currency item maps to FIELD_FORMAT_FLOAT4
			// rather than FIELD_FORMAT_FLOAT2.
			if (itemType() == GCM_CURRENCY_DETAIL_TYPE || itemType() == GCM_INTEREST_RATE_DETAIL_TYPE) {
				formatType = FIELD_FORMAT_FLOAT4;

			}

		} else if (displayField.equals(NODE_OPEN) || displayField.equals(NODE_HIGH) || displayField.equals(NODE_LOW) || displayField
				.equals(NODE_CLOSE_PREV_DAY)) {
			formatType = FIELD_FORMAT_FLOAT4;

		} else if (displayField.equals(NODE_STR_STRIKE)  || displayField.equals(NODE_STR_BONUS_LEVEL_ABS_UNDERLYING)
				|| displayField.equals(NODE_STR_REVERSELEVEL) || displayField.equals(NODE_STR_CAP_ABS)
				|| displayField.equals(NODE_STR_MAXAMOUNT) || displayField.equals(NODE_STR_BARRIER_ABS)
				|| displayField.equals(NODE_STR_BARRIER_ABS_TURBO)
				|| displayField.equals(NODE_STR_REDEMPTION_BARRIER)
				|| displayField.equals(NODE_STR_FINAL_REDEMPTION_BARRIER)
				|| displayField.equals(NODE_STR_COUPON_BARRIER) || displayField.equals(NODE_STR_MANAGEMENT_FACTOR)
				) {
			formatType = FIELD_FORMAT_FLOAT4;
	
		} else if (displayField.equals(NODE_STR_MONEYNESS)) {
			formatType = FIELD_FORMAT_MONEYNESS;

		} else if (displayField.equals(NODE_STR_BARRIER_DISTANCE_ABS)
				|| displayField.equals(NODE_STR_BARRIER_DISTANCE_ABS_TURBO)) {
			formatType = FIELD_FORMAT_FLOAT2;


		}
		else if (displayField.equals("opt_strike-price")) {
			if (itemType() == GCM_INTEREST_RATE_CAP_DETAIL_TYPE) {
				formatType = FIELD_FORMAT_FLOAT2;
			} else {
				formatType = FIELD_FORMAT_FLOAT3;
			}
		} else if (displayField.equals("stp_redemption-price")  || displayField.equals("str_pay-back-value")) {
			formatType = FIELD_FORMAT_FLOAT3;
		} else if ((displayField.equals("str_previous-ref-price") // StP items
				|| displayField.equals("str_previous-cash"))) {
			formatType = FIELD_FORMAT_FLOAT4;
		
		} else if (displayField.equals("str_factor")) {
			formatType = FIELD_FORMAT_INT;

		} else if (displayField.equals(NODE_STR_STOP_LOSS_BUFFER)) {
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_2;
		} else if (displayField.equals("str_stop-loss-barrier")) {
			formatType = FIELD_FORMAT_FLOAT4;
			
		} else if (displayField.equals("str_redemption-barrier-distance-pct")
				|| displayField.equals("str_final-redemption-barrier-distance-pct")) {
			formatType = FIELD_FORMAT_NUM_PERCENT_2;

		} else if (displayField.equals("diff_pct") || displayField.equals(NODE_STR_BONUS_YIELD_PCT)
				|| displayField.equals(NODE_STR_BONUS_YIELD_PCT_PA)
				|| displayField.equals(NODE_STR_BARRIER_PCT)
				|| displayField.equals(NODE_STR_BARRIER_DISTANCE_PCT)) {
			if (itemType() == GCM_CURRENCY_DETAIL_TYPE || itemType() == GCM_INTEREST_RATE_DETAIL_TYPE) {
				formatType = FIELD_FORMAT_NUM_PERCENT_4;
			} else {
				formatType = FIELD_FORMAT_NUM_PERCENT_2;
			}
		} else if (displayField.equals(NODE_GEN_MATURITY) || displayField.equals(NODE_BOND_COUPON_PAYMENT_DATE)
				|| displayField.equals(NODE_STR_MATURITY) || displayField.equals(NODE_STR_FIRST_TRADING_DAY)
				|| displayField.equals(NODE_STR_LAST_TRADING_DAY) || displayField.equals(NODE_STR_ISSUE_DATE)
				|| displayField.equals(NODE_AI_INCEPTION_DATE) || displayField.equals(NODE_FUND_INCEPTION)
				|| displayField.equals(NODE_FUND_DATE_REPORTING)) {
			formatType = FIELD_FORMAT_DATETIME;
		} else if (displayField.equals("datetime") || displayField.equals(NODE_GEN_UNDERLYING_TIMESTAMP)
				|| displayField.equals(NODE_STR_UNDERLYING_PRICE_TIMESTAMP) || displayField.equals(NODE_STR_DATE_UNDERLYING)) {
			formatType = FIELD_FORMAT_DATETIMESTAMP;
		} else if (displayField.equals("bon_ytm") || displayField.equals(NODE_BOND_REPAYMENT_VALUE)
				|| displayField.equals(NODE_MINIMUM_YIELD)
				|| displayField.equals(NODE_STR_GUARANTEED_CAPITAL_PCT) || displayField.equals("str_max-profit")
				|| displayField.equals("ai_performance_target") || displayField.equals(NODE_FUND_INITIAL_CHARGE)
				|| displayField.equals(NODE_FUND_ADMIN_FEE) || displayField.equals(NODE_FUND_MGMT_FEE)
				|| displayField.equals(NODE_STR_BARRIER_PCT_REVERSE)
				|| displayField.equals(NODE_STR_MANAGEMENT_FEE_PCT)) {
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_2;
		} else if (displayField.equals(NODE_STR_BASE_INTEREST_RATE)) {
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_100_2;
		} else if (displayField.equals("bon_coupon") || displayField.equals(NODE_STR_MIN_COUPON)
				|| displayField.equals(NODE_STR_COUPON) || displayField.equals(NODE_STR_COUPON_EXPRESS_PAYMENT)) {
			formatType = FIELD_FORMAT_NUM_UNSIGNED_PERCENT_3;
		} else if (displayField.equals(NODE_OPT_CONTRACT_SIZE) || displayField.equals("ai_subscriptions")
				|| displayField.equals("ai_redemptions") || displayField.equals(NODE_GEN_VOLUME)) {
			formatType = FIELD_FORMAT_INT;

		} else if (displayField.equals(NODE_STR_KNOCKED_OUT)
				|| displayField.equals("str_barrier-reached")) {
			formatType = FIELD_FORMAT_YESNODATETIME;
		} else if (displayField.equals(NODE_STR_QUANTO)) {
			formatType = FIELD_FORMAT_YESNO;
		} else if (displayField.equals(NODE_STR_RATIO)) {
			formatType = FIELD_FORMAT_FLOAT7;
		} else if (displayField.equals(NODE_GEN_MARKET_CAP)) {
		    formatType = FIELD_FORMAT_MARKET_CAP;
		} else if (displayField.equals("fnd_duration")) {
		    formatType = FIELD_FORMAT_FUND_DURATION;
		} else if (displayField.equals(NODE_FUND_INVESTOR_TOLERANCE)) {
            formatType = FIELD_FORMAT_FUND_INVESTOR_TOLERANCE;
        } else if (displayField.equals(NODE_PREM_MINIMUM_YIELD) || displayField.equals(NODE_STR_MAXIMUM_YIELD) || displayField.equals(NODE_STR_MINIMUM_RATE)
        			|| displayField.equals(NODE_STR_BASIC_LOWER_RATE) || displayField.equals(NODE_STR_PREMIUM_UPPER_RATE)) {
            formatType = FIELD_FORMAT_MINIMUM_YIELD;
        }

		return formatType;
	}

	/**
	 * Lists the rows for this item's own type, either cached or freshly parsed.
	 */
	public ArrayList<DisplayItem> getDisplayFields() {
		return getDisplayFields(itemType());
	}
	
	// This lists what fields will be listed under each section
	public ArrayList<DisplayItem> getDisplayFields(int fsc) {

		ArrayList<DisplayItem> outMap = new ArrayList<DisplayItem>();

		switch (fsc) {
				
		// Index, commodity spot and interest-rate items share one layout. The stock case below
		// adds market cap, currency adds the exchange rate, and future adds symbol, contract size
		// and maturity.
		case (GCM_INDEX_DETAIL_TYPE):
		case (GCM_COMMODITY_SPOT_DETAIL_TYPE):
        case (GCM_INTEREST_RATE_DETAIL_TYPE) :
			addDisplayItem(outMap, NODE_GEN_SECURITY_TYPE);
			addDisplayItem(outMap, NODE_OPEN);
			addDisplayItem(outMap, NODE_HIGH);
			addDisplayItem(outMap, NODE_LOW);
			addDisplayItem(outMap, NODE_CLOSE_PREV_DAY);
			addDisplayItem(outMap, NODE_GEN_VOLUME);
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE);
			addDisplayItem(outMap, NODE_GEN_COUNTRY);
			break;

		case (GCM_STOCK_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_GEN_SECURITY_TYPE);
			addDisplayItem(outMap, NODE_OPEN);
			addDisplayItem(outMap, NODE_HIGH);
			addDisplayItem(outMap, NODE_LOW);
			addDisplayItem(outMap, NODE_CLOSE_PREV_DAY);
			addDisplayItem(outMap, NODE_GEN_VOLUME);
			// Market cap is followed by the value of gen_marketcap-m_c, joined with a space.
			addDisplayItem(outMap, NODE_GEN_MARKET_CAP, NODE_GEN_MARKET_CAP_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE);
			addDisplayItem(outMap, NODE_GEN_COUNTRY);
			break;
		case (GCM_CURRENCY_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_GEN_SECURITY_TYPE);
			addDisplayItem(outMap, NODE_OPEN);
			addDisplayItem(outMap, NODE_HIGH);
			addDisplayItem(outMap, NODE_LOW);
			addDisplayItem(outMap, NODE_CLOSE_PREV_DAY);
			addDisplayItem(outMap, NODE_GEN_VOLUME);
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE);
			addDisplayItem(outMap, NODE_GEN_COUNTRY);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE_RATE);
			break;


		case (GCM_FUTURE_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_GEN_SECURITY_TYPE);
			addDisplayItem(outMap, NODE_GEN_SYMBOL);
			addDisplayItem(outMap, NODE_OPEN);
			addDisplayItem(outMap, NODE_HIGH);
			addDisplayItem(outMap, NODE_LOW);
			addDisplayItem(outMap, NODE_CLOSE_PREV_DAY);
			addDisplayItem(outMap, NODE_GEN_VOLUME);
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE);
			addDisplayItem(outMap, NODE_GEN_COUNTRY);
			addDisplayItem(outMap, NODE_FUT_CONTRACT_SIZE);
			// Maturity year and month values are joined with "-".
			addDisplayItem(outMap, NODE_GEN_MATURITY_YEAR, NODE_GEN_MATURITY_MONTH);
			break;
			
		case (GCM_BOND_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_BOND_TYPE_OF_BOND);
			addDisplayItem(outMap, NODE_BOND_STYLE);	
			addDisplayItem(outMap, NODE_BOND_CURRENCY);
			addDisplayItem(outMap, NODE_BOND_COUPON);
			addDisplayItem(outMap, NODE_BOND_COUPON_STYLE);
			addDisplayItem(outMap, NODE_BOND_COUPON_PAYMENT_DATE);
			addDisplayItem(outMap, NODE_BOND_COUPON_PAYMENT_PERIOD);
			addDisplayItem(outMap, NODE_BOND_YTM);
			addDisplayItem(outMap, NODE_GEN_MATURITY);
			addDisplayItem(outMap, NODE_BOND_REPAYMENT_VALUE);
			addDisplayItem(outMap, NODE_BOND_REFERENCE_ENTITIES);
			// The last bond row is the DisplayItem that XmlParsing.getUnderlyings returns for this
			// item, added as is.
			outMap.add(XmlParsing.getUnderlyings(this));
			break;
			
		case (GCM_STRUCT_BOND_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_BOND_TYPE_OF_BOND);
			addDisplayItem(outMap, NODE_BOND_REFERENCE_ENTITIES);
			addDisplayItem(outMap, NODE_BOND_CURRENCY);
			addDisplayItem(outMap, NODE_BOND_MINIMUM_YIELD);
			addDisplayItem(outMap, NODE_GEN_MATURITY);
			break;
		case (GCM_BONUS_CERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			addDisplayItem(outMap, NODE_STR_RATIO);
			addDisplayItem(outMap, NODE_STR_BONUS_LEVEL_ABS_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_BONUS_YIELD_PCT);
			addDisplayItem(outMap, NODE_STR_BONUS_YIELD_PCT_PA);
			addDisplayItem(outMap, NODE_STR_BARRIER_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_BARRIER_DISTANCE_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_BARRIER_REACHED);
			addDisplayItem(outMap, NODE_STR_CAP_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_REVERSELEVEL, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_MAXAMOUNT, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
			// The quanto row appears for bonus certificates only when EBUtils.isBuildVersionCZ()
			// returns true.
			if (EBUtils.isBuildVersionCZ())
				addDisplayItem(outMap, NODE_STR_QUANTO);
			break;
		case (GCM_REVERSE_CONVERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			// These underlying-specific rows are left out when XmlParsing.hasMultipleUnderlyings
			// returns true. The same check guards strike, barrier and barrier distance below.
			if (!XmlParsing.hasMultipleUnderlyings(this)) {
				addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
				addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
				addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			}
			addDisplayItem(outMap, NODE_STR_COUPON);
			addDisplayItem(outMap, NODE_STR_BARRIER_PCT_REVERSE);
			if (!XmlParsing.hasMultipleUnderlyings(this)) {
				addDisplayItem(outMap, NODE_STR_STRIKE, NODE_STR_UNDERLYING_CURRENCY);
				addDisplayItem(outMap, NODE_STR_BARRIER_ABS, NODE_STR_UNDERLYING_CURRENCY);
				addDisplayItem(outMap, NODE_STR_BARRIER_DISTANCE_PCT);
			}
			addDisplayItem(outMap, NODE_STR_BARRIER_REACHED);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			break;
		case (GCM_DISCOUNT_CERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			addDisplayItem(outMap, NODE_STR_RATIO);
			addDisplayItem(outMap, NODE_STR_DISCOUNT);
			addDisplayItem(outMap, NODE_STR_CAP_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_MAX_PROFIT);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
			break;
		case (GCM_INDEX_CERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			addDisplayItem(outMap, NODE_STR_RATIO);
			addDisplayItem(outMap, NODE_STR_MANAGEMENT_FEE_PCT);
			addDisplayItem(outMap, NODE_STR_MANAGEMENT_FACTOR);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
			break;
		case (GCM_TWIN_WIN_CERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			addDisplayItem(outMap, NODE_STR_BARRIER_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_BARRIER_DISTANCE_ABS, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_BARRIER_REACHED);
			addDisplayItem(outMap, NODE_STR_LEVERAGE);
			addDisplayItem(outMap, NODE_STR_CAP_ABS);
			addDisplayItem(outMap, NODE_STR_STRIKE, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			break;
		case (GCM_OTHER_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP) ;
			// This layout shows the underlying currency as its own row, as well as after the
			// underlying price.
			addDisplayItem(outMap, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
			addDisplayItem(outMap, NODE_STR_ISSUE_PRICE);
			addDisplayItem(outMap, NODE_STR_RATIO);
			addDisplayItem(outMap, NODE_STR_FIRST_TRADING_DAY);
			addDisplayItem(outMap, NODE_STR_QUANTO);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			break;
		case (GCM_WARRANT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);	
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_OPTION_TYPE);
			addDisplayItem(outMap, NODE_STR_OPTION_STYLE);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP);

			addDisplayItem(outMap, NODE_STR_STRIKE, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap, NODE_STR_MONEYNESS);
			
			// Literal suffix: "%" is appended as text, not looked up as an element.
			addDisplayItem(outMap, NODE_STR_IMPLIED_VOLA, "%", true);

			addDisplayItem(outMap, NODE_STR_RATIO);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
			break;
		case (GCM_TURBO_CERT_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);			
			addDisplayItem(outMap, NODE_STR_LONG_SHORT);			
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
			addDisplayItem(outMap,NODE_STR_UNDERLYING_PRICE_TIMESTAMP);
			addDisplayItem(outMap, NODE_STR_STRIKE, NODE_STR_UNDERLYING_CURRENCY);
			// When EBUtils.isBuildVersionAT() returns true, the plain barrier fields are shown;
			// otherwise the turbo tags are shown. getFormatForDisplayField gives both pairs the
			// same formats.
			if (EBUtils.isBuildVersionAT()) {
				addDisplayItem(outMap, NODE_STR_BARRIER_ABS, NODE_STR_UNDERLYING_CURRENCY);
				addDisplayItem(outMap, NODE_STR_BARRIER_DISTANCE_ABS, NODE_STR_UNDERLYING_CURRENCY);
            } else {
				addDisplayItem(outMap, NODE_STR_BARRIER_ABS_TURBO, NODE_STR_UNDERLYING_CURRENCY);
				addDisplayItem(outMap, NODE_STR_BARRIER_DISTANCE_ABS_TURBO, NODE_STR_UNDERLYING_CURRENCY);
			}
			// Knocked-out status maps to FIELD_FORMAT_YESNODATETIME, the same format as
			// barrier-reached.
			addDisplayItem(outMap, NODE_STR_KNOCKED_OUT);
			
			addDisplayItem(outMap, NODE_STR_PAY_BACK_VALUE, NODE_STR_CURRENCY);			
			addDisplayItem(outMap, NODE_STR_LEVERAGE);
			addDisplayItem(outMap, NODE_STR_RATIO);
			
			addDisplayItem(outMap, NODE_STR_FIRST_TRADING_DAY);
			addDisplayItem(outMap, NODE_STR_QUANTO);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
			break;
		case (GCM_FUND_DETAIL_TYPE) :
			addDisplayItem(outMap, NODE_FUND_ISSUER);
			addDisplayItem(outMap, NODE_FUND_TYPE);
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_FUND_INCEPTION);
			addDisplayItem(outMap, NODE_FUND_DURATION);
			// Total assets are followed by the value of gen_currency_base.
			addDisplayItem(outMap, NODE_FUND_TOTAL_ASSETS, NODE_GEN_CURRENCY_BASE);
			addDisplayItem(outMap, NODE_FUND_INITIAL_CHARGE);
			addDisplayItem(outMap, NODE_FUND_MGMT_FEE);
			addDisplayItem(outMap, NODE_FUND_MIN_INVESTMENT);
			addDisplayItem(outMap, NODE_FUND_REC_HOLDING_PER);
			addDisplayItem(outMap, NODE_FUND_INVESTOR_TOLERANCE);
	        addDisplayItem(outMap, NODE_FUND_INVESTOR_TOLERANCE_SCALE);
			break;
		case (GCM_BEST_GARANT_DETAIL_TYPE) :
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);	
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_MIN_COUPON);			
			addDisplayItem(outMap, NODE_STR_GUARANTEED_CAPITAL_PCT);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			break;
		case (GCM_GUARANTEE_PROD_DETAIL_TYPE) :
			addDisplayItem(outMap, NODE_STR_ISSUER);
			addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);	
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_STR_MIN_COUPON);			
			addDisplayItem(outMap, NODE_STR_GUARANTEED_CAPITAL_PCT);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			break;
		case (GCM_OPTION_DETAIL_TYPE) :
			addDisplayItem(outMap, NODE_GEN_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_SECURITY_TYPE);
			addDisplayItem(outMap, NODE_GEN_TYPE);
			addDisplayItem(outMap, NODE_GEN_STYLE);
			addDisplayItem(outMap, NODE_GEN_EXCHANGE);
			addDisplayItem(outMap, NODE_GEN_UNDERLYING_NAME);
			addDisplayItem(outMap, NODE_GEN_UNDERLYING_PRICE);
			addDisplayItem(outMap, NODE_GEN_UNDERLYING_TIMESTAMP);
			// The strike price carries the strike currency as a suffix, and the strike currency
			// also gets a row of its own just after.
			addDisplayItem(outMap, NODE_OPT_STRIKE_PRICE,NODE_OPT_STRIKE_CURRENCY);
			addDisplayItem(outMap, NODE_OPT_STRIKE_CURRENCY);
			addDisplayItem(outMap, NODE_GEN_MATURITY);
			addDisplayItem(outMap, NODE_OPT_CONTRACT_SIZE);
			break;
        case (GCM_INTEREST_RATE_CAP_DETAIL_TYPE) :
          
            addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);
            addDisplayItem(outMap, NODE_STR_REDEMPTION_TYPE);
            // The label of the base interest rate comes from a resource string, not from the
            // element.
            addDisplayItem(outMap, NODE_STR_BASE_INTEREST_RATE);
            addDisplayItem(outMap, NODE_STR_ISSUER);
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
            addDisplayItem(outMap, NODE_STR_STRIKE, NODE_STR_UNDERLYING_CURRENCY);
            addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
            addDisplayItem(outMap, NODE_STR_COMMENCEMENT_DATE);
            
            addDisplayItem(outMap, NODE_STR_MATURITY);
            break;
		// The four premium and golden deposit cases list the same twelve fields in the same order.
		// Their product type comes from product_type, not from str_product-type.
		case (GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE):
			addDisplayItem(outMap, NODE_PRODUCT_TYPE);
			addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
			addDisplayItem(outMap, NODE_STR_CURRENCY);
			addDisplayItem(outMap, NODE_STR_UNDERLYING);
			addDisplayItem(outMap, NODE_STR_MATURITY);
			addDisplayItem(outMap, NODE_STR_MINIMUM_RATE);
			addDisplayItem(outMap, NODE_STR_BASIC_LOWER_RATE);
			addDisplayItem(outMap, NODE_STR_PREMIUM_UPPER_RATE);
			addDisplayItem(outMap, NODE_STR_RANGE_WIDTH);
			addDisplayItem(outMap, NODE_STR_BARRIER_PCT);
			addDisplayItem(outMap, NODE_PREM_MINIMUM_YIELD);
			addDisplayItem(outMap, NODE_STR_MAXIMUM_YIELD);
			break;
        case (GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE):
            addDisplayItem(outMap, NODE_PRODUCT_TYPE);
            addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING);
            addDisplayItem(outMap, NODE_STR_MATURITY);
            addDisplayItem(outMap, NODE_STR_MINIMUM_RATE);
            addDisplayItem(outMap, NODE_STR_BASIC_LOWER_RATE);
            addDisplayItem(outMap, NODE_STR_PREMIUM_UPPER_RATE);
            addDisplayItem(outMap, NODE_STR_RANGE_WIDTH);
            addDisplayItem(outMap, NODE_STR_BARRIER_PCT);
            addDisplayItem(outMap, NODE_PREM_MINIMUM_YIELD);
            addDisplayItem(outMap, NODE_STR_MAXIMUM_YIELD);
            break;
        case (GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE):
            addDisplayItem(outMap, NODE_PRODUCT_TYPE);
            addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING);
            addDisplayItem(outMap, NODE_STR_MATURITY);
            addDisplayItem(outMap, NODE_STR_MINIMUM_RATE);
            addDisplayItem(outMap, NODE_STR_BASIC_LOWER_RATE);
            addDisplayItem(outMap, NODE_STR_PREMIUM_UPPER_RATE);
            addDisplayItem(outMap, NODE_STR_RANGE_WIDTH);
            addDisplayItem(outMap, NODE_STR_BARRIER_PCT);
            addDisplayItem(outMap, NODE_PREM_MINIMUM_YIELD);
            addDisplayItem(outMap, NODE_STR_MAXIMUM_YIELD);
            break;

        case (GCM_GOLDEN_DEPOSIT_DETAIL_TYPE):
            addDisplayItem(outMap, NODE_PRODUCT_TYPE);
            addDisplayItem(outMap, NODE_STR_ISSUE_DATE);
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING);
            addDisplayItem(outMap, NODE_STR_MATURITY);
            addDisplayItem(outMap, NODE_STR_MINIMUM_RATE);
            addDisplayItem(outMap, NODE_STR_BASIC_LOWER_RATE);
            addDisplayItem(outMap, NODE_STR_PREMIUM_UPPER_RATE);
            addDisplayItem(outMap, NODE_STR_RANGE_WIDTH);
            addDisplayItem(outMap, NODE_STR_BARRIER_PCT);
            addDisplayItem(outMap, NODE_PREM_MINIMUM_YIELD);
            addDisplayItem(outMap, NODE_STR_MAXIMUM_YIELD);
            break;
        case (GCM_FACTOR_CERT_DETAIL_TYPE):
            addDisplayItem(outMap, NODE_STR_ISSUER);
            addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);  
            addDisplayItem(outMap, NODE_STR_LONG_SHORT);    
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
            addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
            addDisplayItem(outMap,NODE_STR_UNDERLYING_PRICE_TIMESTAMP);
            // The previous reference price and the stop-loss barrier take the underlying currency,
            // while the previous cash takes the value of the currency element.
            addDisplayItem(outMap, NODE_STR_PREVIOUS_REF_PRICE, NODE_STR_UNDERLYING_CURRENCY);
            addDisplayItem(outMap, NODE_STR_FACTOR);
            addDisplayItem(outMap, NODE_STR_STOP_LOSS_BUFFER);
            addDisplayItem(outMap, NODE_STR_STOP_LOSS_BARRIER, NODE_STR_UNDERLYING_CURRENCY);
            // The suffix "currency" is an element ID here, so the value of the currency element is
            // appended, not the word itself.
            addDisplayItem(outMap, NODE_STR_PREVIOUS_CASH, "currency");
            addDisplayItem(outMap, NODE_STR_FIRST_TRADING_DAY);
            addDisplayItem(outMap, NODE_STR_QUANTO);
            addDisplayItem(outMap, NODE_STR_MATURITY);
            addDisplayItem(outMap, NODE_STR_REDEMPTION_PRICE, NODE_STR_CURRENCY);
            break;
        case (GCM_EXPRESS_BOND_DETAIL_TYPE):
            addDisplayItem(outMap, NODE_STR_ISSUER);
            addDisplayItem(outMap, NODE_STR_PRODUCT_TYPE);  
            addDisplayItem(outMap, NODE_STR_TYPE);    
            addDisplayItem(outMap, NODE_STR_CURRENCY);
            addDisplayItem(outMap, NODE_STR_UNDERLYING_NAME);
            if (!XmlParsing.hasMultipleUnderlyings(this)) {
                addDisplayItem(outMap, NODE_STR_PRICE_UNDERLYING, NODE_STR_UNDERLYING_CURRENCY);
                addDisplayItem(outMap, NODE_STR_UNDERLYING_PRICE_TIMESTAMP);
            }
            // Coupon payment and coupon style are shown whatever the result of the
            // multiple-underlyings check.
            addDisplayItem(outMap, NODE_STR_COUPON_EXPRESS_PAYMENT);
            addDisplayItem(outMap, NODE_STR_COUPON_STYLE);
            if (!XmlParsing.hasMultipleUnderlyings(this)) {
                addDisplayItem(outMap, NODE_STR_COUPON_BARRIER, NODE_STR_UNDERLYING_CURRENCY);    //coupon
                addDisplayItem(outMap, NODE_STR_REDEMPTION_BARRIER, NODE_STR_UNDERLYING_CURRENCY);    //redemption
                
                // Each barrier-distance percentage is added directly as its own row, without a
                // unit suffix.
                DisplayItem redemptionBarrier = getDisplayItem(NODE_STR_REDEMPTION_BARRIER_DIST_PCT);
                outMap.add(redemptionBarrier);
                
                addDisplayItem(outMap, NODE_STR_FINAL_REDEMPTION_BARRIER, NODE_STR_UNDERLYING_CURRENCY); //final redemption
                DisplayItem finalBarrier = getDisplayItem(NODE_STR_FINAL_REDEMPTION_BARRIER_DIST_PCT);
                outMap.add(finalBarrier);
            }
                
            addDisplayItem(outMap, NODE_STR_MATURITY);            
            break;
		default:
			break;
		}

		return outMap;
	}

	// Charts
	
	public ArrayList<DisplayItem> getChartURLs() {
		ArrayList<DisplayItem> outA = new ArrayList<DisplayItem>();
		
		NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
		
		if (nl == null || nl.getLength() <= 0)
			return outA;
		
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element)nl.item(i);
			NodeList nl2 = e.getChildNodes();
			
			for (int k = 0; k < nl2.getLength(); k++) {
				try {
					// Child lists also hold text and other non-element nodes. The cast fails for
					// those, and the catch below moves on to the next child.
					Element e2 = (Element)nl2.item(k);
					if (e2.getTagName().contains(MODULE_CHART_URLKEY)) {
						NodeList nl3 = e2.getChildNodes();
						String s = "";
						String na = e2.getAttribute("name");
						
						for (int j = 0; j < nl3.getLength(); j++) {
							Node n = nl3.item(j);
							if (n != null) {
								s += n.getNodeValue();
							}
						}
						
						// The length check runs before substring(0, 1), so only non-empty text is
						// inspected. Text beginning with "-", such as "-" or "-x", is skipped.
						if (s != null && s.length() > 0 && !s.substring(0, 1).equalsIgnoreCase("-")) {
							outA.add(new DisplayItem(na, s));
						}
					}
				}
				catch (ClassCastException e1) {
					// ignore non-element child nodes
				}
			}
		}
		
		return outA;
	}
	
	
	// Detail Item Type
	
	@Override
	public int itemType() {

		// Any value other than the -2 sentinel, GCM_NO_DETAIL_TYPE included, is treated as final.
		if (factsheetCode == GCM_UNPARSED_DETAIL_TYPE) {
			factsheetCode = parseDetailItemType();
		}

		return factsheetCode;

	}

	/**
	 * Decides the item type from Modules in document order. The first Module that yields a type
	 * wins, and a Module whose checks match nothing is passed over. Index, stock, currency,
	 * commodity spot and future types are never returned here.
	 */
	private int parseDetailItemType() {

		NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");

		if (nl != null && nl.getLength() > 0) {

			for (int i = 0; i < nl.getLength(); i++) {

				Element e = (Element)nl.item(i);

				String moduleName = e.getAttribute("name");

				if (moduleName.equals("t_506")) { // fund
                    return GCM_FUND_DETAIL_TYPE;

				} else if (moduleName.equals("t_28") || moduleName.equals("t_38") ) {  //bond items

					// Bond Modules read the first bon_type-of-bond_id. A value of 4 gives the
					// structured bond type; 2, any other number, non-numeric text or no text all
					// give the plain bond type. A bond Module without that tag does not decide the
					// type, and the scan goes on.
					NodeList nl2 = e.getElementsByTagName("bon_type-of-bond_id");
					
					if (nl2.getLength() > 0) {
						
						// Only the first child node is read, and an element with no children gives
						// the plain bond type.
						Node valueNode = nl2.item(0).getFirstChild();
						String nv = valueNode != null ? valueNode.getNodeValue() : null;
						
						if (nv == null) {
							return GCM_BOND_DETAIL_TYPE;
						}
						
						try {
							int bt = Integer.parseInt(nv);
							if (bt == 4) {
								return GCM_STRUCT_BOND_DETAIL_TYPE;
							}
							if (bt == 2) {
								return GCM_BOND_DETAIL_TYPE;
							}
						} catch (NumberFormatException e1) {
							// fall back to the default bond type
						}					
						// Reached for any number other than 4 or 2 and after a
						// NumberFormatException. For example, "7" or "abc" both give the plain
						// bond type.
						return GCM_BOND_DETAIL_TYPE;
					}

				} else if (moduleName.equals("t_138")) {
					return GCM_WARRANT_DETAIL_TYPE;
				} else if (moduleName.equals("t_159") || moduleName.equals("t_96")) { // nonstandard option detection
					// The security type text is compared with resource strings, so a match needs
					// the resource text to equal the feed's text exactly. If neither string
					// matches, the scan keeps going.
					NodeList nl2 = e.getElementsByTagName("gen_securitytype");
				    
				    if (nl2.getLength() > 0) {
				    	Node valueNode = nl2.item(0).getFirstChild();
				    	String itemVal = valueNode != null ? valueNode.getNodeValue() : null;

				    	if (itemVal != null) {

				    		String optionName = EBUtils.getStringFromResource(R.string.GCM_Security_Option);
				    		if (itemVal.equals(optionName)) { // option Security type
				    			return GCM_OPTION_DETAIL_TYPE;
					        }
					        String interestRateName = EBUtils.getStringFromResource(R.string.GCM_Security_InterestRate);
					        if (itemVal.equals(interestRateName)) { // interest rate Security type
					        	 return GCM_INTEREST_RATE_DETAIL_TYPE;
				    			   }
				    		
				    	}
				    }

				} else if (moduleName.equals("t_45")) {
					// A t_45 Module decides the type only when it contains an
					// ai_structured_product element.
					NodeList nl2 = e.getElementsByTagName("ai_structured_product");

					if (nl2.getLength() > 0) {
						return GCM_ALTERNATIVE_INVESTMENT_DETAIL_TYPE;
					}

				} else if (moduleName.equals("t_402")) {   // Interest Rate Cap
					NodeList nl2 = e.getElementsByTagName("str_product-type");
				    
				    if (nl2.getLength() > 0) {
					    	
				    	// Only the first child node of str_product-type is compared with the cap
				    	// product name.
				    	String capName = EBUtils.getStringFromResource(R.string.GCM_Prod_InterestRateCap);
				    	// the product type is compared against the localized product name
				    	NodeList nl3 = nl2.item(0).getChildNodes();
				    	if (nl3.getLength() > 0) {
	    					String nodeValue = nl3.item(0).getNodeValue();
	    					if (nodeValue != null && nodeValue.equals(capName)) { 
	    						return GCM_INTEREST_RATE_CAP_DETAIL_TYPE;
	    					}         // interest caps type
	    				}
				    }

				} else if (moduleName.equals("t_4")) {

					NodeList nl2 = e.getElementsByTagName("product_type");
					if (nl2.getLength() > 0) {

						NodeList nl3 = nl2.item(0).getChildNodes();

						// product_type text is joined across its child nodes and then matched
						// against numeric codes; twin-win is matched against a resource string
						// instead. For example, "3" gives the bonus certificate type and "18" the
						// factor certificate type. An unlisted code lets the scan continue to the
						// next Module.
						String s = "";
						for(int j = 0; j < nl3.getLength(); j++) {
							Node n = nl3.item(j);
							if (n != null) {
								s += n.getNodeValue();
							}
						}
						String prodName = s;

						if (prodName.equals("11")) {
							return GCM_OTHER_DETAIL_TYPE;

						} else if (prodName.equals("3")) {
							return GCM_BONUS_CERT_DETAIL_TYPE;
						} else if (prodName.equals("7")) {
							return GCM_INDEX_CERT_DETAIL_TYPE;
						} else if (prodName.equals("5")) {
							return GCM_DISCOUNT_CERT_DETAIL_TYPE;
            
						} else if (prodName.equalsIgnoreCase("4")) {
							return GCM_REVERSE_CONVERT_DETAIL_TYPE;
						} else if (prodName.equals(EBUtils.getStringFromResource(R.string.GCM_Prod_Twin_Win_Cert))) {
						    return GCM_TWIN_WIN_CERT_DETAIL_TYPE;
						   
						} else if (prodName.equals("9")) {
							return GCM_TURBO_CERT_DETAIL_TYPE;
						} else if (prodName.equals("2")) {
                            return GCM_GUARANTEE_PROD_DETAIL_TYPE;
                        } else if (prodName.equals("1")) {
                            return GCM_BEST_GARANT_DETAIL_TYPE;
                        } else if (prodName.equals("15")) {
                            return GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE;
                        } else if (prodName.equals("14")) {
                            return GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE;
                        } else if (prodName.equals("16")) {
                            return GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE;
                        } else if (prodName.equals("17")) {
                            return GCM_GOLDEN_DEPOSIT_DETAIL_TYPE;
                        } else if (prodName.equals("18")) {
                        	return GCM_FACTOR_CERT_DETAIL_TYPE;
                        } else if (prodName.equals("19")) {
                        	return GCM_EXPRESS_BOND_DETAIL_TYPE;
                        }
					}
				} 
			} 
		}

		// This is returned as a real type rather than the sentinel, so it is cached and later
		// itemType calls do not parse again.
		return GCM_NO_DETAIL_TYPE;  //no item type
	}

	@Override
	public void setItemType(int fsc) {
		// Overrides the cached type directly; storing GCM_UNPARSED_DETAIL_TYPE forces a re-parse
		// on the next itemType call.
		this.factsheetCode = fsc;
	}

	public void setNode(Node node) {
		// Replaces the tree that every reader uses, but leaves the cached type as it is.
		this.xmlNode = node;
	}
	

	@Override
	public boolean isProductType() {
		boolean ipt;
		int pt = itemType();
		
		switch (pt) {
			case GCM_BOND_DETAIL_TYPE:
			case GCM_STRUCT_BOND_DETAIL_TYPE:
			case GCM_BONUS_CERT_DETAIL_TYPE:
			case GCM_REVERSE_CONVERT_DETAIL_TYPE:
			case GCM_DISCOUNT_CERT_DETAIL_TYPE:
			case GCM_INDEX_CERT_DETAIL_TYPE:
			case GCM_TWIN_WIN_CERT_DETAIL_TYPE:
			case GCM_OTHER_DETAIL_TYPE:
			case GCM_WARRANT_DETAIL_TYPE:
			case GCM_TURBO_CERT_DETAIL_TYPE:
			case GCM_FUND_DETAIL_TYPE:
			case GCM_BEST_GARANT_DETAIL_TYPE:
			case GCM_GUARANTEE_PROD_DETAIL_TYPE:
			case GCM_INTEREST_RATE_CAP_DETAIL_TYPE:
			case GCM_ALTERNATIVE_INVESTMENT_DETAIL_TYPE:
			case GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE:
			case GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE:
			case GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE:
			case GCM_GOLDEN_DEPOSIT_DETAIL_TYPE:
			case GCM_FACTOR_CERT_DETAIL_TYPE:
			case GCM_EXPRESS_BOND_DETAIL_TYPE:
				ipt = true;
				break;
			case GCM_INDEX_DETAIL_TYPE:
			case GCM_STOCK_DETAIL_TYPE:
			case GCM_CURRENCY_DETAIL_TYPE:
			case GCM_COMMODITY_SPOT_DETAIL_TYPE:
			case GCM_FUTURE_DETAIL_TYPE:
			case GCM_INTEREST_RATE_DETAIL_TYPE:
			case GCM_OPTION_DETAIL_TYPE:
			default:
				ipt = false;
		}
		
		return ipt;
	}
	// Function for specific pieces of data - certificates VS stocks, etc.
	@Override
	public String getCurrency() {
		// Tries the currency, currency_bo and gen_currency tags in that order and stops at the
		// first non-empty value. A "-" counts as a value and ends the search.
		String toReturn = getValue("currency");

		if (toReturn.equals("")) {
			toReturn = getValue(NODE_CURRENCY_BO);
		}
		
		if (toReturn.equals("")) {
		    toReturn = getValue(NODE_GEN_CURRENCY);
		}
		return toReturn;
	}

	@Override
	public String getISIN() {
		// Formatted value of gen_isin, found by the usual Module search.
		return getValue(NODE_ISIN);
	}

	//Functions to support arrays
	
	public ArrayList<ListItem> getIndexTopsFlops(String moduleName) {
	    String value;
	    String name;
	    String diff;
	    String idNotation;
	    ArrayList<ListItem> retList = new ArrayList<ListItem>();
	    ListItem li; 
	    
        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            if (e.getAttribute("name").equals(moduleName)) {
                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                    
                    name = null;  //set defaults
                    value = null;
                    diff = null;
                    idNotation = null;
                    
                    // Each lookup is scoped to the current item element, so tags from neighbouring
                    // items are not mixed in, and only the first match under the item counts.
                    NodeList nl3 = ((Element)n).getElementsByTagName("name");
                    if (nl3 != null && nl3.getLength() > 0) {
                        name = nl3.item(0).getFirstChild().getNodeValue();
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("value");
                    if (nl3 != null && nl3.getLength() > 0) {
                        value = formatFieldAsFloat(nl3.item(0).getFirstChild().getNodeValue(), 2);
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("diff_pct");
                    if (nl3 != null && nl3.getLength() > 0) {
                        diff = formatFieldAsPercent(nl3.item(0).getFirstChild().getNodeValue(), 2);
                    }
                    nl3 = ((Element)n).getElementsByTagName("id_notation");
                    if (nl3 != null && nl3.getLength() > 0) {
                        idNotation = nl3.item(0).getFirstChild().getNodeValue();
                    }
                    li = new ListItem(name,value,diff,idNotation);
                    retList.add(li);
                }
            }
        }
        return retList;
	}
	
	public ArrayList<ListItem> getIndexTops() {
	    return getIndexTopsFlops(GCM_INDEX_TOPS_MODULE);
	}
		
	public ArrayList<ListItem> getIndexFlops() {
        return getIndexTopsFlops(GCM_INDEX_FLOPS_MODULE);
    }
	
    /**
     * Returns null when elName is absent, "" when it is present but empty, and otherwise its child
     * node values joined. getRelatedDocuments relies on the difference between null and text.
     */
    private String getNodeElement (Node n, String elName) {
        String retString = null;
        
        NodeList nl3 = ((Element)n).getElementsByTagName(elName);
        if (nl3 != null && nl3.getLength() > 0) {
            retString = "";

            // The child values are joined so that text split over several nodes stays whole.
            for (int ii = 0; ii < nl3.item(0).getChildNodes().getLength(); ii++) {
                retString += nl3.item(0).getChildNodes().item(ii).getNodeValue();
            }
        }
        return retString;
    }
    
    /**
     * Returns the name attribute of the first elName under n, used as a column title. It expects
     * that element to be present.
     */
    private String getNodeElementName (Node n, String elName) {
        return ((Element)((Element)n).getElementsByTagName(elName).item(0)).getAttribute("name");
    }   
    
    /**
     * Builds one PortfolioListItem for each item in every Module named t_545. Each value comes
     * from getNodeElement and each title from the matching element's name attribute.
     */
    public ArrayList<PortfolioListItem> getPortfolioContents() {
        
        ArrayList<PortfolioListItem> retList = new ArrayList<PortfolioListItem>();
        
        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null || nl.getLength() <= 0) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            if (e.getAttribute("name").equals(GCM_FUND_PORTFOLIO_CONTENTS)) {
                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                   
                    
                    PortfolioListItem li = new PortfolioListItem();
                    
                    li.buildingID = getNodeElement(n, "id");
                    li.hashedID = getNodeElement(n, "hashed_id");
                    
                    li.name = getNodeElement(n, "fun_building-name");
                    li.zip = getNodeElement(n, "fun_building-zip");
                    li.city = getNodeElement(n, "fun_building-city");
                    li.street = getNodeElement(n, "fun_building-street");
                    li.country = getNodeElement(n, "fun_building-country");
                    li.description = getNodeElement(n, "fun_building-re_desc");
                    // Html.fromHtml parses the HTML description, and toString keeps only its plain
                    // characters, dropping the markup.
                    li.description = Html.fromHtml(li.description).toString();
                    li.descriptionTitle = getNodeElementName(n, "fun_building-re_desc");
                    // The address title is the same resource string on every row.
                    li.addressTitle = EBUtils.getStringFromResource(R.string.GCM_address_title);
                    li.area = getNodeElement(n,"fun_building-usable_area");
                    li.areaTitle = getNodeElementName(n, "fun_building-usable_area");
                    li.usage = getNodeElement(n,"fun_use_of_building");
                    li.usage = Html.fromHtml(li.usage).toString();
                    li.usageTitle = getNodeElementName(n, "fun_use_of_building");
                    li.value = getNodeElement(n,"fun_building-current_valuation");
                    li.valueTitle = getNodeElementName(n, "fun_building-current_valuation");
                    li.purchaseDate = getNodeElement(n,"fun_building-date_purchase");
                    li.purchaseDateTitle = getNodeElementName(n, "fun_building-date_purchase");
                    
                    retList.add(li);
                   
                }
            }
        }
        return retList;
    }
    
	/**
	 * Reads items from every research Module into rows of title, language, formatted timestamp and
	 * id; items are not filtered.
	 */
	public ArrayList<ListItem> getRelatedResearch() {
	    String title;
	    String timestamp;
	    String lang;
	    String idItem;

		ArrayList<ListItem> retList = new ArrayList<ListItem>();
		ListItem li; 

		NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
		if (nl == null) {
			return retList;
		}
		for (int k = 0; k < nl.getLength(); k++ ) {
			Element e = (Element)nl.item(k);
			String mName = e.getAttribute("name");

		    // Every one of the seven research Modules present contributes rows, in document order.
		    if (mName.equals(GCM_INDEX_RELATED_RESEARCH)
                || mName.equals(GCM_STOCK_RELATED_RESEARCH)
                || mName.equals(GCM_COMMODITY_SPOT_RELATED_RESEARCH)
                || mName.equals(GCM_FUTURE_RELATED_RESEARCH)
                || mName.equals(GCM_INTEREST_RELATED_RESEARCH)
                || mName.equals(GCM_WARRANT_RELATED_RESEARCH)
                || mName.equals(GCM_CURRENCY_RELATED_RESEARCH)){

		        NodeList nl2 = e.getElementsByTagName("item");
		        if (nl2 == null) {
		            return retList;
		        }
		        for(int i=0;i<nl2.getLength();i++){
		            Node n = nl2.item(i);

		            title = getNodeElement(n,"title"); 		           
		            lang = getNodeElement(n,"lang"); 
		            timestamp = getNodeElement(n, "timestamp");
		            idItem = getNodeElement(n, "id");
		            
		            // Cuts the last ten characters before formatting, so a 24-character timestamp
		            // keeps its first 14. The text must be at least ten characters long.
		            timestamp = timestamp.substring(0, timestamp.length() - 10);  //drop the last 10 characters
		            timestamp = formatFieldAsDatetime(timestamp);
		            
		            li = new ListItem(title, lang, timestamp,idItem);		            
		            retList.add(li);
		        }

			}
		}
		return retList;

	}

	/**
	 * Extracts the identifier that follows IDENTIFIER_UNDERLYING= and ends at the next "&". For
	 * example, "X=1&IDENTIFIER_UNDERLYING=AB12&Y=2" gives "AB12". Returns null when the marker or
	 * the closing "&" is missing, and "" when nothing lies between "=" and "&".
	 */
	private String identifierUnderlying(String link) {
		String idu = null;

		String regex = "IDENTIFIER_UNDERLYING=([0-9a-zA-Z]*)&";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(link);

		if( m.find())
		{
			idu = m.group(1);
		}

		return idu;
	}

    /**
     * Reads document items from the stock, option, bond, fund and alternative-investment document
     * Modules. A row is added only when a usable title and link are found, and the file type,
     * possibly null, goes into the second column.
     */
    public ArrayList<ListItem> getRelatedDocuments() {
	    String title;
        String link;
        String docType;
        String date;

        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            String mName = e.getAttribute("name");

            if (mName.equals(GCM_STOCK_RELATED_DOCUMENTS)
            	|| mName.equals(GCM_OPTION_RELATED_DOCUMENTS)
        		|| mName.equals(GCM_BOND_RELATED_DOCUMENTS)
        		|| mName.equals(GCM_FUND_RELATED_DOCUMENTS2)
        		|| mName.equals(GCM_FUND_RELATED_DOCUMENTS3)
				|| mName.equals(GCM_AI_RELATED_DOCUMENTS)){

                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                
                for(int i=0;i<nl2.getLength();i++) {
                    Node n = nl2.item(i);
                    title =  getNodeElement(n,"name_type");
                    
                    // name_type is preferred as the title; when it is missing or "-", name is used
                    // instead.
                    if ((title == null) || title.equals("-")) {
                    	title =  getNodeElement(n,"name"); 
                    }
                    
                    date =   getNodeElement(n,"date_report");                    
                    
                    // A report date other than "-" is formatted and appended in parentheses. For
                    // example, title "Report" becomes "Report (" plus the formatted date plus ")".
                    if (title != null && date != null && !date.equals("-")) {
                    	title += " (" + formatFieldAsDatetime(date) + ")";                    	
                    }
                    
                    docType =  getNodeElement(n,"id_type_file"); 
                    
                    // url_link wins unless it is missing, empty or "-", in which case filelink is
                    // read; that fallback may itself be null.
                    link = getNodeElement(n, "url_link");  
                    if (link == null) {
                    	link = getNodeElement(n, "filelink");
                    } else if (link.length() == 0 || link.equals("-")) {
                        link = getNodeElement(n, "filelink");
                    }
                    
                    
                
                    // Rows whose title or link is missing or "-" are dropped.
                    if (title != null && !title.equals("-") && link != null && !link.equals("-")) {
                        li = new ListItem(title, docType, null,link);                       
                        retList.add(li);  
                    }
                }
            }
        }
        return retList;
    }
    
    /**
     * Returns one single-column row per gen_portrait element in each Module named t_89, using only
     * the element's first child node value. Elements with no child are skipped.
     */
    public ArrayList<ListItem> getCompanyProfile() {
        String text;

        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            if (e.getAttribute("name").equals(GCM_INDEX_COMPANY_PROFILE)){
                NodeList nl2 = e.getElementsByTagName("gen_portrait");
                if (nl2 == null) {
                    return retList;
                }
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                    text = null;
                    
                    if (n.getFirstChild() != null) {
                        text = n.getFirstChild().getNodeValue();
                    }
                    
                    if (text != null) {
                        li = new ListItem(text);                
                        retList.add(li);
                    }
                }   
            }
        }
        return retList;
    }
    
    /**
     * Reads items from the index and stock related-product Modules into rows of name, type, number
     * and underlying identifier.
     */
    public ArrayList<ListItem> getRelatedProducts() {
        String name;
        String pType;
        String quantity;
        String link;

        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            String mName = e.getAttribute("name");

            if (mName.equals(GCM_INDEX_RELATED_PRODUCTS)
                || mName.equals(GCM_STOCK_RELATED_PRODUCTS)){

                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                    name = null;  //set defaults
                    pType = null;
                    quantity = null;
                    link = null;
                    
                    NodeList nl3 = ((Element)n).getElementsByTagName("name");
                    if (nl3 != null && nl3.getLength() > 0) {
                        name = nl3.item(0).getFirstChild().getNodeValue();   
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("type");
                    if (nl3 != null && nl3.getLength() > 0) {
                        pType = nl3.item(0).getFirstChild().getNodeValue();   
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("number");
                    if (nl3 != null && nl3.getLength() > 0) {
                        quantity = nl3.item(0).getFirstChild().getNodeValue();   
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("related_products");
                    if (nl3 != null && nl3.getLength() > 0) {
                        link = nl3.item(0).getFirstChild().getNodeValue();   
                        // The link text is reduced to its IDENTIFIER_UNDERLYING value. When the
                        // first child node alone has no match, as when the text is split across
                        // nodes, all children are joined and the match is tried again.
                        link = identifierUnderlying(link);
                        if (link == null) {
                            // the link may be split over several child nodes
                            link = "";
                            
                            for (int ii = 0; ii < nl3.item(0).getChildNodes().getLength(); ii++) {
                                link += nl3.item(0).getChildNodes().item(ii).getNodeValue();
                            }
                            link = identifierUnderlying(link);
                        }
                            
                    }
                    
                                
                    // A row needs a name and an identifier other than "-" and a number other than
                    // "0"; the type may be null.
                    if (name != null && !name.equals("-") && link != null && !link.equals("-")
                        && quantity != null && !quantity.equals("0")) {
                        li = new ListItem(name, pType, quantity,link);                       
                        retList.add(li);  
                    }
                }
            }
        }
        return retList;
    }
    
    public ArrayList<ListItem> getRelatedFuturesOptions() {
        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        
        return retList;
    }
    
    public ArrayList<ListItem> getFundPerformance1() {
        
        String value;
       
        
        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null || nl.getLength() <= 0) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            // The first row holds the uppercased period and performance headers. Then follow YTD,
            // 6 months, 1, 3, 5 and 10 years and since inception, in that fixed order. Each tag is
            // read from the first child of its first occurrence; a period without its tag gets no row.
            if (e.getAttribute("name").equals(GCM_FUND_PERFORMANCE_1)){

                //get column headers
                li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Period).toUpperCase(), EBUtils.getStringFromResource(R.string.GCM_Fund_Perf).toUpperCase());
                // The header row is added as soon as the Module is found, even if no period row
                // follows.
                retList.add(li);
                
                //get YTD performance
                NodeList nl2 = e.getElementsByTagName("perf_ytd");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_YTD),value,null,null);                
                    retList.add(li);
                }                          
                //get 6 month Performance
                 nl2 = e.getElementsByTagName("perf_6m");
                    if (nl2 == null) {
                        return retList;
                    }
                                            
                    value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                    
                    if (value != null) {
                        li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_6m),value,null,null);                          
                       retList.add(li);
                }                      
                
                //get 1Y performance
                nl2 = e.getElementsByTagName("perf_1y");
                if (nl2 == null) {
                    return retList;
                }
                                        
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_1y),value,null,null);                          
                   retList.add(li);
                }
                
                //get 3Y performance
                nl2 = e.getElementsByTagName("perf_3y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_3y),value,null,null);                          
                  retList.add(li);                
                }

                //get 5Y performance
                nl2 = e.getElementsByTagName("perf_5y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_5y),value,null,null);                            
                    retList.add(li);                
                }                      
                
                //get 10Y performance
                nl2 = e.getElementsByTagName("perf_10y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_10y),value,null,null);               
                    retList.add(li);                
                }
                
                //get inception performance
                nl2 = e.getElementsByTagName("perf_si");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                
                if (value != null) {
                    li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Performance_since_inception),value,null,null); 
                    retList.add(li);                
                }
                
            }
        }
        return retList;
    }
    
    public ArrayList<ListItem> getFundPerformance2() {
        
        String value;
        String name;
       
        
        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null || nl.getLength() <= 0) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            // The header row comes first, then 5, 4, 3, 2 and 1 years in descending order. The row
            // labels come from each element's name attribute, not from resources. A year without its
            // tag gets no row.
            if (e.getAttribute("name").equals(GCM_FUND_PERFORMANCE_2)){

                //get column headers
                li = new ListItem(EBUtils.getStringFromResource(R.string.GCM_Fund_Period).toUpperCase(), EBUtils.getStringFromResource(R.string.GCM_Fund_Perf).toUpperCase());
                retList.add(li);
                
                //get 5Y performance
                NodeList nl2 = e.getElementsByTagName("perf_5y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                // getDisplayNameFromNodeList never returns null, so whether a row appears depends
                // only on the value being found. An element without a name attribute gives an
                // empty label.
                name = getDisplayNameFromNodeList(nl2);
                
                if (name != null && value != null) {
                    li = new ListItem(name,value,null,null);                
                    retList.add(li);
                }                          
                
                //get 4Y performance
                nl2 = e.getElementsByTagName("perf_4y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                name = getDisplayNameFromNodeList(nl2);
                
                if (name != null && value != null) {
                    li = new ListItem(name,value,null,null);                
                    retList.add(li);
                }
                
                //get 3Y performance
                nl2 = e.getElementsByTagName("perf_3y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                name = getDisplayNameFromNodeList(nl2);
                
                if (name != null && value != null) {
                    li = new ListItem(name,value,null,null);                
                    retList.add(li);
                }
                
                //get 2Y performance
                nl2 = e.getElementsByTagName("perf_2y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                name = getDisplayNameFromNodeList(nl2);
                
                if (name != null && value != null) {
                    li = new ListItem(name,value,null,null);                
                    retList.add(li);                
                }                          
                
                //get 1Y performance
                nl2 = e.getElementsByTagName("perf_1y");
                if (nl2 == null) {
                    return retList;
                }
                    
                value = nl2.getLength() == 0 ? null : formatFieldAsFloat(nl2.item(0).getFirstChild().getNodeValue(), 2);
                name = getDisplayNameFromNodeList(nl2);
                
                if (name != null && value != null) {
                    li = new ListItem(name,value,null,null);                
                    retList.add(li);                
                }
                
            }
        }
        return retList;
    }
    
    /**
     * Reads yearly TER and PTR items from the GCM_FUND_PERFORMANCE_3 Module. A header row of the
     * date, TER and PTR resource strings comes first. Each data row needs a year and a date other
     * than "-" plus both percentages, formatted as positive percents with two decimals.
     */
    public ArrayList<ListItem> getFundPerformance3() {
        
        String year;
        String ter;
        String ptr;
        String date;
        
        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null || nl.getLength() <= 0) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            if (e.getAttribute("name").equals(GCM_FUND_PERFORMANCE_3)){
                // Items are read in document order. The header is added once per Module and only
                // when at least one item exists.
                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                //get column headers
                if (nl2.getLength() > 0) {
                    year = EBUtils.getStringFromResource(R.string.GCM_FUND_Date);
                    ter = EBUtils.getStringFromResource(R.string.GCM_FUND_TER);
                    ptr = EBUtils.getStringFromResource(R.string.GCM_FUND_PTR);
                    li = new ListItem(year,ter,ptr,null);                
                    retList.add(li);
                }
                
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                    year = null;  //set defaults
                    ter = null;
                    ptr = null;
                    date = null;
                    NodeList nl3 = ((Element)n).getElementsByTagName("fun_year");
                    if (nl3 != null && nl3.getLength() > 0) {
                    	year = nl3.item(0).getFirstChild().getNodeValue();   
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("fun_ter");
                    if (nl3 != null && nl3.getLength() > 0) {
                        ter = formatFieldAsPositivePercent(nl3.item(0).getFirstChild().getNodeValue(), 2);   
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("fun_ptr");
                    if (nl3 != null && nl3.getLength() > 0) {
                    	ptr = formatFieldAsPositivePercent(nl3.item(0).getFirstChild().getNodeValue(), 2);  
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("date_last_change_source");
                    if (nl3 != null && nl3.getLength() > 0) {
                    	date = nl3.item(0).getFirstChild().getNodeValue();                     
                    		
                    	date = formatFieldAsDatetime(date);
                    }
                    if (year != null && !year.equals("-")
                        && ter != null && ptr != null && date != null && !date.equals("-")) {
                    	
                    	// The columns are year, TER, PTR, then the formatted change date.
                    	li = new ListItem(year,ter,ptr,date);                
                    	retList.add(li);                
                    }
                }
            }
        }
        return retList;
    }
    
    /**
     * Reads the holdings Module into at most five data rows in total, with the columns name,
     * currency, percentage and date. The first item also yields a header row built from the
     * elements' name attributes, which does not count toward the five.
     */
    public ArrayList<ListItem> getFundTopItems() {
        
        String name;
        String per;
        String cur;
        String date;
        
        ArrayList<ListItem> retList = new ArrayList<ListItem>();
        ListItem li; 

        int count = 0;
        NodeList nl = ((Element)xmlNode).getElementsByTagName("Module");
        if (nl == null || nl.getLength() <= 0) {
            return retList;
        }
        for (int k = 0; k < nl.getLength(); k++ ) {
            Element e = (Element)nl.item(k);
            if (e.getAttribute("name").equals(GCM_FUND_TOP_ITEMS)){
                NodeList nl2 = e.getElementsByTagName("item");
                if (nl2 == null) {
                    return retList;
                }
                for(int i=0;i<nl2.getLength();i++){
                    Node n = nl2.item(i);
                    name = null;  //set defaults
                    per = null;
                    cur = null;
                    date = null;
                    
                    // count holds only the data rows that passed the filter, so once five have
                    // been added the next item ends the loop. Items that fail the filter do not
                    // use up a slot, so more than five items may be examined.
                    if (count > 4) {  //only display 5 items
                        break;
                    }
                        
                    // The header row is added only when all four name attributes are present and
                    // not "-". It uses the same column order as the data rows: name, currency,
                    // percentage, date.
                    if (i == 0) {  //pick up header fields
                            
                        NodeList nl3 = ((Element)n).getElementsByTagName("security_name");
                        if (nl3 != null && nl3.getLength() > 0) {
                            name = ((Element)nl3.item(0)).getAttribute("name");
                        }        
                        nl3 = ((Element)n).getElementsByTagName("security_percentage");
                        if (nl3 != null && nl3.getLength() > 0) {
                            per = ((Element)nl3.item(0)).getAttribute("name");
                        }
                        
                        nl3 = ((Element)n).getElementsByTagName("security_currency");
                        if (nl3 != null && nl3.getLength() > 0) {
                            cur = ((Element)nl3.item(0)).getAttribute("name");
                        }
                        
                        nl3 = ((Element)n).getElementsByTagName("date");
                        if (nl3 != null && nl3.getLength() > 0) {
                            date = ((Element)nl3.item(0)).getAttribute("name");
                        }
                        
                        if (name != null && !name.equals("-") 
                        	&&  per != null && !per.equals("-") 
                        	&&  cur != null && !cur.equals("-")     
                            &&  date != null && !date.equals("-")) {

                        	li = new ListItem(name,cur,per,date);                
                        	retList.add(li);                
                        }
                    }
                    
                    NodeList nl3 = ((Element)n).getElementsByTagName("security_name");
                    if (nl3 != null && nl3.getLength() > 0) {
                        name = nl3.item(0).getFirstChild().getNodeValue();               		
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("security_percentage");
                    if (nl3 != null && nl3.getLength() > 0) {
                        // Percentages are formatted with two decimals through
                        // formatFieldAsPositivePercentAllowZero, a different helper from the one
                        // used for TER and PTR.
                        per = formatFieldAsPositivePercentAllowZero(nl3.item(0).getFirstChild().getNodeValue(), 2);  
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("security_currency");
                    if (nl3 != null && nl3.getLength() > 0) {
                        cur = nl3.item(0).getFirstChild().getNodeValue();               	
                    }
                    
                    nl3 = ((Element)n).getElementsByTagName("date");
                    if (nl3 != null && nl3.getLength() > 0) {
                        date = nl3.item(0).getFirstChild().getNodeValue();        
                        date = formatFieldAsDatetime(date);
                        
                    }
                    
                    if (name != null && !name.equals("-") 
                    		&&  per != null && !per.equals("-") 
                    		&&  cur != null && !cur.equals("-")     
                        &&  date != null && !date.equals("-")) {
                    	
                    	li = new ListItem(name,cur,per,date);                
                    	count++;
                    	retList.add(li);                
                    }
                }
            }
        }
        return retList;
    }

	// Functions for price and underlying price
	
	@Override
	public String getPrice(int minPrecision, int maxPrecision) {
		String s = "";
		
		price = getValue(NODE_PRICE);
		
		if (price != null) {
			// For example, "12,5" becomes "12.5" before the first parse, while the retry below
			// uses the original "12,5".
			s = price.replace(",", ".");

			try {
				Number n = inPriceFormatter.parse(s);
				s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
			}
			catch (ParseException e) {
                if (price != null) {
                    s = price;
                }
                else {
                    s = getValue("currentmid");
                }
                
				// Second parse, on the unmodified text.
				try {
					Number n = inPriceFormatter.parse(s);
					s = formatPrice(n.doubleValue(), s, minPrecision, maxPrecision);
				}
				catch (ParseException e1) {
					s = "-";
				}
			}
		}
		
        else if (xmlNode != null) {
            price = getValue(NODE_PRICE);
            s = price;
        }

		return s;
	}
	
}
