/*
 * Loads the two shipped fee assets and checks both lookups: by id and price, where a wrong price
 * or an unknown id gives null, and by id alone.
 */
package com.brilavan.pay.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class FeeInfoTest {

    private FeeInfo load(String file) throws Exception {
        // try-with-resources closes the asset even when parse throws.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file)) {
            return FeeInfo.parse(in);
        }
    }

    @Test
    public void lookupByIdAndPriceOrByIdAlone() throws Exception {
        FeeInfo ali = load("feedata_ali.xml");
        assertEquals("330 gems", ali.getFeeItem(2, 3000).getDesc());
        // Right id, wrong price: no item matches.
        assertNull(ali.getFeeItem(2, 600));
        assertNull(ali.getFeeItem(9, 3000));

        FeeInfo wx = load("feedata_wx.xml");
        assertEquals("Remove ads", wx.getFeeItem(3).getDesc());
        // Id 2 exists only in the Alipay table, so the WeChat table has no match.
        assertNull(wx.getFeeItem(2));
    }
}
