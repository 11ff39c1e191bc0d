/*
 * Searches places by text and lets the user pick one as the saved location. search sends a YQL
 * geo.places query with the encoded key and shows a blocking progress dialog, while the loading
 * flag keeps a second search from starting. The XML reply is parsed into YahooCity entries, each
 * with a woeid, a name and a full name built from its admin regions and country, and these replace
 * the adapter's contents. Tapping a row saves that city through Preferences and finishes the host
 * activity with result code 0.
 */
package com.gt.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.Preferences;
import com.gt.model.YahooCity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CityFragment extends ListFragment {

	/**
	 * Ends with an encoded opening quote; search adds the key and the closing quote, so "New York"
	 * yields ...where%20text%3D%22New%20York%22&format=xml.
	 */
	private static final String GET_LOCATION_WOEID = Constants.YAHOO_YQL + "?q=select%20*%20from%20geo.places%20where%20text%3D%22";

	private CityAdapter adapter;
	
	/**
	 * Created on the first search and reused for later ones.
	 */
	ProgressDialog dialog;

	private AsyncHttpClient client;

	/**
	 * Set by search and cleared by stopLoad; while true, further search calls do nothing.
	 */
	private boolean loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new CityAdapter(getActivity());
		setListAdapter(adapter);
	}

	/**
	 * Runs only from the response handlers, after search has created the dialog.
	 */
	private void stopLoad() {
		loading = false;
		dialog.cancel();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Preferences.getInstance(getActivity()).setLocation(
				adapter.getItem(position));

		getActivity().setResult(0, null);
		getActivity().finish();
	}

	/**
	 * Returns the first child of the first matching descendant, normally its text node, or null
	 * when there is no such element or it is empty.
	 */
	private Node getFirstNodeWithName(Element parentNode, String elementName) {
		NodeList n = parentNode.getElementsByTagName(elementName);
		if (n != null && n.getLength() > 0) {
			return n.item(0).getFirstChild();
		}
		return null;
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	private void parseCity(InputStream instream) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		try {
			// keep the parser from loading external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		Document docData = null;

		// Clearing before parsing means a failed parse leaves only the places added before the
		// error.
		adapter.clear();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			docData = db.parse(instream);

			NodeList nodes = docData.getElementsByTagName("place");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					YahooCity yc = new YahooCity();
					Element element = (Element) node;
					StringBuilder sb = new StringBuilder();

					NodeList l = element.getElementsByTagName("woeid");
					if (l != null && l.getLength() > 0) {
						// Assumes a woeid element has a text child; an empty element throws
						// NullPointerException, which the outer catch reports and which ends the
						// loop for the remaining places.
						yc.woeid = l.item(0).getFirstChild().getNodeValue();
					}

					NodeList n = element.getElementsByTagName("name");
					if (n != null && n.getLength() > 0) {
						yc.name = n.item(0).getFirstChild().getNodeValue();
					}

					// The full name joins admin3, admin2, admin1 and country, each present part
					// followed by a space except country: admin1 "Ontario" plus country "Canada"
					// gives "Ontario Canada", and without a country the text ends in a space.
					Node a3 = getFirstNodeWithName(element, "admin3");
					if (a3 != null){
						sb.append(a3.getNodeValue());					
						sb.append(" ");
					}

					Node a2 = getFirstNodeWithName(element, "admin2");
					if (a2 != null){
						sb.append(a2.getNodeValue());
						sb.append(" ");
					}

					Node a1 = getFirstNodeWithName(element, "admin1");
					if (a1 != null){
						sb.append(a1.getNodeValue());
						sb.append(" ");
					}

					Node a0 = getFirstNodeWithName(element, "country");
					if (a0 != null){
						sb.append(a0.getNodeValue());
					}

					yc.fullname = sb.toString();

					adapter.add(yc);
				}
			}
		} catch (Exception e) {
			// Any parse error is logged and reported with a toast; the list keeps the places added
			// so far.
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
		}
	}

	public void search(String key) {
		// A call during a running search is dropped, not queued.
		if (!loading) {
			if (dialog == null) {
				dialog = new ProgressDialog(getActivity());
				// Not cancelable, so the dialog stays until a response handler calls stopLoad.
				dialog.setCancelable(false);
				dialog.setTitle("Searching...");
				dialog.setIndeterminate(true);
				
			}

			dialog.show();

			loading = true;

			client = new AsyncHttpClient();

			String s = null;
			if (key != null) {
				// Every reserved character is percent-encoded, spaces as %20. A null key is
				// appended as the text "null".
				s = Uri.encode(key);
			} else
				s = key;

			StringBuffer strQuerryBuf = new StringBuffer(
					GET_LOCATION_WOEID);
			strQuerryBuf.append(s);
			strQuerryBuf.append("%22&format=xml");

			client.get(strQuerryBuf.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// onSuccess parses first and then hides the dialog; onFailure only hides it,
					// so a failed request leaves the previous list on screen.
					parseCity(new ByteArrayInputStream(responseBody));
					stopLoad();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					stopLoad();
				}
			});
		}
	}

	public class CityAdapter extends ArrayAdapter<YahooCity> {

		public CityAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row_city, null);
			}

			TextView title = (TextView) convertView
					.findViewById(R.id.textTitle);

			YahooCity yc = getItem(position);
			title.setText(yc.fullname);

			return convertView;
		}
	}
}
