/*
 * Parses an XML file listing into JXWFileInfoEntity objects, using a SAX handler that is also its
 * own callback target. parseDVRFile feeds the string to a fresh parser, and startDocument creates
 * a new list. Each File element builds one entity, and its child elements NAME, SIZE, FPATH, TIME,
 * ATTR and TIMECODE fill that entity's fields. The callbacks share nodeTag and mText: startElement
 * picks the field, characters gathers and writes the text, and endElement clears both. All of this
 * state lives in fields, so one instance serves one parse at a time.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.common.Type;
import com.milato.hihz.entity.JXWFileInfoEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DVR文件解析类
 *
 */

public class JXWFileXmlParse extends DefaultHandler {
    private final String Tag = getClass().getName();
    private String nodeTag = "";
    private ArrayList<JXWFileInfoEntity> filelist = null;
    private JXWFileInfoEntity fileEntity = null;
    private SAXParser parser = null;
    private SAXParserFactory factory = null;
    private SimpleDateFormat mFormat1 = null;
    private final StringBuilder mText = new StringBuilder();


    public JXWFileXmlParse(){
        factory = SAXParserFactory.newInstance();
        mFormat1 = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns the list from the last parse that reached startDocument. It is null if no parse has
     * run, and a partial list if parsing throws midway, because the error is only logged. Empty or
     * null input skips parsing and returns whatever list is already held. getBytes uses the
     * platform default charset.
     */
    public ArrayList<JXWFileInfoEntity> parseDVRFile(String xmlContent){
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
        return filelist;
    }

    /**
     * Passing this handler to parse also makes it the entity resolver, so every external reference
     * reads as empty text and parsing goes on.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // 不加载外部实体
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        filelist = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, tag, attributes);
        // Cleared so text from an earlier element never prefixes this one.
        mText.setLength(0);
        // A File start drops any unfinished entity and begins a new one. Its children write fields
        // only while fileEntity is set.
        if("File".equalsIgnoreCase(tag)){
            fileEntity = new JXWFileInfoEntity();
            fileEntity.setmListType(Type.FileListType.item);
        }else if("NAME".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("SIZE".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("FPATH".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("TIME".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("ATTR".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }else if("TIMECODE".equalsIgnoreCase(tag)){
            nodeTag = tag;
        }
    }

    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
        super.endElement(uri, localName, tag);
        // Only File elements that have closed are added. Clearing the entity afterwards means
        // field text outside any File element is ignored.
        if("File".equalsIgnoreCase(tag)){
            if(fileEntity != null){
                filelist.add(fileEntity);
            }
            fileEntity = null;
        }
        // Resetting here keeps the whitespace between a closing tag and the next opening tag from
        // overwriting the last field.
        nodeTag = "";
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        long val = 0;
        // SAX may split one text node over several calls. mText gathers the pieces, and each call
        // rewrites the field with the text so far, so the last call leaves the full value.
        mText.append(ch, start, length);
        String str = mText.toString();
        if("NAME".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                fileEntity.setName(str);
                // For a name like xxA.MP4, the camera index is 0 and the lowercased check makes
                // the type video. A. is tested first, so a name containing both A. and B. gets 0.
                if(str.contains("A.")){
                    fileEntity.setCameraIndex(0);
                } else if(str.contains("B.")) {
                    fileEntity.setCameraIndex(1);
                }
                if(str.toLowerCase().indexOf(".jpg") > -1){
                    fileEntity.setmFileType(Type.FileType.image);
                }else if(str.toLowerCase().indexOf(".mp4") > -1){
                    fileEntity.setmFileType(Type.FileType.video);
                }else{
                    fileEntity.setmFileType(Type.FileType.unknow);
                }
            }
        }else if("SIZE".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                try{
                    // A non-numeric chunk is dropped silently. A later chunk that completes the
                    // number still succeeds, because the whole gathered text is parsed again.
                    val = Long.parseLong(str);
                    fileEntity.setSize(val);
                }catch (Exception e){

                }
            }
        }else if("FPATH".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                fileEntity.setFilePath(str);
                // For a path like A:\DCIM\x.MP4, the split keeps the text after the last colon,
                // \DCIM\x.MP4, and the replace turns it into /DCIM/x.MP4.
                if(str.contains(":")){
                    String[] strs = str.split(":");
                    fileEntity.setRealPath(strs[strs.length - 1].replace("\\", "/"));
                }
            }
        }else if("TIME".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                fileEntity.setTime(str);
                //间隔为空格
                String[] strs = str.split(" ");
                if(strs.length >= 2){
                    fileEntity.setDate(strs[0].replace("/","-"));
                    fileEntity.setHmsTime(strs[1]);
                }
            }
        }else if("ATTR".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                try{
                    int att = Integer.parseInt(str);
                    fileEntity.setAttr(att);
                }catch (Exception e){
                }
            }
        }else if("TIMECODE".equalsIgnoreCase(nodeTag)){
            if(fileEntity != null){
                try{
                    val = Long.parseLong(str);
                    fileEntity.setTimeVal(val);
                }catch (Exception e){

                }
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

}
