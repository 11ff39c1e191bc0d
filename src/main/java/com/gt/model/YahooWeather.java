/*
 * Looks up places matching free text through a geo.places query and turns each returned place
 * element into a YahooCity holding its woeid, its name and a space-joined region string. queryCity
 * builds the request URL, then fetches and parses the XML in one call, using getFirstNodeWithName
 * to read the optional region fields.
 */
package com.gt.model;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YahooWeather {
	
	private static final String GET_LOCATION_WOEID = Constants.YAHOO_YQL + "?q=select%20*%20from%20geo.places%20where%20text%3D%22";
	
	/**
	 * Returns the first child of the first descendant with this tag, which is normally its text
	 * node, so callers read the text with getNodeValue; null when no such element exists.
	 */
	private Node getFirstNodeWithName(Element parentNode,String elementName){
		NodeList nodes = parentNode.getElementsByTagName(elementName);
		return (nodes!=null && nodes.getLength()>0)?(nodes.item(0).getFirstChild()):null;
	}
	
	public ArrayList<YahooCity> queryCity(String queryStr) {
		// Only spaces are percent-encoded; the text sits between the encoded quote that ends the
		// prefix and the one that opens the suffix below.
		queryStr = queryStr!=null?queryStr.replace(" ", "%20"):queryStr;
		StringBuffer strQuerryBuf = new StringBuffer(GET_LOCATION_WOEID);
		strQuerryBuf.append(queryStr); 
		strQuerryBuf.append("%22&format=xml");
		// Opens the query URL; a failed request or parse returns null
		InputStream instream = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document docData = null;
		// If the response holds no place elements this stays an empty list, unlike the null
		// returned on failure.
		ArrayList<YahooCity> items = new ArrayList<YahooCity>();
		try {
			instream = new URL(strQuerryBuf.toString()).openStream();
			docData = dbf.newDocumentBuilder().parse(instream);
			NodeList nodes = docData.getElementsByTagName("place");
			for(int i=0;i<nodes.getLength();i++){
				Node node = nodes.item(i);
				if(node instanceof Element){
					YahooCity yc = new YahooCity();
					Element element = (Element)node;
					StringBuilder sb = new StringBuilder();
					NodeList woeidNodes = element.getElementsByTagName("woeid");
					if(woeidNodes!=null&&woeidNodes.getLength()>0)
						yc.woeid = woeidNodes.item(0).getFirstChild().getNodeValue();
					NodeList nameNodes = element.getElementsByTagName("name");
					if(nameNodes!=null&&nameNodes.getLength()>0)
						yc.name = nameNodes.item(0).getFirstChild().getNodeValue();
					Node admin3Node = getFirstNodeWithName(element,"admin3");
					// Region parts go from smallest to largest, and any missing one is skipped:
					// admin2 "X", admin1 "Y" and country "Z" give "X Y Z".
					if(admin3Node!=null){
						sb.append(admin3Node.getNodeValue()).append(" ");
					}
					Node admin2Node = getFirstNodeWithName(element,"admin2");
					if(admin2Node!=null){
						sb.append(admin2Node.getNodeValue()).append(" ");
					}
					Node admin1Node = getFirstNodeWithName(element,"admin1");
					if(admin1Node!=null){
						sb.append(admin1Node.getNodeValue()).append(" ");
					}
					Node countryNode = getFirstNodeWithName(element,"country");
					if(countryNode!=null){
						sb.append(countryNode.getNodeValue());
					}
					yc.fullname = sb.toString();
					items.add(yc);
				}
			}
      } catch (Exception e) {
    	  items = null;
      }
      return items;
	}

}
