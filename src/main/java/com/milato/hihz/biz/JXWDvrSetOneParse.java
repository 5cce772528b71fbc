/*
 * Turns an XML list of Item elements into a list of JXWSetOneEntity objects, with a SAX parser
 * using this object as the handler. startDocument creates a new list. Each Item start creates an
 * entity. Name, Index, Size, FrameRate and Type text is written into that entity, and the Item end
 * tag appends it. For empty input nothing is parsed, and the previous call's list (or null on the
 * first) is returned.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.entity.JXWSetOneEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JXWDvrSetOneParse extends DefaultHandler {
    private final String Tag = this.getClass().getName();
    private String                      nodeTag     = "";
    private final StringBuilder mText = new StringBuilder();
    private ArrayList<JXWSetOneEntity>  filelist    = null;
    private JXWSetOneEntity              fileEntity  = null;
    private SAXParser                  parser      = null;
    private SAXParserFactory           factory     = null;
    private SimpleDateFormat           mFormat1    = null;

    public JXWDvrSetOneParse(){
        factory     = SAXParserFactory.newInstance();
        mFormat1    = new SimpleDateFormat("yyyy-MM-dd");
    }
    /**
     * parse xml message
     */
    public ArrayList<JXWSetOneEntity> parseDVRFile(String xml) {
        // null or "" skips parsing.
        if (!TextUtils.isEmpty(xml)) {
            try {
                parser = factory.newSAXParser();
                try {
                    // Disables external entity loading; a parser that rejects these features is
                    // still used.
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }catch (Exception e) {
                    // parser does not support these features
                }
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                parser.parse(stream, this);
                stream.close();
            }catch (Exception e) {
                // Only logged; Items closed before the error remain in the returned list.
                Log.e(Tag,e.getMessage());
            }
        }
        return  filelist;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        //初始化对象
        filelist = new ArrayList<JXWSetOneEntity>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        mText.setLength(0);
        // A new Item replaces any entity not yet closed; that earlier entity is never added.
        if("Item".equalsIgnoreCase(qName)){
            fileEntity = new JXWSetOneEntity();
        }else if("Name".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Index".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Size".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("FrameRate".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }else if("Type".equalsIgnoreCase(qName)){
            nodeTag = qName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Example: "<Item><Name>a</Name><Index>3</Index></Item>" yields one entity with name "a"
        // and index 3.
        if("Item".equalsIgnoreCase(qName)){
            if(fileEntity!=null){
                filelist.add(fileEntity);
            }
            fileEntity = null;
        }
        // Clearing the mark keeps whitespace between child tags out of the fields.
        nodeTag = "";
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text may come in pieces; each field takes the text read so far.
        mText.append(ch, start, length);
        String tempStr = mText.toString();
        // Fields outside any Item are dropped, because fileEntity is null there.
        if ("Name".equalsIgnoreCase(nodeTag)) {
            if(fileEntity!=null){
                fileEntity.setName(tempStr);
            }
        } else if ("Index".equalsIgnoreCase(nodeTag)) {
            if(fileEntity!=null){
                try {
                    // parseInt throws on padding or non-digits, such as " 3", and the index keeps
                    // its prior value.
                    int _index = Integer.parseInt(tempStr);
                    fileEntity.setIndex(_index);
                }catch (Exception e){}
            }
        }else if ("Size".equalsIgnoreCase(nodeTag)) {
            if(fileEntity!=null){
                // Size and FrameRate are stored as text, with no parsing.
                fileEntity.setSize(tempStr);
            }
        }else if ("FrameRate".equalsIgnoreCase(nodeTag)) {
            if(fileEntity!=null){
                fileEntity.setFrameRate(tempStr);
            }
        }else if ("Type".equalsIgnoreCase(nodeTag)) {
            if(fileEntity!=null) {
                try{
                    // Same rule as Index: text that is not an integer leaves the type unchanged.
                    int  _type = Integer.parseInt(tempStr);
                    fileEntity.setType(_type);
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
