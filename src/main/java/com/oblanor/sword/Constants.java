/*
 * App-wide settings and server API paths held as statics. BCHttpService appends each path to
 * SERVER_URL, so SERVER_URL + ORDER addresses the order endpoint, and BCUtil.isDebug inspects
 * SERVER_URL. Fields without final, such as SERVER_URL, category and title, are shared mutable
 * state that any class can reassign while the app runs.
 */
package com.oblanor.sword;

public class Constants {
	
	public static String rate_url = "http://apk.hiapk.com/html/2013/07/1669990.html";
	public static final String DEMO_URL = "https://demo.vendor.example";
	public static final String PRODUCT_URL = "https://api.vendor.example";
	/**
	 * Not final, so it can be pointed at DEMO_URL or another host. The port in whatever URL it
	 * holds decides whether BCUtil.isDebug turns off encryption.
	 */
	public static String SERVER_URL = PRODUCT_URL;
	
	public static String PRODUCT_CATE = "product.category";
	public static String PRODUCT_TITLE= "product.title";
	
    public static String category = "";
    public static String title = "";

    public static String current_app = "210002";
	
	public static String demo_user = "demo@sample.example";		
	public static String shop_demo_user = "shopdemo@sample.example";
	
    public static String HTTP_BCAST_ACTION = "com.oblanor.http.notify";
	
	/**
	 * Operation codes that must stay distinct from each other.
	 */
	public static final int CREATE = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;
	public static final String PRODUCT_BRAND = "brand";
	public static final String PRODUCT_TYPE = "i_type";
	
	public static String loading = "加载中, 请稍候...";
	
	/** api interface **/
	public static final String BASE_DATA = "/base/init/base_data.json";
	public static final String GET_EXP_PWD = "/base/init/get_app.json";
	
	public static final String CRM_CUSOMER = "/crm/custom.json";
	public static final String CRM_PERSONAL_CUSTOMERS = "/crm/custom/find_by_ids.json";
	public static final String CRM_PERSONAL_CUSTOMERS_ID = "/crm/custom/get_ids.json";
	public static final String CRM_COMPANY = "/crm/company.json";
	/**
	 * Same path as CRM_COMPANY, so both constants reach one endpoint.
	 */
	public static final String CRM_COMPANY_CUSTOMERS= "/crm/company.json";
	public static final String DASH_BD = "/dashboard.json";
	
	public static final String INVERNTORY = "/inventory.json";
	public static final String AUTH_URL = "/auth.json";
	public static final String CHARGE = "/charge.json";
	
	public static final String ORDER = "/order.json";
    public static final String ORDER_BRANCH = "/order/branch_create.json";
    public static final String ORDER_DEL_LINE = "/order/delete_line.json";
    public static final String GET_ORDER_LOG = "/order/get_logs.json";
    public static final String ORDER_UPDATE_LINE = "/order/update_line.json";
    
	public static final String STAT_ORDER = "/stat/order_stat.json";
	public static final String VERIFY = "/verify/verify.json";
	
	public static final String SHOP_ORDER_QUERY = "/shop/order.json";

}
