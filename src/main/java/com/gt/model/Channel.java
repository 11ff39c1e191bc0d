/*
 * Holds the fixed channel lists of the two editions and the user's chosen subset of each. The
 * choice starts as a copy of the full lists and is replaced by what saveChannelToDisk last wrote,
 * read back with Java serialization from a file in the app's files folder.
 */
package com.gt.model;

import com.gt.app.GTApplication;
import com.gt.globaltimes.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The channels of both editions, and the ones the user chose, kept in the app's files folder.
 */
public class Channel {

	/**
	 * Saved with Java serialization, so the fields and serialVersionUID must stay compatible, or
	 * the saved choice fails to load and the defaults come back.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public String cid;
		public String name;

		public Item(String cid, String name) {
			this.cid = cid;
			this.name = name;
		}
	}

	public static class RecommendItem extends Item {
		private static final long serialVersionUID = 1L;

		/**
		 * A channel with cid "recommend", named from a string resource; it belongs to neither
		 * fixed list.
		 */
		public RecommendItem() {
			super("recommend", GTApplication.getGlobalContext().getString(R.string.recommend));
		}
	}

	private static final String FILE = "channels";

	private final ArrayList<Item> breakingNews = new ArrayList<Item>();
	private final ArrayList<Item> printedition = new ArrayList<Item>();
	private ArrayList<Item> mychannel_b;
	private ArrayList<Item> mychannel_p;

	@SuppressWarnings("unchecked")
	public Channel() {
		breakingNews.add(new Item("china", "China"));
		breakingNews.add(new Item("world", "World"));
		breakingNews.add(new Item("business", "Business"));
		breakingNews.add(new Item("sports", "Sports"));
		breakingNews.add(new Item("life", "Life"));
		printedition.add(new Item("frontpage", "Front Page"));
		printedition.add(new Item("nation", "Nation"));
		printedition.add(new Item("opinion", "Opinion"));
		printedition.add(new Item("arts", "Arts"));
		mychannel_b = new ArrayList<Item>(breakingNews);
		mychannel_p = new ArrayList<Item>(printedition);
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile()));
			// Reads in the order saveChannelToDisk writes, breaking news first; if only the second
			// read fails, breaking news keeps the saved choice and print edition keeps the
			// default.
			mychannel_b = (ArrayList<Item>) in.readObject();
			mychannel_p = (ArrayList<Item>) in.readObject();
			in.close();
		} catch (Exception e) {
			// nothing saved yet: every channel is chosen
		}
	}

	private File getFile() {
		return new File(GTApplication.getGlobalContext().getFilesDir(), FILE);
	}

	/**
	 * Returns the list itself, not a copy, so any change a caller makes shows here.
	 */
	public ArrayList<Item> getBreakingNews() {
		return breakingNews;
	}

	public ArrayList<Item> getPrintedition() {
		return printedition;
	}

	public ArrayList<Item> getMychannel_b() {
		return mychannel_b;
	}

	/**
	 * Sets only the in-memory choice; saveChannelToDisk must follow for it to last.
	 */
	public void setMychannel_b(ArrayList<Item> mychannel_b) {
		this.mychannel_b = mychannel_b;
	}

	public ArrayList<Item> getMychannel_p() {
		return mychannel_p;
	}

	public void setMychannel_p(ArrayList<Item> mychannel_p) {
		this.mychannel_p = mychannel_p;
	}

	public void saveChannelToDisk() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()));
			out.writeObject(mychannel_b);
			out.writeObject(mychannel_p);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
