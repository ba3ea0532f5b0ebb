/*
 * Converts a SAX stream of item-list XML into a JSONObject the caller supplies. The trimmed text
 * of each closed element is stored by element name in a working object. When an Item closes, that
 * object is moved under the "Item" key, while ItemCount goes onto the top-level object.
 */
package com.android.bralavio.io;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLToJSONParser extends DefaultHandler {
    private JSONObject mJSONData;
    private JSONObject mCurrentJSON = new JSONObject();

    private StringBuilder mBuilder = new StringBuilder();

    public XMLToJSONParser(JSONObject JSONData) {
        mJSONData = JSONData;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String text = mBuilder.toString().trim();
        mBuilder.setLength(0);
        try {
            if ("Item".equals(localName)) { // starting new JSON object for item list
                // accumulate stores the first Item as an object and turns the key into a JSONArray
                // from the second Item on, so readers must handle both shapes.
                mJSONData.accumulate(localName, mCurrentJSON);
                mCurrentJSON = new JSONObject();
            } else if ("ItemCount".equals(localName)) {
                mJSONData.put(localName, text);
                Log.d("XMLToJSONParser", localName + ":" + text);
            } else {
                // put replaces an existing key, so a repeated child keeps only its last text.
                mCurrentJSON.put(localName, text);
                Log.d("XMLToJSONParser", mCurrentJSON.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mBuilder.append(ch, start, length);
    }
}
