/*
 * Turns a SAX stream of item-list XML into model objects appended to a list the caller supplies.
 * Text is buffered until each element closes. An ItemCount close adds a count-only BaseModel, an
 * ItemType close starts a new item, later closes go to that item's parse, and an Item close
 * appends the item.
 */
package com.android.bralavio.io;

import com.android.bralavio.data.BaseModel;
import com.android.bralavio.utils.DebugLog;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseParser extends DefaultHandler {
    private static final String TAG = "ResponseParser";
    private static final boolean LOCAL_LOGV = true;
    private List<BaseModel> data;
    private BaseModel item;
    private static final String ITEM_COUNT = "ItemCount";
    private static final String ITEM_TAG = "Item";
    private static final String ITEM_TYPE_TAG = "ItemType";
    private StringBuilder builder = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        builder.append(ch, start, length);
    }

    public ResponseParser(List<BaseModel> data) {
        this.data = data;
    }

    @Override
    public void endElement(String uri, String localName, String rawName) throws SAXException {
        String text = builder.toString().trim();

        if (ITEM_COUNT.equals(localName)) {// extracting item count
            BaseModel itBase = new BaseModel();
            itBase.setItemCount(text);
            data.add(itBase);
        }
        if (ITEM_TYPE_TAG.equals(localName)) {
            item = BaseModel.createItem(text);
        } else if (localName.equals(ITEM_TAG)) {
            // With no item open, for instance when createItem returned null, the Item close adds
            // nothing.
            if (item != null) {
                DebugLog.v(TAG, "Adding item:" + item.toString());
                data.add(item);
                item = null;
            }
        }
        else{
            if(item != null) item.parse(localName, text);
        }
        // Clearing after every close means an element's text is only what arrived since the
        // previous close.
        builder.setLength(0);
    }
}
