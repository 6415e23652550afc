/*
 * Collects the title and link text of each item element from a SAX stream into a list of ItemBean
 * objects. startElement opens a new bean on item and starts a fresh text buffer on title or link.
 * characters appends text to that buffer. endElement copies the buffer into the current bean, or
 * adds the finished bean to the list on item. getItems returns that list once parsing is done.
 */
package es.dravaza.conanmobile.osi_recommendations.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OSIRecommendationsHandler extends DefaultHandler {

    private static final String TAG_ITEM = "item";
    private static final String TAG_TITLE = "title";
    private static final String TAG_LINK = "link";
    /**
     * Element names whose text is captured; the contains check here is case-sensitive, unlike the
     * ignore-case checks used for item and in endElement.
     */
    private static final List<String> TEXT_ITEMS = Arrays.asList(TAG_TITLE, TAG_LINK);

    private final List<ItemBean> items = new ArrayList<ItemBean>();
    private ItemBean itemBuff;
    private StringBuffer charBuffer = new StringBuffer();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (TAG_ITEM.equalsIgnoreCase(localName)) {
            itemBuff = new ItemBean();
        } else {
            if (TEXT_ITEMS.contains(localName)) {
                this.charBuffer = new StringBuffer();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (TAG_ITEM.equalsIgnoreCase(localName)) {
            this.items.add(this.itemBuff);
        } else if (TAG_TITLE.equalsIgnoreCase(localName)) {
            this.itemBuff.setTitle(this.charBuffer.toString());
        } else if (TAG_LINK.equalsIgnoreCase(localName)) {
            this.itemBuff.setLink(this.charBuffer.toString());
        }
        // Emptied after every closing tag, so each captured value holds only the text read since
        // the last start or end tag.
        this.charBuffer.delete(0, this.charBuffer.length());
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        this.charBuffer.append(ch, start, length);
    }

    public List<ItemBean> getItems() {
        return this.items;
    }
}
