/*
 * Mutable public-field holder for a product's name, price, quantity and discount. The
 * four-argument constructor delegates to the three-argument one and then sets discount, which
 * otherwise stays 0.
 */
package com.elvator.game.DTO;

public class ProductInfo {
    public String name;       // 商品名称
    public int price;         // 商品价格
    public int quantity;      // 商品数量
    public int discount = 0;  // 折扣
    
    public ProductInfo(String name, int price, int quantity) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
    }
	
	public ProductInfo(String name, int price, int quantity, int discount) {
		this(name, price, quantity);
		this.discount = discount;
		
	}
}
