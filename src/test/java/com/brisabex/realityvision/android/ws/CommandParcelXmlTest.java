/*
 * Round-trips Command and CameraInfo objects through the XML-in-Parcel path. A handler builds a
 * DOM element, DOMSerializer writes it as text, the text is written into a Parcel and read back,
 * and Xml.parse feeds it to a new handler whose result is compared field by field. DataSerializer
 * is registered as the serialization provider before each test. The cases cover markup characters
 * in text, binary attachments, enum values, list order, a zero id, empty strings and a camera's
 * XML carried as a command's parameter.
 */
package com.brisabex.realityvision.android.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.util.Xml;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Attachment;
import com.brisabex.realityvision.ws.rs.data.AttachmentPurposeType;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandResponseType;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.data.RecipientType;
import com.brisabex.realityvision.ws.rs.handler.CameraInfoHandler;
import com.brisabex.realityvision.ws.rs.handler.CommandHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Commands and cameras cross screens as XML in a Parcel: CommandWrapper and MotionJpegSource write
 * the handler's element through DOMSerializer and parse it back with Xml.parse (here through
 * ShadowXml, as Robolectric has no Expat).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class CommandParcelXmlTest {

	@Before
	public void setUp() throws Exception {
		// The provider is named by class name and registered before every test, ahead of any
		// handler call.
		SerializationHandler.setProviderClass(DataSerializer.class.getName());
	}

	private static String serialize(Element e, Document d) throws Exception {
		// A DOM Document takes a single root element, so each call needs a document of its own; a
		// second append would throw.
		d.appendChild(e);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DOMSerializer().serializeDocument(out, d);
		// The bytes are decoded as UTF-8 to turn the output back into a string.
		return out.toString("UTF-8");
	}

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** The steps of CommandWrapper.writeToParcel and CommandWrapper(Parcel). */
	private static Command throughParcel(Command c) throws Exception {
		Document d = newDocument();
		Parcel parcel = Parcel.obtain();
		parcel.writeString(serialize(new CommandHandler().toElement(d, c), d));
		// The position is rewound to 0 after writing; without this, readString would start past
		// the written data.
		parcel.setDataPosition(0);
		CommandHandler handler = new CommandHandler();
		Xml.parse(parcel.readString(), handler);
		parcel.recycle();
		return handler.getResult();
	}

	@Test
	public void messageWithAttachmentsAndRecipientsSurvivesTheParcel() throws Exception {
		Command c = new Command();
		c.setId("7f000001-0000-0000-0000-000000000001");
		c.setDirective(DirectiveType.TEXT_MESSAGE);
		// The characters <, >, & and quotes here check that they are escaped on writing and
		// restored on parsing.
		c.setMessage("Gate 3 <north> & \"east\"");
		c.setSenderFullName("Ann Lee");
		Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// A fixed instant in GMT lets the check compare milliseconds, whatever zone the parsed
		// calendar carries.
		sent.setTimeInMillis(1336039200000L);
		c.setEventTime(sent);
		c.setResponseType(CommandResponseType.YesNo);

		byte[] image = new byte[300];
		// Values wrap past 127 to negative bytes (128 becomes -128), and with 300 entries every
		// one of the 256 byte values appears.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) i;
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		for (AttachmentPurposeType purpose : new AttachmentPurposeType[] { AttachmentPurposeType.Image, AttachmentPurposeType.AnnotatedImage }) {
			Attachment a = new Attachment();
			a.setPurpose(purpose);
			// Both attachments share one array; only the second one's data is compared, and only
			// by content.
			a.setData(image);
			attachments.add(a);
		}
		c.setAttachments(attachments);

		ArrayList<Recipient> recipients = new ArrayList<Recipient>();
		Recipient all = new Recipient();
		all.setType(RecipientType.GROUP);
		// An id of 0 checks that a zero value survives and is not dropped.
		all.setId(0);
		all.setName("All users");
		Recipient bob = new Recipient();
		bob.setType(RecipientType.USER);
		bob.setId(42);
		bob.setName("bob");
		recipients.add(all);
		recipients.add(bob);
		c.setRecipients(recipients);

		Command r = throughParcel(c);

		assertEquals(c.getId(), r.getId());
		assertSame(DirectiveType.TEXT_MESSAGE, r.getDirective());
		assertEquals(c.getMessage(), r.getMessage());
		assertEquals("Ann Lee", r.getSenderFullName());
		assertEquals(sent.getTimeInMillis(), r.getEventTime().getTimeInMillis());
		assertSame(CommandResponseType.YesNo, r.getResponseType());
		assertEquals(2, r.getAttachments().size());
		assertSame(AttachmentPurposeType.Image, r.getAttachments().get(0).getPurpose());
		assertSame(AttachmentPurposeType.AnnotatedImage, r.getAttachments().get(1).getPurpose());
		assertArrayEquals(image, r.getAttachments().get(1).getData());
		assertEquals(2, r.getRecipients().size());
		assertSame(RecipientType.GROUP, r.getRecipients().get(0).getType());
		// Recipients come back in the order they were added: the group first, then the user.
		assertEquals(0, r.getRecipients().get(0).getId());
		assertSame(RecipientType.USER, r.getRecipients().get(1).getType());
		assertEquals(42, r.getRecipients().get(1).getId());
		assertEquals("bob", r.getRecipients().get(1).getName());
	}

	@Test
	public void cameraInfoInAViewCommandParsesBackWithEmptyFields() throws Exception {
		CameraInfo camera = new CameraInfo();
		camera.setCameraType(2);
		camera.setCaption("Lobby");
		camera.setServer("127.0.0.1");
		camera.setPort(8081);
		camera.setURI("/video.mjpg?res=hi&fps=5");
		camera.setControlStub("");
		camera.setCity("");
		camera.setLatitude("51.5");
		camera.setLastHeartbeat(false);

		// The parameter of a VIEW_CAMERA_INFO command, as MotionJpegSource.toViewCommand builds it
		Document d = newDocument();
		// The camera's XML becomes the command's parameter string, so it travels as text inside
		// the command's own XML and is parsed separately afterwards.
		Command c = new Command();
		c.setDirective(DirectiveType.VIEW_CAMERA_INFO);
		c.setParameter(serialize(new CameraInfoHandler().toElement(d, camera), d));

		CameraInfoHandler handler = new CameraInfoHandler();
		// The parameter from the parcelled command goes through a second parse with its own
		// handler.
		Xml.parse(throughParcel(c).getParameter(), handler);
		CameraInfo r = handler.getResult();

		assertEquals(2, r.getCameraType());
		assertEquals("Lobby", r.getCaption());
		assertEquals("127.0.0.1", r.getServer());
		assertEquals(8081, r.getPort());
		// The query string holds an &, which must come back unchanged after both levels of XML.
		assertEquals("/video.mjpg?res=hi&fps=5", r.getURI());
		assertEquals("", r.getControlStub());
		// Empty strings come back as "" rather than null.
		assertEquals("", r.getCity());
		assertEquals("51.5", r.getLatitude());
		// getLastHeartbeat gives a Boolean object, so it is compared with Boolean.FALSE.
		assertEquals(Boolean.FALSE, r.getLastHeartbeat());
	}
}
