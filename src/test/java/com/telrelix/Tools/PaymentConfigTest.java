/*
 * Checks how PaymentConfig turns JSON into the shop map that getAllUseableShops returns. Each shop
 * entry is keyed by a numeric id and names a PayShop subclass, which is built from that name and
 * given its goods in key order. A bad entry leaves the map null, while text that is not a valid
 * config throws IllegalArgumentException. Each test starts from a fresh singleton.
 */
package com.telrelix.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.ltgame.game.sgcards.c360.R.drawable;
import com.telrelix.payshop.Goods;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.UCShop;
import com.telrelix.payshop.UnionPayShop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaymentConfigTest {
	private PaymentConfig config;

	@Before
	public void setUp() {
		// Clears the singleton so that getInstance builds a new PaymentConfig and no shops from an
		// earlier test remain.
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		config = PaymentConfig.getInstance();
	}

	@Test
	public void shopsAreMadeFromTheirClassNamesInIdOrderWithTheirGoodsInOrder() {
		// Goods keys 16, 2 and 0 are given out of order, and only goods 16 has chargept and
		// reserve1, so the other goods read null for both.
		config.initData(json("{'reserve1':'1001','payShops':{"
				+ "'33':{'shop_class_name':'com.telrelix.payshop.UnionPayShop','goodsData':{}},"
				+ "'2':{'shop_class_name':'com.telrelix.payshop.UCShop','shop_name':'UC','order_class_name':'Order',"
				+ "'default_goods_index':'1','reserve1':'r1','reserve2':'r2','goodsData':{"
				+ "'16':{'good_money':'100','good_name':'百元','good_chargept':'3','reserve1':'g1'},"
				+ "'2':{'good_money':'20','good_name':'廿元'},'0':{'good_money':'1.5','good_name':'一元'}}},"
				+ "'17':{'shop_class_name':'com.telrelix.payshop.UnionPayShop','goodsData':{}}}}"));
		Map<Integer, PayShop> shops = config.getAllUseableShops();

		// numeric order, which neither the text nor a hash of the ids gives
		assertEquals("[2, 17, 33]", shops.keySet().toString());
		assertEquals(UnionPayShop.class, shops.get(33).getClass());
		PayShop uc = shops.get(2);
		assertEquals(UCShop.class, uc.getClass());
		assertEquals("1001", config.getPaymentCfgData().getReserve1());
		assertEquals("Order 1 r1 r2", uc.getOrderName() + " " + uc.getDefaultGoodsIndex() + " "
				+ uc.getReserve1() + " " + uc.getReserve2());
		assertEquals("[一元, 廿元, 百元]", uc.getGoodsShowList().toString());
		List<String> goods = new ArrayList<String>();
		for (Goods g : uc.getGoodsList()) {
			goods.add(g.getMoney() + " " + g.getChargePt() + " " + g.getReserve1());
		}
		assertEquals("[1.5 null null, 20.0 null null, 100.0 3 g1]", goods.toString());
		// icon and name come from the app's resources by name
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("UC支付", uc.getShopName(activity));
		assertEquals(drawable.payment_uc, uc.getShopIconID());
		assertEquals("银联支付", shops.get(17).getShopName(activity));
		assertEquals(drawable.unionpay, shops.get(17).getShopIconID());
	}

	@Test
	public void aBadEntryGivesNoShopsAndBadJsonIsRefused() {
		String shop = "{'payShops':{'1':{'shop_class_name':'com.telrelix.payshop.UnionPayShop',"
				+ "'goodsData':{'0':{'good_money':'6'}}}}}";
		config.initData(json(shop));
		assertEquals(1, config.getAllUseableShops().size());
		// Each pair is a substring and its replacement: an unknown class, a class that is not a
		// PayShop, a price that is not a number, and a shop id that is not a number. Each one
		// leaves the map null without throwing.
		String[][] bad = { { "UnionPayShop", "NoSuchShop" }, { "com.telrelix.payshop.UnionPayShop", "java.lang.Object" },
				{ "'6'", "'six'" }, { "'1'", "'one'" } };
		for (String[] change : bad) {
			config.initData(json(shop.replace(change[0], change[1])));
			assertNull(change[1], config.getAllUseableShops());
		}
		// A fresh instance that was never given data also answers null, not an empty map.
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		assertNull(PaymentConfig.getInstance().getAllUseableShops());

		// Unlike a non-numeric shop id, these throw: text that is not JSON, an object with no
		// payShops, a shop with no fields, and a goods key that is not a number.
		String[] refused = { "not json", "{}", json("{'payShops':{'1':{}}}"), json(shop.replace("'0'", "'zero'")) };
		for (String text : refused) {
			try {
				config.initData(text);
				fail(text);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// An asset that cannot be opened is refused in the same way.
			config.initData("no_such.chg", Robolectric.buildActivity(Activity.class).setup().get());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// unknown resources read as 0 and never throw
		assertEquals(0, R.getResourceValue(R.getResource("nosuchtype"), "icon"));
		assertEquals(0, R.getResourceValue(R.getResource("drawable"), "nosuchdrawable"));
	}

	private static String json(String text) {
		// Every single quote becomes a double quote, so no value written with this helper can
		// contain an apostrophe.
		return text.replace('\'', '"');
	}
}
