/*
 * Wraps a server command so it can be parceled between Android components, run as an action, and
 * shown in a list. Parceling turns the command into XML with a DOM document and a serializer, and
 * rebuilds it by SAX-parsing that XML with the same handler class. execute picks an Intent by
 * directive type and starts it. The name, description, icon and camera info are filled in lazily
 * and cached in fields. Only the command goes into the parcel, so an unparceled copy rebuilds
 * those cached values when they are next asked for.
 */
package com.brisabex.realityvision.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;
import android.util.Xml;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.ClientService;
import com.brisabex.realityvision.android.DownloadActivity;
import com.brisabex.realityvision.android.MainActivity;
import com.brisabex.realityvision.android.NotificationActivity;
import com.brisabex.realityvision.android.ServiceManager;
import com.brisabex.realityvision.android.TransmitActivity;
import com.brisabex.realityvision.android.ws.DOMSerializer;
import com.brisabex.realityvision.ws.rs.data.Attachment;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.handler.CommandHandler;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings("synthetic-access")
public class CommandWrapper implements Parcelable {

    private static final Logger log = Logger.getLogger(CommandWrapper.class.getName());
    /**
     * One factory is shared by every instance; writeToParcel asks it for a fresh DocumentBuilder
     * on each call.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    public static final Parcelable.Creator<CommandWrapper> CREATOR = new Parcelable.Creator<CommandWrapper>() {
        @Override
        public CommandWrapper createFromParcel(Parcel source) {
            try {
                // The private constructor can throw SAXException on bad XML. Any such failure is
                // rethrown as ParcelFormatException, the unchecked type Parcelable readers use for
                // bad parcel data.
                return new CommandWrapper(source);
            } catch (Exception e) {
                throw new ParcelFormatException(e.toString());
            }
        }

        @Override
        public CommandWrapper[] newArray(int size) {
            return new CommandWrapper[size];
        }
    };

    /**
     * Cached by getNameDescription for VIEW_CAMERA_INFO commands, so a later execute can reuse it
     * instead of parsing the parameter again.
     */
    private CameraInfo cameraInfo;
    private String description;
    private Drawable icon;
    private String name;
    private Command command;

    public CommandWrapper(Command command) {
        this.command = command;
    }

