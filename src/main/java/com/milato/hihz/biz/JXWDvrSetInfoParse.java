/*
 * Turns one XML reply into a single JXWCmdEntity, using a SAX parser with this object as its
 * handler. startDocument creates the entity. startElement marks Cmd, Status, Value or String as
 * the current element. characters writes that element's text into the entity, and endElement
 * clears the mark. All state lives in fields, so one instance handles one parse at a time. For
 * empty input, parsing is skipped and the entity from the previous call (or null on the first) is
 * returned.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.entity.JXWCmdEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JXWDvrSetInfoParse extends DefaultHandler {
    private final String Tag = this.getClass().getName();
    private String          nodeTag         = "";
    private final StringBuilder mText = new StringBuilder();
    private SAXParser       parser          = null;
    private SAXParserFactory factory        = null;
    private JXWCmdEntity   buffEntity     = null;

    /**
     * The factory is made once; parseDVRFile creates a new parser on every call.
     */
    public JXWDvrSetInfoParse(){
        factory   = SAXParserFactory.newInstance();
    }
    /**
     * parse xml message
     */
    public JXWCmdEntity  parseDVRFile(String xml) {
        // null or "" skips parsing entirely.
        if (!TextUtils.isEmpty(xml)) {
            try {
                parser = factory.newSAXParser();
                try {
                    // Turning off external entities keeps the parser from loading outside
                    // resources named in a DOCTYPE. If the parser rejects these features, the
                    // error is ignored and parsing goes on.
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }catch (Exception e) {
                    // parser does not support these features
                }
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                parser.parse(stream, this);
                stream.close();
            }catch (Exception e) {
                // Parse errors are only logged; fields filled before the error stay in the
                // returned entity.
                Log.e(Tag,e.getMessage());
            }
        }
        return  buffEntity;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        //初始化对象
        buffEntity = new JXWCmdEntity();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // The text buffer is reset at each start tag, so whitespace after a parent tag does not
        // prefix the child's text.
        mText.setLength(0);
        // Function is marked too, but characters() has no Function branch, so its own text is
        // ignored. An element not listed here leaves nodeTag as the last end tag set it, which is
        // "".
        if("Function".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Cmd".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Status".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Value".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("String".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if("Function".equalsIgnoreCase(qName)){
        }else if("Cmd".equalsIgnoreCase(qName)){
        }else if("Status".equalsIgnoreCase(qName)){
        }
        // Clearing the mark stops whitespace between tags from reaching the branches in
        // characters().
        nodeTag = "";
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text node over several calls, so the text read so far is kept and
        // parsed again with each chunk.
        mText.append(ch, start, length);
        // Example: "<Cmd>12</Cmd>" delivered as "1" then "2" first sets cmd 1, then sets cmd 12
        // from the buffer "12".
        String tempStr = mText.toString();
        // No null check is needed here, because startDocument always creates buffEntity before any
        // characters() call.
        if ("Cmd".equalsIgnoreCase(nodeTag)) {
            try {
                // Text such as " 5" or "abc" throws NumberFormatException, which is swallowed; the
                // entity keeps its earlier value.
                int _Tmp = Integer.valueOf(tempStr);
                buffEntity.setCmd(_Tmp);
            }catch (Exception e){}
        } else if ("Status".equalsIgnoreCase(nodeTag)) {
            if(buffEntity!=null) {
                try {
                    int _Tmp = Integer.valueOf(tempStr);
                    buffEntity.setStatus(_Tmp);
                }catch (Exception e){}
            }
        }else if ("Value".equalsIgnoreCase(nodeTag)) {
            if(buffEntity!=null){
                // Value and String are stored as raw text, including any surrounding whitespace.
                buffEntity.setValue(tempStr);
            }
        }else if ("String".equalsIgnoreCase(nodeTag)) {
            if(buffEntity!=null) {
                buffEntity.setStr(tempStr);
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
