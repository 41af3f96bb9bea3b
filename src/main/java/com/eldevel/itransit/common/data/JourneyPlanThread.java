/*
 * Background journey planner: it builds the getJourneyPlan query from origin, destination, time,
 * date, change limit and arrival flag, fetches the XML reply through fetchDocument, and turns each
 * journeyData element into a Journey with its total time and parts. Results go to the handler with
 * what 13. A reply without journeyData is reported as an error carrying the first message
 * element's text, and any exception becomes a load_failed error.
 */
package com.eldevel.itransit.common.data;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.eldevel.itransit.common.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class JourneyPlanThread extends Thread {
	final DataProvider provider;
	private final String fromStop;
	private final String toStop;
	private final Date date;
	private final int changeCount;
	private final int arrivalFlag;
	private final Handler handler; 

	JourneyPlanThread(DataProvider provider, String fromStop, String toStop,
			Date date, int changeCount, int arrivalFlag, Handler handler) {
		this.provider = provider;
		this.fromStop = fromStop;
		this.toStop = toStop;
		this.date = date;
		this.changeCount = changeCount;
		this.arrivalFlag = arrivalFlag;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		provider.notifyLoading(provider.loadingMessage);
		try {
			Location loc = DataProvider.getCurrentLocation();
			Date d = new Date();
			StringBuilder q = new StringBuilder();
			// An endpoint given as the "?" constant, compared by reference, is replaced by the
			// current coordinates. Any other value must parse as an integer stop id, so "1234"
			// gives from=1234; anything else throws NumberFormatException and ends the plan with
			// an error.
			q.append(fromStop == "?" ? "fromGpsLat=" + loc.getLatitude()
					+ "&fromGpsLon=" + loc.getLongitude() : "from="
					+ Integer.valueOf(fromStop)).append("&");
			q.append(toStop == "?" ? "toGpsLat=" + loc.getLatitude()
					+ "&toGpsLon=" + loc.getLongitude() : "to="
					+ Integer.valueOf(toStop)).append("&");
			// A null date means now; time and date are both taken from the same Date.
			q.append("time=" + DataFormatter.formatJourneyTime(date == null ? d : date)).append("&");
			q.append("date=" + DataFormatter.formatJourneyDate(date == null ? d : date)).append("&");
			q.append("change=" + changeCount).append("&");
			q.append("arrival=" + arrivalFlag);
			// Fixed planner options appended to every query.
			q.append("&userSpeed=1.11&resultCount=4&maxWait=20&maxWalkStartEnd=10&maxWalkTime=10");
			Element doc = provider.fetchDocument("getJourneyPlan",
					q.toString());
			NodeList jds = doc.getElementsByTagName("journeyData");
			if (jds.getLength() == 0) {
				// Expects the reply to hold a message element whenever there is no journeyData.
				Node p = doc.getElementsByTagName("message").item(0);
				String message = p.getFirstChild().getNodeValue();
				provider.notifyError(handler,
						provider.getString(R.string.load_failed)
								+ ":\n" + message,
						null);
			} else {
				List<Journey> journeys = new ArrayList<Journey>(jds.getLength());
				for (int i = 0; i < jds.getLength(); i++) {
					Node parentNode = jds.item(i);
					Journey journey = new Journey();
					NodeList children = parentNode.getChildNodes();
					for (int j = 0; j < children.getLength(); j++) {
						Node child = children.item(j);
						String name = child.getNodeName();
						if ("totalTime".equals(name)) {
							journey.duration = DataFormatter.parseNumber(child
									.getFirstChild().getNodeValue());
						} else if ("part".equals(name)) {
							// Only line, endStation and time children are read; other child nodes,
							// including whitespace text nodes, are ignored.
							Journey.Part p = new Journey.Part();
							NodeList children2 = child.getChildNodes();
							for (int k = 0; k < children2.getLength(); k++) {
								Node child2 = children2.item(k);
								String name2 = child2.getNodeName();
								if ("line".equals(name2)) {
									p.line = ApiLine.fromNode(child2);
								} else if ("endStation".equals(name2)) {
									Element endStation = (Element) child2;
									Node parentId = endStation
											.getElementsByTagName(
													"parentId").item(0);
									// The parent id from the reply is mapped to the p_ key used by
									// parentStations, so 42 becomes p_00042; an unknown station is
									// logged and the part's endStation stays null.
									String pid = String.format(
											"p_%05d",
											DataFormatter
													.parseNumber(parentId
															.getFirstChild()
															.getNodeValue()));
									p.endStation = provider.parentStations
											.get(pid);
									if (p.endStation == null) {
										Log.e("iTransit",
												"Could not find station "
														+ pid);
									}
								} else if ("time".equals(name2)) {
									p.time = DataFormatter.parseNumber(child2
											.getFirstChild().getNodeValue());
								}
							}
							journey.parts.add(p);
						}
					}
					journeys.add(journey);
				}
				provider.notifyResult(handler, 13, journeys);
			}
		} catch (Exception e) {
			Log.e("iTransit", "getTripPlan", e);
			provider.notifyError(handler, provider.getString(R.string.load_failed), e);
		}
	}
}
