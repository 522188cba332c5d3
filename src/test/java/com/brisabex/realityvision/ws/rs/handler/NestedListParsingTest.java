/*
 * Parses XML strings straight into several response handlers with the JDK's namespace-aware SAX
 * parser, then checks the objects they build. The cases focus on nesting: lists inside elements, a
 * child element named like its enclosing list, nested lists inside list items, empty and
 * self-closing lists, missing list elements, and fields that come after a list. Fields that have
 * no getter are read through reflection by the field helper.
 */
package com.brisabex.realityvision.ws.rs.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.ClientServiceInfo;
import com.brisabex.realityvision.ws.rs.data.CommandHistoryResult;
import com.brisabex.realityvision.ws.rs.data.GeoRegion;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.TransmitterInfo;
import com.brisabex.realityvision.ws.rs.data.User;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Responses are parsed as HttpTransport does: namespace-aware SAX driving one handler, with lists
 * read by ArrayHandler inside the first commit's handlers.
 */
public class NestedListParsingTest {

	/**
	 * Each SerializationHandler is passed to SAXParser.parse as its DefaultHandler, and its result
	 * is read only after parsing returns.
	 */
	private static <T> T parse(String xml, SerializationHandler<T> handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness keeps local names free of the xmlns declaration, so the Session
		// document with a default namespace matches the same names as the others.
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getResult();
	}

