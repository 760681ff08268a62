/*
 * Loads payment configuration into a lazily created shared instance, either from a JSON file in
 * assets or from a JSON string, and turns it into ready-to-use shop objects. Both initData
 * overloads write the same paymentCfgData field, and getAllUseableShops reads it. So one initData
 * call must come first; if none has run, the field is null and getAllUseableShops returns null
 * from its catch. Each configured shop is created by reflection from its configured class name,
 * filled with its names, reserve values and goods, and keyed by its numeric ID.
 */
package com.telrelix.Tools;

import android.app.Activity;
import android.util.Log;

import com.telrelix.payshop.Goods;
import com.telrelix.payshop.PayShop;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PaymentConfig
{
	private static final String TAG = "PaymentConfig";
	
	/**
	 * Created on the first getInstance call and returned unchanged afterwards, so every caller
	 * shares one loaded configuration.
	 */
	private static PaymentConfig mInstans = null;
	
	/**
	 * Null until an initData overload runs; the last initData call wins because both overwrite it.
	 */
	private PaymentCfgData paymentCfgData;
	
	private PaymentConfig()
	{
		
	}
	
	/**
	 * 从assets里面的json文件初始化数据
	 * @param FileName
	 */
	public void initData(String FileName, Activity act)
	{
		paymentCfgData = new RdJsonFromAsserts().readCfgFile(FileName, act);
		Log.i(TAG, "init OK");
	}
	
	/**
	 * 从string里面的json文件初始化数据
	 * @param szJsonString
	 */
	public void initData(String szJsonString)
	{
		paymentCfgData = new RdJsonFromString().readCfgFile(szJsonString);
		Log.i(TAG, "init OK");
	}
	
	public static PaymentConfig getInstance()
	{
		if (null == mInstans)
		{
			mInstans = new PaymentConfig();
			return mInstans;
		}
		else
		{
			return mInstans;
		}
	}
	
	/**
	 * Any failure returns null rather than a partial map: a key that is not an integer, a class
	 * that cannot be found, created or cast to PayShop, or a price that is not a number. The
	 * TreeMap orders shops by numeric ID, so keys "10" and "2" come out as 2 then 10.
	 */
	public Map<Integer, PayShop> getAllUseableShops()
	{
		try
		{
			Map<String, PaymentCfgData.PayShopData> shopsData = paymentCfgData.getPayShops();
			Map<Integer, PayShop> infos = new TreeMap<Integer, PayShop>();
			
			Set<String> keys = shopsData.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext())
			{
				String key = it.next();
				PaymentCfgData.PayShopData shopData = shopsData.get(key);
				
				// The configured name must be a fully qualified PayShop subclass with a public
				// no-argument constructor; otherwise newInstance or the cast throws.
				Class<?> shopClass = Class.forName(shopData.getShop_class_name());
				Log.e("shopClass", shopData.getShop_class_name());
				PayShop tmpShop = (PayShop) shopClass.newInstance();
				
				tmpShop.setShopID(Integer.parseInt(key));
				tmpShop.setShopName(shopData.getShop_name());
				tmpShop.setOrderName(shopData.getOrder_class_name());
				tmpShop.setDefaultGoodsIndex(shopData.getDefault_goods_index());
				
				tmpShop.setReserve1(shopData.getReserve1());
				tmpShop.setReserve2(shopData.getReserve2());
				tmpShop.setReserve3(shopData.getReserve3());
				tmpShop.setReserve4(shopData.getReserve4());
				
				List<Goods> goods = tmpShop.getGoodsList();
				Map<Integer, PaymentCfgData.PayShopData.GoodData> goodsData = shopData.getGoodsData();
				
				setGoods(goods, goodsData);
				
				infos.put(Integer.parseInt(key), tmpShop);
			}
			return infos;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Clears the given list, then appends one Goods per config entry in the map's iteration order;
	 * the map keys themselves are not stored in the Goods.
	 */
	private void setGoods(List<Goods> goods, Map<Integer, PaymentCfgData.PayShopData.GoodData> goodsData)
	{
		Set<Integer> keys = goodsData.keySet();
		Iterator<Integer> it = keys.iterator();
		
		goods.clear();
		
		while (it.hasNext())
		{
			Integer key = it.next();
			PaymentCfgData.PayShopData.GoodData goodData = goodsData.get(key);
			
			// A money string such as "6.00" becomes 6.0f; a non-numeric one throws
			// NumberFormatException, which discards every shop in getAllUseableShops.
			float money = Float.parseFloat(goodData.getGood_money());
			String name = goodData.getGood_name();
			String desc = goodData.getGood_desc();
			String Chargept = goodData.getGood_chargept();
			String reserve1 = goodData.getReserve1();
			String reserve2 = goodData.getReserve2();
			String reserve3 = goodData.getReserve3();
			String reserve4 = goodData.getReserve4();
			
			Goods good = new Goods(money, name, desc, Chargept, reserve1, reserve2, reserve3, reserve4);
			goods.add(good);
		}
	}
	
	public PaymentCfgData getPaymentCfgData()
	{
		return paymentCfgData;
	}
	
}
