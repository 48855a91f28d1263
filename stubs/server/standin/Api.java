/*
 * Stand-in for the app maker's company server: the calls the app makes, each reply computed from
 * the in-memory data (seeded from seed.json) and from what the app posted before. A success is
 * the payload itself; a failure is {"error": message}; a call without a live session is
 * {"error": "illegal_login"}. The build is named by the appid parameter: "210002"/"210001" is the
 * shop build, "10001" the delivery build.
 */
package standin;

import static standin.StandInServer.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	/** One request: its parameters, the session user (or null) and the {id} of the path. */
	static class Req {
		JSONObject p;
		JSONObject u;
		String id;
		String sid;
		HttpExchange ex;
	}

	interface Handler {
		Object run(Req r);
	}

	private static final Map<Pattern, Handler> ROUTES = new LinkedHashMap<Pattern, Handler>();
	private static final Set<Pattern> OPEN = new HashSet<Pattern>();

	private static final String[] PRODUCT_NUMBERS = { "price", "purchase_price", "low_price", "low_discount" };
	private static final String[] MEMBER_NUMBERS = { "discount", "score" };

	static {
		open("POST /auth.json", Api::auth);
		open("POST /base/init/register_app.json", Api::register);
		on("POST /logout.json", r -> {
			closeSession(r.sid);
			return ok();
		});
		on("GET /base/init/base_data.json", Api::baseData);

		on("GET /base/product/get_ids.json", r -> ids("products", r));
		on("POST /base/product/find_by_ids.json", r -> byIds("products", r));
		on("POST /base/product.json", Api::addProduct);
		on("POST /base/product/update/{id}.json", r -> {
			JSONObject p = need("products", r.id, r, "产品不存在");
			copy(p, r.p.getJSONObject("HdProduct"), PRODUCT_NUMBERS);
			touch(p);
			return updated(p);
		});
		on("POST /base/product/batch_destroy.json", r -> {
			for (Object id : idList(r)) {
				remove("products", text(id), r);
			}
			return ok();
		});

		on("GET /crm/custom/get_ids.json", r -> ids("members", r));
		on("POST /crm/custom/find_by_ids.json", r -> byIds("members", r));
		on("POST /crm/custom.json", Api::addMember);
		on("POST /crm/custom/update/{id}.json", r -> {
			JSONObject m = need("members", r.id, r, "会员不存在");
			copy(m, r.p.getJSONObject("Crm::Custom"), MEMBER_NUMBERS);
			touch(m);
			return updated(m);
		});
		on("POST /crm/custom/destroy/{id}.json", r -> {
			need("members", r.id, r, "会员不存在");
			remove("members", r.id, r);
			return ok();
		});
		on("GET /crm/custom/show/{id}.json", r -> need("members", r.id, r, "会员不存在"));
		on("GET /crm/return_visit.json", Api::returnVisits);

		on("GET /crm/company.json", r -> new JSONArray(new ArrayList<Object>(mine("crm_companies", r.u))));
		on("POST /crm/company.json", r -> {
			JSONObject c = obj("_id", newId("k"), "cid", r.u.get("cid"), "c_name", "", "contacter", "", "mob", "", "addr", "");
			copy(c, r.p.getJSONObject("Crm::Company"));
			all("crm_companies").add(c);
			return c;
		});

		on("GET /dashboard.json", Api::dashboard);
		on("GET /stat/order_stat.json", Api::orderStat);
		on("GET /inventory.json", Api::inventory);

		on("GET /shop/order.json", r -> {
			String exid = r.p.getString("exid");
			long from = since(r.p);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject o : mine("shop_orders", r.u)) {
				if (exid != null ? exid.equals(o.getString("exid")) : ms(o.getString("created_at")) >= from) {
					out.add(o);
				}
			}
			return sorted(out, "created_at", true);
		});
		on("GET /shop/order/{id}.json", r -> need("shop_orders", r.id, r, "订单不存在"));
		on("POST /shop/order/update/{id}.json", r -> {
			JSONObject o = need("shop_orders", r.id, r, "订单不存在");
			JSONObject in = content(r.p.getJSONObject("Shop::Order"));
			for (String k : new String[] { "v_rate", "v_desc", "v_userid" }) {
				if (in.containsKey(k)) {
					o.put(k, text(in.get(k)));
				}
			}
			if (in.containsKey("v_time")) {
				String t = parseTime(in.get("v_time"), "yyyy-MM-dd HH:mm", TIME);
				o.put("v_time", t.isEmpty() ? now() : t);
			}
			return updated(o);
		});

		on("POST /shop/visit/add_record.json", r -> {
			String bid = text(r.p.get("bid"));
			all("visit_records").add(obj("_id", newId("vr"), "cid", r.u.get("cid"),
					"bid", bid.isEmpty() ? r.u.get("bid") : bid, "userid", text(r.p.get("userid")),
					"c_num", r.p.getIntValue("c_num"), "try_num", r.p.getIntValue("try_num"),
					"time_span", r.p.getIntValue("time_span"), "created_at", now()));
			return ok();
		});
		on("GET /shop/visit/day_visit_stat.json", Api::dayVisitStat);

		on("GET /order.json", r -> {
			long from = since(r.p);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject o : mine("hd_orders", r.u)) {
				if (ms(o.getString("created_at")) >= from) {
					out.add(o);
				}
			}
			return sorted(out, "created_at", true);
		});
		on("POST /order.json", Api::addOrder);
		on("POST /order/update_line.json", Api::updateLine);
		on("POST /order/delete_line.json", r -> {
			JSONObject o = unverified(r);
			JSONObject l = line(o, r.p.getString("line_id"));
			o.getJSONArray("lines").remove(l);
			settle(o);
			log(o, r.u, "删除 " + l.getString("name") + " x" + l.get("num"));
			return updated(o);
		});
		on("POST /verify/verify.json", r -> {
			JSONObject o = need("hd_orders", r.p.getString("id"), r, "订单不存在");
			o.put("verify_status", "2");
			log(o, r.u, "审核通过");
			return ok();
		});
		on("GET /order/get_logs.json", r -> {
			String id = need("hd_orders", r.p.getString("id"), r, "订单不存在").getString("_id");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (Object x : all("order_logs")) {
				JSONObject g = (JSONObject) x;
				if (id.equals(g.getString("order_id"))) {
					out.add(obj("user_name", g.get("user_name"), "desc", g.get("desc"), "time", g.get("time")));
				}
			}
			return sorted(out, "time", false);
		});
		on("GET /charge.json", r -> {
			long from = since(r.p);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject g : payments(r)) {
				if (ms(g.getString("created_at")) >= from) {
					out.add(obj("_id", g.get("_id"), "order_id", g.get("order_id"), "charge_sn_show", g.get("charge_sn_show"),
							"c_name", g.get("c_name"), "amount", g.get("amount"), "created_at", g.get("created_at")));
				}
			}
			return sorted(out, "created_at", true);
		});
	}

	/** Routes "METHOD path" to its handler; null (a 404) when no route matches. */
	static Object call(String method, String path, JSONObject params, HttpExchange ex) {
		for (Map.Entry<Pattern, Handler> e : ROUTES.entrySet()) {
			Matcher m = e.getKey().matcher(method + " " + path);
			if (m.matches()) {
				Req r = new Req();
				r.p = params;
				r.ex = ex;
				r.sid = sessionId(ex);
				r.u = sessionUser(r.sid);
				r.id = m.groupCount() > 0 ? m.group(1) : null;
				if (r.u == null && !OPEN.contains(e.getKey())) {
					return obj("error", "illegal_login");
				}
				return e.getValue().run(r);
			}
		}
		return null;
	}

	private static Pattern on(String route, Handler h) {
		int i = route.indexOf("{id}");
		Pattern p = Pattern.compile(i < 0 ? Pattern.quote(route)
				: Pattern.quote(route.substring(0, i)) + "([^/]+)" + Pattern.quote(route.substring(i + 4)));
		ROUTES.put(p, h);
		return p;
	}

	private static void open(String route, Handler h) {
		OPEN.add(on(route, h));
	}

	// ---------------------------------------------------------------- account

	private static Object auth(Req r) {
		JSONObject in = content(r.p.getJSONObject("user"));
		String login = text(in.get("login")).trim();
		String password = text(in.get("password"));
		for (Object o : all("users")) {
			JSONObject u = (JSONObject) o;
			if (!login.isEmpty() && (login.equals(u.getString("login")) || login.equals(u.getString("mob")))
					&& password.equals(u.getString("password"))) {
				r.ex.getResponseHeaders().add("Set-Cookie", "_session_id=" + openSession(u.getString("_id")) + "; Path=/");
				JSONArray apps = u.getJSONArray("apps");
				return obj("userid", u.get("_id"), "name", u.get("name"), "cid", u.get("cid"),
						"cur_app", apps.getJSONObject(0).getString("appid"), "mob", u.get("mob"), "apps", apps);
			}
		}
		throw new Fail("用户名或密码错误");
	}

	/** A new company with one branch and one stock, and its admin user (password: mobile's last 4 digits). */
	private static Object register(Req r) {
		JSONObject in = content(r.p.getJSONObject("info"));
		String mob = digits(in.get("c_mob"));
		if (mob.length() < 5) {
			throw new Fail("手机号码不正确");
		}
		for (Object o : all("users")) {
			if (mob.equals(((JSONObject) o).getString("mob")) || mob.equals(((JSONObject) o).getString("login"))) {
				throw new Fail("该手机号已注册");
			}
		}
		String name = text(in.get("name"));
		String appid = text(in.get("appid"));
		String cid = newId("c");
		String bid = newId("b");
		all("companies").add(obj("_id", cid, "name", name));
		all("branches").add(obj("_id", bid, "cid", cid, "name", name, "addr", text(in.get("addr"))));
		all("stocks").add(obj("_id", newId("s"), "cid", cid, "name", name + "仓库"));
		JSONArray apps = new JSONArray();
		apps.add(obj("appid", appid.isEmpty() ? "10001" : appid, "role", "sys_admin_man"));
		all("users").add(obj("_id", newId("u"), "cid", cid, "bid", bid, "login", mob, "mob", mob,
				"password", mob.substring(mob.length() - 4), "name", text(in.get("c_name")), "apps", apps));
		return ok();
	}

	private static Object baseData(Req r) {
		JSONArray branch = new JSONArray(), users = new JSONArray(), stock = new JSONArray(), videos = new JSONArray();
		for (JSONObject b : mine("branches", r.u)) {
			branch.add(obj("_id", b.get("_id"), "name", b.get("name"), "addr", b.get("addr")));
		}
		for (JSONObject u : mine("users", r.u)) {
			users.add(obj("_id", u.get("_id"), "name", u.get("name"), "branch_id", u.get("bid"), "company_id", u.get("cid"), "apps", u.get("apps")));
		}
		for (JSONObject s : mine("stocks", r.u)) {
			stock.add(obj("_id", s.get("_id"), "name", s.get("name")));
		}
		for (Object o : all("videos")) {
			JSONObject v = (JSONObject) o;
			videos.add(obj(v.getString("key"), obj("name", v.get("name"), "type", v.get("type"), "addr", v.get("addr"))));
		}
		return obj("branch", branch, "all_users", users, "stock", stock, "videos", videos);
	}

	// ---------------------------------------------------------------- products and members

	private static Object addProduct(Req r) {
		JSONObject p = obj("_id", newId("p"), "cid", r.u.get("cid"), "code", "", "name", "", "i_type", "", "brand", "",
				"family", "", "spec", "", "color", "", "price", 0, "purchase_price", 0);
		copy(p, r.p.getJSONObject("HdProduct"), PRODUCT_NUMBERS);
		p.putIfAbsent("low_price", p.get("purchase_price"));
		p.putIfAbsent("low_discount", 70);
		p.put("updated_at", now());
		all("products").add(p);
		return p;
	}

	private static Object addMember(Req r) {
		JSONObject m = obj("_id", newId("m"), "cid", r.u.get("cid"), "bid", r.u.get("bid"), "sn", "", "c_name", "", "mob", "",
				"birth", "", "sex", "", "discount", 100, "score", 0, "memo", "", "level", "");
		copy(m, r.p.getJSONObject("Crm::Custom"), MEMBER_NUMBERS);
		m.put("updated_at", now());
		all("members").add(m);
		return m;
	}

	private static Object returnVisits(Req r) {
		String exid = text(r.p.get("exid"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (exid.isEmpty()) {
			return new JSONArray();
		}
		for (JSONObject v : mine("return_visits", r.u)) {
			if (exid.equals(v.getString("exid"))) {
				out.add(obj("result_show", v.get("result_show"), "userid", v.get("userid"), "updated_at", v.get("updated_at"), "desc", v.get("desc")));
			}
		}
		for (JSONObject o : mine("shop_orders", r.u)) {
			if (exid.equals(o.getString("exid")) && !text(o.get("v_rate")).isEmpty()) {
				out.add(obj("result_show", o.get("v_rate"), "userid", o.get("v_userid"), "updated_at", o.get("v_time"), "desc", o.get("v_desc")));
			}
		}
		return sorted(out, "updated_at", true);
	}

	// ---------------------------------------------------------------- figures

	/** Rows: 0 orders today, 1 inventory, 2 payments received, 3 this month's sales. */
	private static Object dashboard(Req r) {
		boolean shop = shop(r);
		long today = dayStart(0), month = monthStart(0), lastMonth = monthStart(1);
		int count = 0, monthCount = 0, payCount = 0;
		double amount = 0, received = 0, monthSales = 0, lastSales = 0, payToday = 0, payMonth = 0;
		for (JSONObject o : mine(shop ? "shop_orders" : "hd_orders", r.u)) {
			long t = ms(o.getString("created_at"));
			double total = shop ? dbl(o.get("price")) : total(o);
			double sale = shop ? dbl(o.get("cash")) : total;
			if (t >= today) {
				count++;
				amount += total;
				received += shop ? sale : paid(o);
			}
			if (t >= month) {
				monthCount++;
				monthSales += sale;
			} else if (t >= lastMonth) {
				lastSales += sale;
			}
		}
		for (JSONObject g : payments(r)) {
			long t = ms(g.getString("created_at"));
			double v = dbl(g.get("amount"));
			if (t >= today) {
				payCount++;
				payToday += v;
			}
			if (t >= month) {
				payMonth += v;
			}
		}
		int kinds = 0, quantity = 0;
		double value = 0;
		for (JSONObject item : mine("inventory", r.u)) {
			kinds++;
			for (Object s : item.getJSONArray("stocks")) {
				int n = ((JSONObject) s).getIntValue("num");
				quantity += n;
				value += n * dbl(item.get("price"));
			}
		}
		JSONArray rows = new JSONArray();
		rows.add(row("今日订单", "n", "订单数", "a", "订单金额", "r", "已收金额", count, amount, received));
		rows.add(row("库存", "k", "品种数", "q", "库存数量", "v", "库存金额", kinds, quantity, value));
		rows.add(row("收款", "n", "今日笔数", "t", "今日收款", "m", "本月收款", payCount, payToday, payMonth));
		rows.add(row("销售统计", "n", "本月订单", "m", "本月销售", "l", "上月销售", monthCount, monthSales, lastSales));
		return rows;
	}

	/** The company's payments, as charges: the shop takes each order's cash at the till; the delivery build records charges. */
	private static List<JSONObject> payments(Req r) {
		if (!shop(r)) {
			return mine("charges", r.u);
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : mine("shop_orders", r.u)) {
			JSONObject m = find("members", text(o.get("exid")));
			out.add(obj("_id", o.get("_id"), "order_id", o.get("_id"), "charge_sn_show", o.get("sn_show"),
					"c_name", m == null ? "-" : m.get("c_name"), "amount", o.get("cash"), "created_at", o.get("created_at")));
		}
		return out;
	}

	private static JSONObject row(String desc, String k1, String l1, String k2, String l2, String k3, String l3, double v1, double v2, double v3) {
		JSONArray labels = new JSONArray();
		labels.add(new JSONArray(Arrays.<Object>asList(k1, l1)));
		labels.add(new JSONArray(Arrays.<Object>asList(k2, l2)));
		labels.add(new JSONArray(Arrays.<Object>asList(k3, l3)));
		JSONArray values = new JSONArray(Arrays.<Object>asList(Math.round(v1), Math.round(v2), Math.round(v3)));
		return obj("desc", desc, "table", new JSONArray(Arrays.<Object>asList(labels, values)));
	}

	/** [per year_month, per branch, per year_month and branch], from shop cash or delivery totals. */
	private static Object orderStat(Req r) {
		boolean shop = shop(r);
		TreeMap<String, Double> months = new TreeMap<String, Double>(), branches = new TreeMap<String, Double>(),
				both = new TreeMap<String, Double>();
		for (JSONObject o : mine(shop ? "shop_orders" : "hd_orders", r.u)) {
			double v = shop ? dbl(o.get("cash")) : total(o);
			String ym = o.getString("created_at").substring(0, 7);
			months.merge(ym, v, Double::sum);
			branches.merge(o.getString("bid"), v, Double::sum);
			both.merge(ym + " " + o.getString("bid"), v, Double::sum);
		}
		JSONArray perMonth = new JSONArray(), perBranch = new JSONArray(), perMonthBranch = new JSONArray();
		for (Map.Entry<String, Double> e : months.entrySet()) {
			perMonth.add(obj("year_month", e.getKey(), "price", number(e.getValue())));
		}
		for (Map.Entry<String, Double> e : branches.entrySet()) {
			perBranch.add(obj("bid", e.getKey(), "price", number(e.getValue())));
		}
		for (Map.Entry<String, Double> e : both.entrySet()) {
			String[] k = e.getKey().split(" ", 2);
			perMonthBranch.add(obj("year_month", k[0], "bid", k[1], "price", number(e.getValue())));
		}
		return new JSONArray(Arrays.<Object>asList(perMonth, perBranch, perMonthBranch));
	}

	/** Shop build: one entry per code with invs per stock; delivery build: one entry per code and stock. */
	private static Object inventory(Req r) {
		boolean shop = shop(r);
		JSONArray out = new JSONArray();
		for (JSONObject item : mine("inventory", r.u)) {
			JSONArray invs = new JSONArray();
			for (Object x : item.getJSONArray("stocks")) {
				JSONObject s = (JSONObject) x;
				if (shop) {
					invs.add(obj("sid", s.get("sid"), "num", s.getIntValue("num")));
				} else {
					out.add(obj("code", item.get("code"), "name", item.get("name"), "brand", item.get("brand"), "i_type", item.get("i_type"),
							"num", s.getIntValue("num"), "free_num", s.getIntValue("free_num"), "sid", s.get("sid")));
				}
			}
			if (shop) {
				out.add(obj("code", item.get("code"), "name", item.get("name"), "brand", item.get("brand"), "i_type", item.get("i_type"), "invs", invs));
			}
		}
		return out;
	}

	/** Visitors per day and two-hour slot (from 8:00), with buy_num = shop orders created then. */
	private static Object dayVisitStat(Req r) {
		long from = since(r.p);
		TreeMap<Long, JSONObject> days = new TreeMap<Long, JSONObject>();
		for (JSONObject v : mine("visit_records", r.u)) {
			long t = ms(v.getString("created_at"));
			if (t >= from) {
				JSONObject d = day(days, t);
				add(d, "c_num", v.getIntValue("c_num"));
				add(d, "try_num", v.getIntValue("try_num"));
				for (Object l : d.getJSONArray("lines")) {
					if (((JSONObject) l).getIntValue("time_span") == v.getIntValue("time_span")) {
						add((JSONObject) l, "c_num", v.getIntValue("c_num"));
						add((JSONObject) l, "try_num", v.getIntValue("try_num"));
					}
				}
			}
		}
		for (JSONObject o : mine("shop_orders", r.u)) {
			long t = ms(o.getString("created_at"));
			if (t >= from) {
				JSONObject d = day(days, t);
				add(d, "buy_num", 1);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(t);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				if (hour >= 8 && hour < 22) {
					add(d.getJSONArray("lines").getJSONObject((hour - 8) / 2), "buy_num", 1);
				}
			}
		}
		return new JSONArray(new ArrayList<Object>(days.values()));
	}

	private static JSONObject day(TreeMap<Long, JSONObject> days, long t) {
		long start = midnight(t);
		JSONObject d = days.get(start);
		if (d == null) {
			JSONArray lines = new JSONArray();
			for (int i = 0; i < 7; i++) {
				// the app's slot codes: "2" + start hour + end hour, e.g. 2810, 21012 ... 22022
				lines.add(obj("time_span", Integer.parseInt("2" + (8 + 2 * i) + (10 + 2 * i)), "c_num", 0, "try_num", 0, "buy_num", 0));
			}
			d = obj("created_at", fmt(start), "c_num", 0, "try_num", 0, "buy_num", 0, "lines", lines);
			days.put(start, d);
		}
		return d;
	}

	private static void add(JSONObject o, String key, int n) {
		o.put(key, o.getIntValue(key) + n);
	}

	// ---------------------------------------------------------------- delivery orders

	private static Object addOrder(Req r) {
		JSONObject h = content(r.p.getJSONObject("HdOrder"));
		JSONArray in = r.p.getJSONArray("lines");
		if (in == null || in.isEmpty()) {
			throw new Fail("订单没有产品");
		}
		JSONArray lines = new JSONArray();
		for (Object x : in) {
			JSONObject l = (JSONObject) x;
			lines.add(obj("_id", newId("l"), "name", text(l.get("name")), "code", text(l.get("code")), "brand", text(l.get("brand")),
					"spec", text(l.get("spec")), "color", text(l.get("color")), "i_type", text(l.get("i_type")), "family", text(l.get("family")),
					"price", number(l.get("price")), "ori_price", number(l.get("ori_price")), "num", (int) Math.round(dbl(l.get("num"))),
					"discount", (int) Math.round(dbl(l.get("discount"))), "profit", number(l.get("profit"))));
		}
		String bid = text(h.get("bid"));
		double firstPay = dbl(h.get("first_pay"));
		JSONObject o = obj("_id", newId("h"), "cid", r.u.get("cid"),
				"sn_show", nextSn("sn_show", 100001), "charge_sn_show", nextSn("charge_sn_show", 200001),
				"c_name", text(h.get("c_name")), "mob", digits(h.get("mob")), "addr", text(h.get("addr")),
				"bid", bid.isEmpty() ? r.u.get("bid") : bid, "userid", r.u.get("_id"), "created_at", now(),
				"send_time", sendTime(text(h.get("send_time"))),
				"memo", text(h.get("memo")), "first_pay", number(firstPay), "verify_status", "1", "stock_status", 0, "lines", lines);
		all("hd_orders").add(o);
		if (firstPay > 0) {
			all("charges").add(obj("_id", newId("g"), "cid", o.get("cid"), "order_id", o.get("_id"), "charge_sn_show", o.get("charge_sn_show"),
					"c_name", o.get("c_name"), "amount", number(firstPay), "created_at", o.get("created_at")));
		}
		settle(o);
		log(o, r.u, "提交订单, 金额￥" + number(total(o)) + (firstPay > 0 ? ", 预付￥" + number(firstPay) : ""));
		return o;
	}

	/** The app sends Date.toString() of the delivery day ("Tue Mar 05 00:00:00 GMT+08:00 2024"); its zone is ignored. */
	private static String sendTime(String v) {
		String[] t = v.split(" ");
		return t.length == 6 ? parseTime(t[1] + " " + t[2] + " " + t[5], "MMM dd yyyy") : parseTime(v, TIME, "yyyy-MM-dd");
	}

	private static Object updateLine(Req r) {
		JSONObject o = unverified(r);
		JSONObject l = line(o, r.p.getString("line_id"));
		JSONObject in = content(r.p.getJSONObject("line"));
		if (in.containsKey("num")) {
			l.put("num", (int) Math.round(dbl(in.get("num"))));
		}
		for (String k : new String[] { "price", "profit" }) {
			if (in.containsKey(k)) {
				l.put(k, number(in.get(k)));
			}
		}
		settle(o);
		log(o, r.u, "修改 " + l.getString("name") + ": 数量 " + l.get("num") + ", 单价￥" + l.get("price"));
		return updated(o);
	}

	private static JSONObject unverified(Req r) {
		JSONObject o = need("hd_orders", r.p.getString("id"), r, "订单不存在");
		if ("2".equals(o.getString("verify_status"))) {
			throw new Fail("订单已审核, 不能修改");
		}
		return o;
	}

	private static JSONObject line(JSONObject order, String id) {
		for (Object l : order.getJSONArray("lines")) {
			if (((JSONObject) l).getString("_id").equals(id)) {
				return (JSONObject) l;
			}
		}
		throw new Fail("订单中没有此产品");
	}

	/** Sum of price x num over an order's lines. */
	static double total(JSONObject order) {
		double sum = 0;
		for (Object l : order.getJSONArray("lines")) {
			sum += dbl(((JSONObject) l).get("price")) * dbl(((JSONObject) l).get("num"));
		}
		return sum;
	}

	/** Payments recorded for a delivery order. */
	static double paid(JSONObject order) {
		double sum = 0;
		for (Object g : all("charges")) {
			if (order.getString("_id").equals(((JSONObject) g).getString("order_id"))) {
				sum += dbl(((JSONObject) g).get("amount"));
			}
		}
		return sum;
	}

	/** need_pay = total - payments; charge_status "2" once the payments cover the total. */
	static void settle(JSONObject order) {
		double total = total(order), paid = paid(order);
		order.put("need_pay", number(total - paid));
		order.put("charge_status", total > 0 && paid >= total ? "2" : "1");
	}

	private static String nextSn(String field, long first) {
		long max = first - 1;
		for (Object o : all("hd_orders")) {
			try {
				max = Math.max(max, Long.parseLong(((JSONObject) o).getString(field)));
			} catch (NumberFormatException e) {
				// not a number: ignore
			}
		}
		return String.valueOf(max + 1);
	}

	private static void log(JSONObject order, JSONObject user, String desc) {
		all("order_logs").add(obj("order_id", order.get("_id"), "user_name", user.get("name"), "desc", desc, "time", now()));
	}

	// ---------------------------------------------------------------- helpers

	/** The build of the request: the appid parameter, else the user's first app. */
	private static boolean shop(Req r) {
		String appid = r.p.getString("appid");
		if (appid == null) {
			appid = r.u.getJSONArray("apps").getJSONObject(0).getString("appid");
		}
		return appid.equals("210002") || appid.equals("210001");
	}

	private static JSONObject content(JSONObject o) {
		if (o == null) {
			throw new Fail("提交的内容不完整");
		}
		return o;
	}

	/** Copies posted fields: the named ones as numbers, mob as digits, the rest as text. */
	private static JSONObject copy(JSONObject to, JSONObject in, String... numbers) {
		for (Map.Entry<String, Object> e : content(in).entrySet()) {
			String k = e.getKey();
			if (!Arrays.asList("_id", "cid", "updated_at", "user").contains(k)) {
				to.put(k, Arrays.asList(numbers).contains(k) ? number(e.getValue()) : k.equals("mob") ? digits(e.getValue()) : text(e.getValue()));
			}
		}
		return to;
	}

	private static JSONObject need(String key, String id, Req r, String message) {
		JSONObject o = find(key, text(id));
		if (o == null || !r.u.getString("cid").equals(o.getString("cid"))) {
			throw new Fail(message);
		}
		return o;
	}

	private static void remove(String key, String id, Req r) {
		all(key).removeIf(o -> ((JSONObject) o).getString("_id").equals(id) && r.u.getString("cid").equals(((JSONObject) o).getString("cid")));
	}

	/** [[_id, updated_at], ...] of the company's items. */
	private static Object ids(String key, Req r) {
		JSONArray out = new JSONArray();
		for (JSONObject o : mine(key, r.u)) {
			out.add(new JSONArray(Arrays.<Object>asList(o.get("_id"), o.get("updated_at"))));
		}
		return out;
	}

	private static Object byIds(String key, Req r) {
		JSONArray out = new JSONArray();
		for (Object id : idList(r)) {
			JSONObject o = find(key, text(id));
			if (o != null && r.u.getString("cid").equals(o.getString("cid"))) {
				out.add(o);
			}
		}
		return out;
	}

	private static JSONArray idList(Req r) {
		JSONArray ids = r.p.getJSONArray("ids");
		if (ids == null) {
			throw new Fail("提交的内容不完整");
		}
		return ids;
	}

	/** A new updated_at, later than the old one even within the same second. */
	private static void touch(JSONObject o) {
		long t = Math.max(System.currentTimeMillis(), ms(o.getString("updated_at")) + 1000);
		o.put("updated_at", fmt(t));
	}

	private static JSONArray sorted(List<JSONObject> list, String timeKey, boolean newestFirst) {
		Comparator<JSONObject> c = Comparator.comparingLong(o -> ms(o.getString(timeKey)));
		list.sort(newestFirst ? c.reversed() : c);
		return new JSONArray(new ArrayList<Object>(list));
	}

	private static JSONObject ok() {
		return obj("op_result", "true");
	}

	private static JSONObject updated(JSONObject o) {
		return obj("op_result", "true", "ref_object", new JSONArray(Arrays.<Object>asList(o)));
	}
}
