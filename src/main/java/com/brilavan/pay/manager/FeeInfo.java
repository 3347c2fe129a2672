/*
 * Parses an XML stream into a list of fee items, then answers lookups by id and price, or by id
 * alone. Each lookup scans the list and returns the first match or null. The parse visits every
 * event, so item elements are found at any depth and kept in document order.
 */
package com.brilavan.pay.manager;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fee table of an agent: the item elements of its XML asset, each with an id, a price and a
 * description.
 */
public class FeeInfo {

    public static class FeeItem {
        int id;
        int price;
        String desc;

        public String getDesc() {
            return desc;
        }
    }

    private final List<FeeItem> items = new ArrayList<FeeItem>();

    static FeeInfo parse(InputStream in) throws XmlPullParserException, IOException {
        FeeInfo feeInfo = new FeeInfo();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                FeeItem item = new FeeItem();
                // A missing or non-numeric id or price makes parseInt throw, which fails the whole
                // parse; desc is null when the attribute is absent.
                item.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                item.price = Integer.parseInt(parser.getAttributeValue(null, "price"));
                item.desc = parser.getAttributeValue(null, "desc");
                feeInfo.items.add(item);
            }
        }
        return feeInfo;
    }

    /**
     * Both values must match. In the Alipay table, id 2 at 3000 finds its item, while id 2 at 600
     * gives null.
     */
    public FeeItem getFeeItem(int id, int price) {
        for (FeeItem item : items) {
            if (item.id == id && item.price == price) {
                return item;
            }
        }
        return null;
    }

    /**
     * If the table repeats an id, the first item with that id wins.
     */
    public FeeItem getFeeItem(int id) {
        for (FeeItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