    /**
     * Reads back the single string that writeToParcel wrote. It must be the complete XML for one
     * command, or the parse fails.
     */
    private CommandWrapper(Parcel source) throws SAXException {
        String xml = source.readString();
        CommandHandler handler = new CommandHandler();
        Xml.parse(xml, handler);

        command = handler.getResult();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
        DocumentBuilder db = CommandWrapper.factory.newDocumentBuilder();
        Document d = db.newDocument();
        CommandHandler handler = new CommandHandler();
        Element e = handler.toElement(d, command);
        d.appendChild(e);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        DOMSerializer serializer = new DOMSerializer();
        serializer.serializeDocument(outputStream, d);

        String xml = outputStream.toString("UTF-8");
        dest.writeString(xml);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes the command.
     */
    @SuppressWarnings("deprecation")
    public void execute(Context context) {
        Command c = command;
        DirectiveType type = c.getDirective();
        log.info("executing command of type " + type.getValue());
        
        Intent intent = null;

        // Both download types resolve the parameter against the default download base from
        // ServiceManager. Uri.encode keeps '/' unescaped, so nested paths survive: "docs/a b.pdf"
        // is appended as "docs/a%20b.pdf".
        if (type.equals(DirectiveType.DOWNLOAD_FILE) || type.equals(DirectiveType.DOWNLOAD_IMAGE)) {
            Uri base = Uri.parse(ServiceManager.getInstance().getServiceUris().getDefaultDownloadBase());
            String param = c.getParameter();
            // the parameter is a path below the download base; its slashes stay separators
            Uri uri = base.buildUpon().appendEncodedPath(Uri.encode(param, "/")).build();
            intent = new Intent(context, DownloadActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed for the activities started here, because the given
            // context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
        } else if (type.equals(DirectiveType.GO_OFF_DUTY)) {
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(MainActivity.ACTION_PROMPT_SHUTDOWN);
        } else if (type.equals(DirectiveType.TEXT_MESSAGE)) {
            intent = new Intent(context, NotificationActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The wrapper itself travels as the extra, which makes Android parcel it through
            // writeToParcel. The receiving activity gets a fresh copy whose cached name, icon and
            // camera info are rebuilt on demand.
            intent.putExtra(ClientService.EXTRA_COMMAND, this);
        } else if (type.equals(DirectiveType.PLACE_PHONE_CALL)) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The audio mode and speakerphone are set before the dial intent is started, so the
            // call comes up already on speaker.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);

            intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + c.getParameter()));
        } else if (type.equals(DirectiveType.TURN_ON_CAMERA)) {
            intent = new Intent(context, TransmitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (type.equals(DirectiveType.VIEW_CAMERA_INFO)) {
            // Reuses camera info that getNameDescription may already have parsed. A parse failure
            // is rethrown unchecked.
            if (cameraInfo == null) {
                try {
                    cameraInfo = MotionJpegSource.parseCameraInfo(c.getParameter());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            MotionJpegSource source = new MotionJpegSource(context, cameraInfo);
            intent = source.createViewIntent(context);
        } else if (type.equals(DirectiveType.VIEW_CAMERA_URI)) {
            // the parameter is "<uri> <caption>"
            int i = c.getParameter().indexOf(" ");

            // The parameter must contain a space; the text before the first space is the URI and
            // the rest is the caption. The parsed URI is then split into camera fields: a path
            // "/video" with query "res=1" becomes "/video?res=1", and a URI with no explicit port
            // (getPort returns -1) gets port 80.
            String uri = c.getParameter().substring(0, i);
            String caption = c.getParameter().substring(i + 1);

            Uri address = Uri.parse(uri);
            CameraInfo ci = new CameraInfo();
            ci.setCaption(caption);
            String pathAndQuery = "";

            if (address.getPath() != null) {
                pathAndQuery = address.getPath();
            }
            pathAndQuery += (address.getQuery() != null) ? "?" + address.getQuery() : "";

            ci.setURI(pathAndQuery);
            ci.setPort(address.getPort() != -1 ? address.getPort() : 80);
            ci.setServer(address.getHost());
            ci.setControlStub("");

            MotionJpegSource source = new MotionJpegSource(context, ci);
            intent = source.createViewIntent(context);
        } else if (type.equals(DirectiveType.VIEW_VIDEO)) {
            // the parameter is split on '!'; the third part is the uri, the fourth the caption
            String[] parts = c.getParameter().split("!");

            // The parameter needs at least four '!'-separated parts. For example,
            // "a!b!/clip.mjpg!Gate" gives the URI "/clip.mjpg" and the caption "Gate". The first
            // two parts are not read here.
            String uri = parts[2];
            String caption = parts[3];

            CameraInfo ci = new CameraInfo();
            ci.setURI(uri);
            ci.setCaption(caption);
            ci.setControlStub("");

            MotionJpegSource source = new MotionJpegSource(context, ci);
            source.setVideoServerFeed(true);
            intent = source.createViewIntent(context);
        } else if (type.equals(DirectiveType.VIEW_URL)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(c.getParameter()));
        } else {
            // other directives, such as turning off the camera, are not handled here
            log.info("command of type " + type.getValue() + " was unhandled");
        }

        // Directives that fall into the unhandled branch leave intent null, so nothing is started
        // for them.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public Command getCommand() {
        return command;
    }

    public boolean shouldLogOff() {
        return DirectiveType.GO_OFF_DUTY.equals(command.getDirective());
    }

    /**
     * Returns false for turning the camera on or off and for going off duty; every other
     * directive, including unknown ones, asks for a notification.
     */
    public boolean shouldNotify() {
        DirectiveType type = command.getDirective();
        return !type.equals(DirectiveType.TURN_OFF_CAMERA)
                && !type.equals(DirectiveType.TURN_ON_CAMERA)
                && !type.equals(DirectiveType.GO_OFF_DUTY);
    }

    public Drawable getIcon(Context context) {
        DirectiveType type = command.getDirective();

        Resources res = context.getResources();

        // The icon is cached after the first lookup. Directives with no matching branch leave it
        // null, so those calls return null and run the lookup again each time.
        if (icon == null) {
            if (type.equals(DirectiveType.DOWNLOAD_FILE)) {
                icon = res.getDrawable(R.drawable.sym_action_file);
            } else if (type.equals(DirectiveType.DOWNLOAD_IMAGE)) {
                icon = res.getDrawable(R.drawable.sym_action_image);
            } else if (type.equals(DirectiveType.PLACE_PHONE_CALL)) {
                icon = res.getDrawable(R.drawable.sym_action_phone);
            } else if (type.equals(DirectiveType.TEXT_MESSAGE)) {
                icon = res.getDrawable(R.drawable.sym_action_message);
                // check if we have an attachment and set icon accordingly
                if (command.getAttachments() != null) {
                    List<Attachment> attachments = command.getAttachments();
                    // A text message with at least one attachment gets the annotated icon in place
                    // of the plain message icon.
                    if (null != attachments && attachments.size() > 0) {
                        icon = res.getDrawable(R.drawable.sym_action_message_annotated);
                    }
                }
            } else if (type.equals(DirectiveType.VIEW_CAMERA_INFO)) {
                icon = res.getDrawable(R.drawable.sym_action_view);
            } else if (type.equals(DirectiveType.VIEW_CAMERA_URI)) {
                icon = res.getDrawable(R.drawable.sym_action_view);
            } else if (type.equals(DirectiveType.VIEW_VIDEO)) {
                icon = res.getDrawable(R.drawable.sym_action_view);
            } else if (type.equals(DirectiveType.VIEW_URL)) {
                icon = res.getDrawable(R.drawable.sym_action_link);
            }
        }

        return icon;
    }

    public String getName(Context context) {
        // getName and getDescription share getNameDescription, which fills both fields in one
        // pass, so whichever is called first caches the other too.
        if (name == null) {
            getNameDescription(context);
        }

        return name;
    }

    public String getDescription(Context context) {
        if (description == null) {
            getNameDescription(context);
        }

        return description;
    }

    private void getNameDescription(Context context) {
        Command c = command;
        DirectiveType type = c.getDirective();

        String viewCamera = context.getString(R.string.command_description_camera);

        if (type.equals(DirectiveType.DOWNLOAD_FILE) || type.equals(DirectiveType.DOWNLOAD_IMAGE)) {
            String p = c.getParameter();
            // The name is the text after the last '/': "docs/report.pdf" gives "report.pdf". A
            // parameter with no slash gets index -1 + 1 = 0 and keeps the whole string.
            name = p.substring(p.lastIndexOf('/') + 1);
            description = String.format(context.getString(R.string.command_label_file), this.name);
        } else if (type.equals(DirectiveType.PLACE_PHONE_CALL)) {
            this.name = c.getParameter();
            description = this.name;
        } else if (type.equals(DirectiveType.TEXT_MESSAGE)) {
            this.name = getMessage(context);
            description = String.format(context.getString(R.string.command_label_message),
                    this.name);
        } else if (type.equals(DirectiveType.VIEW_CAMERA_INFO)) {
            try {
                // Parses on every call and overwrites the cached camera info that execute relies
                // on. A parse failure is rethrown unchecked.
                cameraInfo = MotionJpegSource.parseCameraInfo(c.getParameter());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            name = cameraInfo.getCaption();
            description = String.format(context.getString(R.string.command_label_live), name);
            MotionJpegSource source = new MotionJpegSource(context, cameraInfo);
           
            // Chooses among three labels: an archive label with the start time for a video-server
            // feed that has an archive start, a video label for a video file, and otherwise the
            // live label set just above.
            if (source.isVideoServerFeed() && null != source.getArchiveStartTime()) {
                description = String.format(context
                        .getString(R.string.command_label_video_archive), name, source.getArchiveStartTime().getTime()
                        .toLocaleString());
            } else if (source.isVideoFile()) {
                description = String.format(context.getString(R.string.command_label_video), name);
            }
        } else if (type.equals(DirectiveType.VIEW_CAMERA_URI)) {
            int i = c.getParameter().indexOf(" ");
            this.name = c.getParameter().substring(i + 1);
            description = viewCamera + " " + this.name;
        } else if (type.equals(DirectiveType.VIEW_VIDEO)) {
            String[] parts = c.getParameter().split("!");

            // With fewer than four parts, neither field is set. Both getters then return null and
            // try again on every call.
            if (parts.length > 3) {
                this.name = parts[3];
                description = viewCamera + " " + this.name;
            }
        } else if (type.equals(DirectiveType.VIEW_URL)) {
            this.name = c.getParameter();
            description = String.format(context.getString(R.string.command_label_url), this.name);
        } else {
            this.name = type.toString();
            description = c.getParameter();
        }
    }

    public String getSenderName() {
        // Prefers the sender's full name, then the username, and falls back to an empty string so
        // callers never get null.
        String sender = "";
        if (command.getSenderFullName() != null) {
            sender = command.getSenderFullName();
        } else if (command.getSenderUsername() != null) {
            sender = command.getSenderUsername();
        }

        return sender;
    }

    public String getMessage(Context context) {
        String message = command.getMessage();
        // A null or empty message is replaced by a localized placeholder, so list rows always show
        // some text.
        if (null == message || "".equals(message)) {
            message = context.getString(R.string.command_empty_message);
        }

        return message;
    }
}
