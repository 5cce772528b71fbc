/*
 * Reads one XML reply into a single JXWCmdEntity, using SAX with this object as the handler. A
 * Function start tag creates the entity, and text under Cmd and Status is parsed into it as
 * integers. Every call clears the previous result first. Only the entity from the last Function
 * element is returned.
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

public class JXWDvrXmlParse extends DefaultHandler {
    private final String Tag = this.getClass().getName();
    private String nodeTag = "";
    private final StringBuilder mText = new StringBuilder();
    private JXWCmdEntity mJXWCmdEntity;
    private SAXParser parser = null;
    private SAXParserFactory factory = null;

    public JXWDvrXmlParse(){
        // The field is cleared at the start of each call, so parsing empty input or XML without a
        // Function returns null.
        mJXWCmdEntity = null;
        factory   = SAXParserFactory.newInstance();
    }
    /**
     * parse xml message
     */
    public JXWCmdEntity  parseDVRFile(String xml) {
        // Cleared so that an empty, broken or Function-less input cannot return the previous
        // call's entity.
        mJXWCmdEntity = null;
        if (!TextUtils.isEmpty(xml)) {
            try {
                parser = factory.newSAXParser();
                try {
                    // Disables external entity loading; if unsupported, parsing continues anyway.
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }catch (Exception e) {
                    // parser does not support these features
                }
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                parser.parse(stream, this);
                stream.close();
            }catch (Exception e) {
                // Only logged; an entity created before the error is returned partly filled.
                Log.e(Tag,e.getMessage());
            }
        }
        return  mJXWCmdEntity;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        mText.setLength(0);
        // Every Function start tag replaces the entity, so with several Functions only the last
        // one is returned.
        if("Function".equalsIgnoreCase(qName)){
            mJXWCmdEntity = new JXWCmdEntity();
        }else if("Cmd".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Status".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if("Function".equalsIgnoreCase(qName)){

        }
        // Clearing the mark keeps whitespace before </Function> out of the Cmd and Status
        // branches.
        nodeTag = "";
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        mText.append(ch, start, length);
        String tempStr = mText.toString();
        if ("Cmd".equalsIgnoreCase(nodeTag)) {
            // Cmd text appearing before any Function is ignored, because no entity exists yet.
            if (mJXWCmdEntity != null) {
                try{
                    // Example: "<Cmd>7</Cmd>" sets cmd 7, while text like "0x7" throws and leaves
                    // cmd unchanged.
                    int _Cmd = Integer.parseInt(tempStr);
                    mJXWCmdEntity.setCmd(_Cmd);
                }catch (Exception e){}
            }
        } else if ("Status".equalsIgnoreCase(nodeTag)) {
            if (mJXWCmdEntity != null) {
                try{
                    // Same rule as Cmd: only plain integer text sets the status.
                    int _Status = Integer.parseInt(tempStr);
                    mJXWCmdEntity.setStatus(_Status);
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
