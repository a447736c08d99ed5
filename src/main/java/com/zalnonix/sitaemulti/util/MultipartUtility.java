/*
 * Writes a multipart body by hand onto a single HttpURLConnection. The output stream is opened
 * lazily by the first write, so addHeaderField calls must come before any part is added. Request
 * properties cannot be changed once the output stream is open. Every part starts with the same
 * boundary line, and finish must be called last to end the body and read the reply.
 */
package com.zalnonix.sitaemulti.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data POST over HttpURLConnection: header fields first, then form fields and
 * files, and finish() sends the closing boundary and returns the response lines.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";
	/**
	 * Built from the current time. The same string appears in the Content-Type header and in every
	 * part, so it stays fixed for the instance.
	 */
	private final String boundary = "===" + System.currentTimeMillis() + "===";
	private final String charset;
	private final HttpURLConnection httpConn;
	private OutputStream outputStream;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		// 10 s to connect and 20 s per read; a timeout surfaces as an IOException, since
		// SocketTimeoutException is one.
		httpConn.setConnectTimeout(10000);
		httpConn.setReadTimeout(20000);
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Only takes effect before the first part is written; after the output stream opens,
	 * HttpURLConnection rejects new request properties.
	 */
	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	public void addFormField(String name, String value) throws IOException {
		// A null value is sent as an empty field. Example: name "total" with value "300" gives the
		// boundary line, then Content-Disposition with name="total", then a text/plain line, a
		// blank line, and 300 followed by CRLF.
		write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
				+ "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
				+ (value == null ? "" : value) + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
				+ "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
		// The header write just above has already opened outputStream, so the copy can write to it
		// directly, 4096 bytes at a time.
		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		for (int n; (n = inputStream.read(buffer)) != -1;) {
			outputStream.write(buffer, 0, n);
		}
		inputStream.close();
		// The CRLF after the file bytes ends the part before the next boundary.
		write(LINE_FEED);
	}

	public List<String> finish() throws IOException {
		// The closing boundary has "--" on both sides; nothing may be written after it.
		write("--" + boundary + "--" + LINE_FEED);
		// Closing the stream completes the body; getResponseCode then waits for the server's
		// reply.
		outputStream.close();
		int status = httpConn.getResponseCode();
		// Any status other than 200, including other 2xx codes, is thrown as an IOException, and
		// the body is not read.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("Server returned status: " + status);
		}
		List<String> response = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
		// readLine strips the line endings; an empty body gives an empty list.
		for (String line; (line = reader.readLine()) != null;) {
			response.add(line);
		}
		reader.close();
		httpConn.disconnect();
		return response;
	}

	private void write(String text) throws IOException {
		if (outputStream == null) {
			outputStream = httpConn.getOutputStream();
		}
		outputStream.write(text.getBytes(charset));
	}
}