	/** A field of a data class that has no getter for it. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, and it throws
		// NoSuchFieldException if the field is renamed.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void sessionKeepsItsCommentsAndTheFieldsAfterThem() throws Exception {
		// A Comment has its own Comments child, which must not end the session's list.
		Session s = parse("<Session xmlns=\"urn:x\"><SessionId>12</SessionId><Comments>"
				+ "<Comment><CommentId>1</CommentId><Comments>door open</Comments><ReferenceFrameId></ReferenceFrameId></Comment>"
				+ "<Comment><CommentId>2</CommentId><Comments>closed</Comments><ReferenceFrameId>40</ReferenceFrameId></Comment>"
				+ "</Comments><DeviceId>dev-1</DeviceId><HasGps>true</HasGps></Session>", new SessionHandler());

		assertEquals(12, s.getSessionId());
		assertEquals(2, s.getComments().size());
		assertEquals("door open", s.getComments().get(0).getComments());
		// An empty ReferenceFrameId element yields null, not 0, while "40" yields Integer 40.
		assertNull(s.getComments().get(0).getReferenceFrameId());
		assertEquals(2, s.getComments().get(1).getCommentId());
		assertEquals(Integer.valueOf(40), s.getComments().get(1).getReferenceFrameId());
		// These fields follow the closing Comments tag, so their values show the list ended at the
		// outer tag and not at a Comment's inner one.
		assertEquals("dev-1", s.getDeviceId());
		assertTrue(s.isHasGps());
	}

	@Test
	public void historyReadsCommandsWithTheirRecipientsThenMoreResults() throws Exception {
		String recipients = "<Recipients><Recipient><Id>3</Id><Name>ops</Name><Type>GROUP</Type></Recipient></Recipients>";
		CommandHistoryResult h = parse("<CommandHistoryResult><Commands>"
				+ "<Command><Id>a</Id>" + recipients + "<Directive>TEXT_MESSAGE</Directive><Message>one</Message></Command>"
				+ "<Command><Id>b</Id><Directive>VIEW_URL</Directive><Parameter>http://127.0.0.1/</Parameter></Command>"
				+ "</Commands><MoreResults>true</MoreResults></CommandHistoryResult>", new CommandHistoryResultHandler());

		assertEquals(2, h.getCommands().size());
		assertEquals("one", h.getCommands().get(0).getMessage());
		assertEquals("ops", h.getCommands().get(0).getRecipients().get(0).getName());
		// The second command has no Recipients element, so its list stays null instead of becoming
		// empty.
		assertNull(h.getCommands().get(1).getRecipients());
		assertEquals("http://127.0.0.1/", h.getCommands().get(1).getParameter());
		// MoreResults comes after the Commands list and is still read.
		assertTrue(h.isMoreResults());
	}

	@Test
	public void topLevelListSkipsItsRootAndGivesAnEmptyListForNoItems() throws Exception {
		// The handler is given the root name, the item name and the item handler class; the
		// Viewers list nested in the first User must not end the outer list.
		List<User> users = parse("<ArrayOfUser><User><UserID>5</UserID><Username>ann</Username>"
				+ "<Viewers><ViewerInfo><Username>x</Username></ViewerInfo></Viewers></User>"
				+ "<User><UserID>6</UserID><Username>bob</Username></User></ArrayOfUser>",
				new ArrayHandler<User>("ArrayOfUser", "User", UserHandler.class));

		assertEquals(2, users.size());
		assertEquals("ann", users.get(0).getUsername());
		assertEquals(6, users.get(1).getUserId());
		// A root with no items gives an empty list, not null.
		assertTrue(parse("<ArrayOfUser/>", new ArrayHandler<User>("ArrayOfUser", "User", UserHandler.class)).isEmpty());
	}

	@Test
	public void connectResultFillsEachNameValueList() throws Exception {
		ClientServiceInfo info = parse("<ClientServiceInfo><NewHistoryCount>2</NewHistoryCount><DeviceId>dev-9</DeviceId>"
				+ "<SystemURIs><NameValue><name>ConfigurationURI</name><value>http://-:8080/RV</value></NameValue>"
				+ "<NameValue><name>CatalogURI</name><value>http://-:8080/RV</value></NameValue></SystemURIs>"
				+ "<ExternalSystemURIs/>"
				+ "<ClientConfiguration><NameValue><name>ClientConnectionActiveRate</name><value>60</value></NameValue></ClientConfiguration>"
				+ "</ClientServiceInfo>", new ClientServiceInfoHandler());

		assertEquals(2, info.getNewHistoryCount());
		assertEquals("dev-9", info.getDeviceId());
		assertEquals(2, info.getSystemURIs().size());
		assertEquals("CatalogURI", info.getSystemURIs().get(1).getName());
		// The self-closing ExternalSystemURIs element gives an empty list, unlike the absent
		// Recipients above, which stays null.
		assertTrue(info.getExternalSystemURIs().isEmpty());
		// Configuration values stay strings, so 60 is read back as the text "60".
		assertEquals("60", info.getClientConfiguration().get(0).getValue());
	}

	@Test
	public void regionKeepsBothCornersAndUserKeepsItsViewers() throws Exception {
		GeoRegion region = parse("<GeoRegion><MinLocation><Latitude>1.5</Latitude><Longitude>2.5</Longitude></MinLocation>"
				+ "<MaxLocation><Latitude>3.5</Latitude><Longitude>4.5</Longitude></MaxLocation></GeoRegion>", new GeoRegionHandler());
		// A delta of 0 demands exact equality; each corner is held as a {latitude, longitude}
		// double array.
		assertArrayEquals(new double[] { 1.5, 2.5 }, (double[])field(region, "minLocation"), 0);
		assertArrayEquals(new double[] { 3.5, 4.5 }, (double[])field(region, "maxLocation"), 0);

		User user = parse("<User><UserID>5</UserID><Viewers><ViewerInfo><DeviceId>dev-2</DeviceId><Username>ann</Username></ViewerInfo>"
				+ "</Viewers><FullName>Ann</FullName></User>", new UserHandler());
		List<?> viewers = (List<?>)field(user, "viewers");
		assertEquals(1, viewers.size());
		assertEquals("dev-2", field(viewers.get(0), "deviceId"));
		// FullName comes after the Viewers list and is still set.
		assertEquals("Ann", user.getFullname());
	}

	@Test
	public void transmitterGpsFlagFollowsItsText() throws Exception {
		TransmitterInfo t = parse("<TransmitterInfo><DeviceId>dev-3</DeviceId><IsGpsActive>false</IsGpsActive></TransmitterInfo>",
				new TransmitterInfoHandler());
		// The text "false" gives false.
		assertFalse(t.isGpsActive());
	}
}
