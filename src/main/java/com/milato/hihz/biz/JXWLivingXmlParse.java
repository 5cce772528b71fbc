/*
 * Reads two live view links from an XML reply into one JXWLivingEntity, using a SAX handler.
 * parseDVRFile runs a new parser over the string, and startDocument creates the entity.
 * startElement selects which link the following text belongs to, characters appends that text and
 * stores it, and endElement clears the selection. The LIST tag is recognised, but its text is
 * dropped.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.entity.JXWLivingEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DVR预览链接解析类
 *
 */

public class JXWLivingXmlParse extends DefaultHandler {
    private final String Tag = getClass().getName();
    private String nodeTag = "";
    private SAXParser parser = null;
    private SAXParserFactory factory = null;
    private JXWLivingEntity entity = null;
    private final StringBuilder text = new StringBuilder();

    public JXWLivingXmlParse(){
        factory = SAXParserFactory.newInstance();
    }

    /**
     * Returns null when the input is empty and no earlier parse ran, or when parsing fails before
     * the document starts. A failure later on returns the partly filled entity.
     */
    public JXWLivingEntity parseDVRFile(String xmlContent){
        if(!TextUtils.isEmpty(xmlContent)){
            try{
                parser = factory.newSAXParser();
                InputStream inputStream = new ByteArrayInputStream(xmlContent.getBytes());
                parser.parse(inputStream,this);
                inputStream.close();
            }catch (Exception e){
                Log.e(Tag,e.getMessage());
            }
        }
        return entity;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // 不加载外部实体
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        entity = new JXWLivingEntity();
    }

    @Override
    public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, tag, attributes);
        // The buffer is cleared only here, so each link starts from empty text even after earlier
        // elements.
        text.setLength(0);
        if("LIST".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("MovieLiveViewLink".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("PhotoLiveViewLink".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }
    }

    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
        super.endElement(uri, localName, tag);
        if("LIST".equalsIgnoreCase(tag)){
        }else if("MovieLiveViewLink".equalsIgnoreCase(tag)){
        }else if("PhotoLiveViewLink".equalsIgnoreCase(tag)){
        }
        // Clearing the selection stops the whitespace after a link element from being appended to
        // that link.
        nodeTag = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text can arrive in pieces. Appending each piece and storing the whole buffer leaves the
        // complete link after the last call.
        String str = new String(ch,start,length);
        if("LIST".equalsIgnoreCase(nodeTag)){
        }else if("MovieLiveViewLink".equalsIgnoreCase(nodeTag)){
            text.append(str);
            if(entity != null){
                entity.setMovieLiveViewLink(text.toString());
            }
        }else if("PhotoLiveViewLink".equalsIgnoreCase(nodeTag)){
            text.append(str);
            if(entity != null){
                entity.setPhotoLiveViewLink(text.toString());
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
