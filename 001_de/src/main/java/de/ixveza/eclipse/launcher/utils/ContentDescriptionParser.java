package de.ixveza.eclipse.launcher.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentDescriptionParser 
{
	private static final String REQUIREMENTS_ID = "requirements";
	
	/**
	 * Turns the HTML content description into a JSON array with one object per content-container
	 * section. Only the ids requirements, repositories, projects, workingsets, webservers and
	 * settings are emitted, in that order. Sections without list items are dropped. If two
	 * sections share an id, the later one wins.
	 */
	public static String parse(String contentDescription) {
		Document doc = Jsoup.parse(contentDescription);
		HashMap<String, JsonObject> contentContainer = new HashMap<String, JsonObject>();
		Elements contentContainerElemets = doc.getElementsByClass("content-container");
		
		// Iterate over all elements that contain an group of list items
		for (Element element : contentContainerElemets) {
			JsonObject rootObject = new JsonObject();
			rootObject.addProperty("id", element.id()); 

			// Fetch the headline
			Element headlineElem = element.getElementsByTag("h3").first();
			if (headlineElem != null) {
				rootObject.addProperty("headline", headlineElem.ownText());
			}
			
			// Fetch the list items
			Elements listEntryElements = element.getElementsByTag("li");
			JsonArray arrayOfListItems = new JsonArray();
			
			HashMap<String, JsonObject> installedSoftware = new HashMap<String, JsonObject>();
			
			// Iterate over all list elements
			for (Element listElement : listEntryElements) 
			{
				JsonObject listEntryObject = new JsonObject();
				// Requirements are an extra use case, where we need to split the title and the subtitle
				if (element.id().equals(REQUIREMENTS_ID)) {
					String text = listElement.text();
					// Everything before the first comma is the title, everything after is the subtitle
					String[] elementTextComponents = text.split(",");
					String title = elementTextComponents[0];
					String clearedText = clearInstalledSoftwareText(title);
					listEntryObject.addProperty("title", clearedText);
					String subtitle = text.substring(Math.min(elementTextComponents[0].length() + 2, text.length()));
					int lastIndexOf = subtitle.lastIndexOf(".");
					if (lastIndexOf < 0) {
						lastIndexOf = subtitle.lastIndexOf(",");
					}
					// The subtitle is cut at its last "." or, failing that, its last ","; a
					// separator at index 0 is not cut.
					if (lastIndexOf > 0) {
						subtitle = subtitle.substring(0, lastIndexOf);
					}
					listEntryObject.addProperty("subtitle", clearInstalledSoftwareText(subtitle));
					// Keyed by the uncleaned title, so a duplicate title keeps only the last item.
					// Requirement items are appended after the other items, sorted by this key.
					installedSoftware.put(title, listEntryObject);
					
					continue;
				}
				
				// Java source folders are never listed.
				if (listElement.text().contains("Java Main Sources") || listElement.text().contains("Java Test Sources")) {
				    continue;
				}
				
				listEntryObject.addProperty("title", listElement.text());
				arrayOfListItems.add(listEntryObject);
			}
			
			ArrayList<String> installedSoftwareKeys = new ArrayList<String>(installedSoftware.keySet());
			Collections.sort(installedSoftwareKeys);
			for (String key : installedSoftwareKeys) {
				JsonObject jsonObject = installedSoftware.get(key);
				arrayOfListItems.add(jsonObject);
			}
			
			// Add array to the list entry object
			if (arrayOfListItems.size() > 0) {
			    rootObject.add("listEntrys", arrayOfListItems);
			    contentContainer.put(element.id(), rootObject);
			}
		}
		
		// Finalize the array in the right order
		JsonArray jsonArray = new JsonArray();
		addToJsonArray(contentContainer.get("requirements"), jsonArray);
		addToJsonArray(contentContainer.get("repositories"), jsonArray);
		addToJsonArray(contentContainer.get("projects"), jsonArray);
		addToJsonArray(contentContainer.get("workingsets"), jsonArray);
		addToJsonArray(contentContainer.get("webservers"), jsonArray);
		addToJsonArray(contentContainer.get("settings"), jsonArray);
		
		return jsonArray.toString();
	}

	/**
	 * Remove optional/required markers and escaped quotes from the text
	 * @param text
	 * @return the cleared text
	 */
	private static String clearInstalledSoftwareText(String text) {
		// Only these exact spellings are removed, and the result is not trimmed, so "Git
		// (optional)" becomes "Git ".
		return text.replace("(optional)", "").replace("(Optional)", "").replace("(Required)", "").replace("(required)", "").replace("\\'", "");
	}
	
	/**
	 * Add object to the json array when object is not null
	 * @param jsonObject
	 * @param jsonArray
	 */
	private static void addToJsonArray(JsonObject jsonObject, JsonArray jsonArray) {
		if (jsonObject != null) {
			jsonArray.add(jsonObject);
		}
	}
}
