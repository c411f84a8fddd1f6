package jp.co.vellato.android.mangagenerator.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.model.Product;

/***
 * List of products.
 */
public class ProductList extends ArrayList<Product> {
	private static final long serialVersionUID = 1L;

	public ProductList(){
		super();
	}
	
	/**
	 * @param size
	 */
	public ProductList(int size) {
		super(size);
	}
	
	/**
	 * Make product list instance.
	 * 
	 * @param products
	 */
	public ProductList(List<Product> products){
		// the list maintains order. at first === advertisement === 
		super(moveAdvertismentProductToFirst(products));
	}
	
	/**
	 * Method for first item of new list.
	 * @param products
	 */
	private static List<Product> moveAdvertismentProductToFirst(
			List<Product> products) {
		
		// Only the first Advertisement product moves to the front. The caller's list is reordered
		// in place before it is copied. For example, [A, B, Ad] becomes [Ad, A, B].
		Product adProduct = null;
		for(Product p : products){
			if(p.getCategory() == Product.Category.Advertisement){
				adProduct = p;
				break;
			}
		}
		
		if(adProduct != null){
			products.remove(adProduct);
			products.add(0, adProduct);
		}
		return products;
	}
	
	/**
	 * Crete purchased product list.
	 * 
	 * @param payments
	 */
	public ProductList createPurchasedList(Map<String, PaymentTransaction> payments){
		// Keeps, in their current order, charged non-Advertisement products whose service id is a
		// key in payments. Products with a null service id are skipped.
		ProductList f = new ProductList(this.size());
		for(Product p  : this){
			if(p.isChargedProduct()){
				String sid = p.getServiceId();
				if(sid != null && p.getCategory() != Product.Category.Advertisement) {
					if(payments.containsKey(sid)){
						f.add(p);	// contain only charged products.
					}
				}
			}
		}
		return f;
	}
	
	/***
	 * There is only one item, getting first one.
	 * 
	 * @return ad type product instance. (with charged product)
	 */
	public Product findAdTypeProduct(){
		// Returns the first charged Advertisement product, or null if there is none. An uncharged
		// Advertisement product is ignored.
		Product result = null;
		for(Product p : this){
			if(p.isChargedProduct()){
				if(p.getCategory() == Product.Category.Advertisement){
					result = p;
					break;
				}
			}
		}
		return result;
	}
	
	// same as hashmap getter;
	public Product findByServiceId(String serviceid){
		// Only charged products are matched, and the first match wins. A null serviceid never
		// matches.
		Product result = null;
		for(Product p : this){
			if(p.isChargedProduct()){
				if(p.getServiceId() != null && p.getServiceId().equals(serviceid)){
					result = p;
					Logger.e("Found product of " + serviceid + ", product id is " + p.getId());
					break;
				}
			}
		}
		if(result == null){
			Logger.e("Service id " + serviceid + " product is not found");
		}
		
		return result;
	}
}
