package com.brisabex.realityvision.android.ws;

import com.brisabex.realityvision.android.ServiceManager;
import com.brisabex.realityvision.ws.rs.InvocationException;
import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpTransport implements Transport {

	private static final Logger log = Logger.getLogger(HttpTransport.class.getName());

	/**
	 * One factory is shared by all instances. A new SAXParser is created per response, because
	 * parser instances are not thread-safe.
	 */
	private static SAXParserFactory spf;

	/** Header name which is used to pass the unique device id to the web service */
	public static final String HEADER_DEVICE_ID = "X-BrisaBex-DeviceID";

	static {
		spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		// Namespace awareness makes the handler receive namespace URIs and local names.
		spf.setNamespaceAware(true);
		// External entities are turned off so that a DOCTYPE in a response does not make the
		// parser load other resources. Parsers that reject these feature names keep their own
		// defaults.
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
	}

	private HttpClient httpClient;

	/**
	 * Creates a new instance
	 * @param httpClient the http client to use for the connections. Cannot be null.
	 */
	public HttpTransport(HttpClient httpClient) {
		if (httpClient == null) throw new IllegalArgumentException("httpClient must be non-null");
		this.httpClient = httpClient;
	}

	@Override
	public Object get(String uri, final SerializationHandler<?> handler) throws InvocationException {
		log.info("GET: " + uri);
		HttpGet get = new HttpGet(uri);

		return connect(get, handler);
	}

	@Override
	public Object post(String uri, String data, final SerializationHandler<?> handler) throws InvocationException {
		log.info("POST: " + uri);
		HttpPost post = new HttpPost(uri);

		try {
			StringEntity e = new StringEntity(data, "UTF-8");
			e.setContentType("text/xml; charset=utf-8");
			post.setEntity(e);
		} catch (UnsupportedEncodingException e) {
			throw new InvocationException(e);
		}

		return connect(post, handler);
	}

	/**
	 * The method that connects to an {@link HttpUriRequest} and creates its response.
	 * @param request The {@link HttpUriRequest} to create the response for.
	 * @param handler
	 * @return An appropriate response you would normally expect.
	 * @throws InvocationException
	 */
	private Object connect(HttpUriRequest request, final SerializationHandler<?> handler) throws InvocationException {
		String result = null;
		InputStream response = null;
		
		try {
			String deviceId = ServiceManager.getInstance().getDeviceId();
			// The device id header is only sent when the service manager has an id.
			if(deviceId != null) request.setHeader(HEADER_DEVICE_ID, deviceId);
			
			HttpResponse httpResponse = httpClient.execute(request);

			StatusLine statusLine = httpResponse.getStatusLine();
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (statusLine.getStatusCode() != 200) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			// If we didn't get to throw an exception then get the response
			result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			// An empty body returns null without parsing.
			if ((result != null) && (result.length() != 0)) {
				// Then process it
				return processResponse(result, handler);
			} else {
				// No response
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvocationException(e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Object processResponse(final String result, final SerializationHandler<?> handler) throws IOException, SAXException {
		// Without a handler the body is discarded and null is returned.
		if (handler == null) return null;

		try {
			SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(new StringReader(result)), handler);
			return handler.getResult();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// Shutting down the connection manager makes the client unusable for every holder, not
		// just this transport.
		httpClient.getConnectionManager().shutdown();
	}
}
