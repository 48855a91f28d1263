/*
 * Plain holder for one order line: name, price, quantity and discount, plus the product JSON it
 * came from, which callers reach through the public field.
 */
package com.oblanor.sword.model;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * One product line of the order being entered. Nobody sets its id: it makes its own, which the
 * cart uses to find it.
 */
public class CartItem {

	/**
	 * A random UUID per instance, fixed at construction, so two lines for the same product still
	 * have different ids.
	 */
	private final String id = UUID.randomUUID().toString();
	private String name;
	private float price;
	private float num;
	private int discount;
	public JSONObject product;

	public String getId() { return id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public float getPrice() { return price; }
	public void setPrice(float price) { this.price = price; }

	public float getNum() { return num; }
	public void setNum(float num) { this.num = num; }

	public int getDiscount() { return discount; }
	public void setDiscount(int discount) { this.discount = discount; }
}
