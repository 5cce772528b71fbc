/*
 * Turns XML that lists command results into a list of JXWCmdEntity, using a SAX parser with this
 * object as the handler. Text under Cmd creates an entity and sets its cmd. Text under Status sets
 * its status, and the Status end tag appends it to the list and clears buffEntity. Order in the
 * XML therefore matters: each Status must follow its own Cmd. A Cmd with no Status after it is
 * replaced by the next Cmd or lost. For empty input, the previous call's list (or null on the
 * first) is returned.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.entity.JXWCmdEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JXWDvrSetParse extends DefaultHandler {
    private final String Tag = this.getClass().getName();
    private String             nodeTag         = "";
    private final StringBuilder mText = new StringBuilder();
    private ArrayList<JXWCmdEntity> list            = null;
    private SAXParser          parser          = null;
    private SAXParserFactory    factory        = null;
    private JXWCmdEntity   buffEntity     = null;

    public JXWDvrSetParse(){
        factory   = SAXParserFactory.newInstance();
    }
    /**
     * parse xml message
     */
    public ArrayList<JXWCmdEntity>  parseDVRFile(String xml) {
        // null or "" skips parsing.
        if (!TextUtils.isEmpty(xml)) {
            try {
                parser = factory.newSAXParser();
                try {
                    // Disables external entity loading; unsupported features are ignored.
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }catch (Exception e) {
                    // parser does not support these features
                }
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                parser.parse(stream, this);
                stream.close();
            }catch (Exception e) {
                // Only logged; entries completed before the error stay in the list.
                Log.e(Tag,e.getMessage());
            }
        }
        return  list;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        //初始化对象
        list = new ArrayList<JXWCmdEntity>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Resetting the buffer at each start tag keeps only this element's own text.
        mText.setLength(0);
        if("Function".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Cmd".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Status".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Value".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if("Function".equalsIgnoreCase(qName)){
        }else if("Cmd".equalsIgnoreCase(qName)){
        }else if("Status".equalsIgnoreCase(qName)){
            // Example: "<Cmd>3</Cmd><Status>0</Status><Cmd>4</Cmd><Status>1</Status>" yields two
            // entries, (3,0) then (4,1).
            if(buffEntity!=null) {
                list.add(buffEntity);
            }
            buffEntity = null;
        }
        // Clearing the mark keeps whitespace between tags from creating entities in the Cmd
        // branch.
        nodeTag = "";
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        mText.append(ch, start, length);
        String tempStr = mText.toString();
        if ("Cmd".equalsIgnoreCase(nodeTag)) {
            // A new entity is created for every text chunk under Cmd; each one takes the whole
            // Cmd text read so far.
            buffEntity  = new JXWCmdEntity();
            try {
                // An empty <Cmd/> gets no characters() call and so creates no entity. Non-numeric
                // text still creates one, left without a cmd.
                int _Tmp = Integer.valueOf(tempStr);
                buffEntity.setCmd(_Tmp);
            }catch (Exception e){}
        } else if ("Status".equalsIgnoreCase(nodeTag)) {
            // A Status with no Cmd before it is dropped, because buffEntity is null after the
            // previous Status end tag.
            if(buffEntity!=null) {
                try {
                    int _Tmp = Integer.valueOf(tempStr);
                    buffEntity.setStatus(_Tmp);
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
